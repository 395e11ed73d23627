/*
 * Holds start and end as strings with getters only; nothing here parses them.
 */
package com.lorrerio.attivitapp_desktop.model;

public class HappyHour {
    private String start;
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
