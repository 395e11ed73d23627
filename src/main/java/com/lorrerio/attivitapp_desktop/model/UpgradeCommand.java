/*
 * Carries only a final upgrade_command field fixed at true, with no accessors.
 */
package com.lorrerio.attivitapp_desktop.model;

public class UpgradeCommand {
    private final boolean upgrade_command = true;
}
