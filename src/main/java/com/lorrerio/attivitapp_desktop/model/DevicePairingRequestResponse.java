/*
 * Carries one requested flag, which stays false unless it is set by means outside this class.
 */
package com.lorrerio.attivitapp_desktop.model;

public class DevicePairingRequestResponse {

    private boolean requested;

    public DevicePairingRequestResponse() {
    }

    public boolean isRequested() {
        return requested;
    }
}
