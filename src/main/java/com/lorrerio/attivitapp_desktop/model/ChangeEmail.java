/*
 * Pairs a new email with the id of the user it applies to; it is serializable and exposes only the
 * user id.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;

public class ChangeEmail implements Serializable {
    private String user_id;
    private String email;

    public ChangeEmail(String email, String user_id) {
        this.email = email;
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }
}
