/*
 * Callback with one no-argument method and no return value.
 */
package com.lorrerio.attivitapp_desktop.model;

public interface TokenCallback {
    void onTokenChanged();
}
