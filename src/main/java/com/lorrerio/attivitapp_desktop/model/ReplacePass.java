/*
 * Requests replacing a user's pass with a given Pass; replace_pass always holds its own name as a
 * fixed string next to the data.
 */
package com.lorrerio.attivitapp_desktop.model;

public class ReplacePass {

    private String replace_pass = "replace_pass";
    private String user_id;
    private Pass pass;

    public ReplacePass(String user_id, Pass pass) {
        this.user_id = user_id;
        this.pass = pass;
    }

}
