/*
 * Read-only flag plus a channel name and access key. There is no constructor or setter, so this
 * class itself never assigns them.
 */
package com.lorrerio.attivitapp_desktop.model;

public class SclobyInfos {

    private boolean is_scloby;

    private String pubnub_channel;
    private String access_key;

    public String getPubnub_channel() {
        return pubnub_channel;
    }

    public String getAccess_key() {
        return access_key;
    }

    public boolean isIs_scloby() {
        return is_scloby;
    }
}
