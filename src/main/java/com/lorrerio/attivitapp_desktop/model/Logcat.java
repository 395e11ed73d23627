/*
 * Pairs a block of log text with a device id; both fields are set only in the constructor.
 */
package com.lorrerio.attivitapp_desktop.model;

public class Logcat {
    private String logcat;
    private String device_id;

    public Logcat(String logcat, String device_id) {
        this.logcat = logcat;
        this.device_id = device_id;
    }
}
