/*
 * Describes an app installation by id, version name and version code. Each constructor sets only
 * the fields it takes and leaves the rest null or zero. The fields are protected, so subclasses
 * can fill in the name, type, updater version and paired device.
 */
package com.lorrerio.attivitapp_desktop.model;

public class Device {
    protected  String device_id;
    protected  String app_version;
    protected  int app_code;
    /**
     * This default holds for every constructor, since none of them assigns platform.
     */
    protected  String platform = "android";
    protected  String device_name;
    protected  String device_type;
    protected  String updater_version;
    protected  String paired_device;

    public Device() {

    }

    public Device(String id) {
        device_id = id;
    }

    public Device(String id, String version, int code) {
        device_id = id;
        app_version = version;
        app_code = code;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String id) {
        device_id = id;
    }

    public String getApp_version() {
        return app_version;
    }

    public int getApp_code() {
        return app_code;
    }

    public String getPaired_device() {
        return paired_device;
    }
}
