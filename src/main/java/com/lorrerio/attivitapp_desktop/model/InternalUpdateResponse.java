/*
 * Update-check result holding an availability flag, a changelog, a download URL and the latest
 * version string.
 */
package com.lorrerio.attivitapp_desktop.model;

public class InternalUpdateResponse {
    private boolean new_version_avaiable;
    private String changelog;
    private String apk_url;
    private String latestversion;

    /**
     * A nested instance of the same type, so one response can carry a second, independent update
     * result.
     */
    private InternalUpdateResponse paired_device;

    public InternalUpdateResponse() {
    }

    public boolean isNew_version_avaiable() {
        return new_version_avaiable;
    }

    public String getApk_url() {
        return apk_url;
    }

    public InternalUpdateResponse getPaired_device() {
        return paired_device;
    }
}
