/*
 * Wraps the two consent flags in a RegisterRadios, built once in the constructor and stored as
 * register_checkbox.
 */
package com.lorrerio.attivitapp_desktop.model;

public class Settings {

    private RegisterRadios register_checkbox;

    public Settings(boolean radiobutton_newsletter, boolean radiobutton_marketing) {
        this.register_checkbox = new RegisterRadios(radiobutton_newsletter, radiobutton_marketing);
    }
}
