/*
 * Device status snapshot: the id, version, version code and name are copied from a CurrentDevice
 * at construction, while the device type and the paired and logged flags come from the caller.
 */
package com.lorrerio.attivitapp_desktop.model;

public class Ping {
    private String device_id;
    private String app_version;
    private int app_code;
    private final String device_type;
    private boolean is_paired;
    private boolean is_logged;
    private String device_name;
    private boolean root_avaiable;

    /**
     * Stays "n/a", since no constructor or setter changes it.
     */
    private String wifi_name = "n/a";

    public Ping(CurrentDevice device, String device_type, boolean is_paired, boolean is_logged) {
        this.device_id = device.getDevice_id();
        this.app_version = device.getApp_version();
        this.app_code = device.getApp_code();
        this.device_type = device_type;
        this.is_paired = is_paired;
        this.is_logged = is_logged;
        this.device_name = device.getDevice_name();
        // Always reported as false.
        this.root_avaiable = false;
    }
}
