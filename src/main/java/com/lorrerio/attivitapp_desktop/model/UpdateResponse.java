/*
 * Carries an update check result: an availability flag, version name, file URL and MD5 value. The
 * constructor sets only the URL, so the flag is false and the other fields are null for instances
 * built with it.
 */
package com.lorrerio.attivitapp_desktop.model;

public class UpdateResponse {
    private boolean new_version_avaiable;
    private String version_name;
    private String file_url;
    private String md5;

    public UpdateResponse(String file_url) {
        this.file_url = file_url;
    }

    public boolean isNew_version_avaiable() {
        return new_version_avaiable;
    }

    public String getVersion_name() {
        return version_name;
    }

    public String getFile_url() {
        return file_url;
    }

    public String getMd5() {
        return md5;
    }
}
