/*
 * Immutable pair of newsletter and marketing consent flags, visible only inside this package and
 * created by Settings.
 */
package com.lorrerio.attivitapp_desktop.model;

class RegisterRadios {
    private final boolean newsletter;
    private final boolean marketing;

    public RegisterRadios(boolean radiobutton_newsletter, boolean radiobutton_marketing) {
        newsletter = radiobutton_newsletter;
        marketing = radiobutton_marketing;
    }
}
