/*
 * Holder of a list of channel names; nothing in this class assigns it.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.List;

public class DeliverPairingCodeResponse {
    private List<String> channels;

    public List<String> getChannels() {
        return channels;
    }
}
