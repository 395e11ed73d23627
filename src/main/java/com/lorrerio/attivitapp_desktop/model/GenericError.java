/*
 * Wraps a response with an error flag, a message and a payload stored under either user or shop.
 */
package com.lorrerio.attivitapp_desktop.model;

public class GenericError<T> {

    private boolean error;
    private T user;
    private T shop;
    private String msg;

    public boolean isError() {
        return error;
    }

    public GenericError(boolean error) {
        this.error = error;
    }

    /**
     * The user payload wins when both are set; the result is null when neither is.
     */
    public T getObject() {
        if(user != null)
            return this.user;
        if(shop != null)
            return this.shop;

        return null;
    }

    public String getMsg() {
        return msg;
    }

    public void setUser(T u) {
        this.user = u;
    }
}
