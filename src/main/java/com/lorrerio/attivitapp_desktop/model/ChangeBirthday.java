/*
 * Wraps a birthday string that is set once and has no getter.
 */
package com.lorrerio.attivitapp_desktop.model;

public class ChangeBirthday {
    private final String birthday;

    public ChangeBirthday(String birthday) {
        this.birthday = birthday;
    }
}
