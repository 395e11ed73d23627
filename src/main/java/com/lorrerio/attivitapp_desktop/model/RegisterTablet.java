/*
 * Carries a tablet registration request: the pass, contact and name data, language, sender id, an
 * optional code, and the consent choices. The consent choices are nested as Settings holding
 * RegisterRadios. The register_tablet field always holds its own name as a fixed string next to
 * the data.
 */
package com.lorrerio.attivitapp_desktop.model;

public class RegisterTablet {

    private final String register_tablet = "register_tablet";
    private final Pass pass;
    private final String email;
    private final String phone;
    private final String first_name;
    private final String last_name;
    private final Settings settings;
    private final String language;
    private final String sender_id;
    private String code;

    /**
     * first_name and last_name must be non-null, because isEmpty is called on them; an empty name
     * is stored as null. The two consent flags are passed straight into a new Settings.
     */
    public RegisterTablet(Pass pass, String code, String email, String phone, String first_name, String last_name,
                          boolean radiobutton_newsletter, boolean radiobutton_marketing, String language, String sender_id) {
        this.pass = pass;

        this.email = email;
        this.phone = phone;
        if (code != null)
            this.code = code;
        if (first_name.isEmpty())
            first_name = null;
        this.first_name = first_name;
        if (last_name.isEmpty())
            last_name = null;
        this.last_name = last_name;
        this.settings = new Settings(radiobutton_newsletter, radiobutton_marketing);
        this.language = language;
        this.sender_id = sender_id;
    }

    public Pass getPass() {
        return pass;
    }

    public String getSender_id() {
        return sender_id;
    }
}
