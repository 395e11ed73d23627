/*
 * Callback pair for asynchronous results: success receives the object and failure receives an
 * integer code.
 */
package com.lorrerio.attivitapp_desktop.model;

public interface GenericCallback<T> {
    void success(T object);
    void failure(Integer code);

}
