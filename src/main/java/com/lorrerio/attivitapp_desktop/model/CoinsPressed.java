/*
 * Holds one coins_pressed string, set at creation, with no accessors.
 */
package com.lorrerio.attivitapp_desktop.model;

public class CoinsPressed {
    private String coins_pressed = "";

    public CoinsPressed() {
    }
}
