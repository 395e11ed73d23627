/*
 * Read-only limit settings: a limited flag, a count limit and a days value, all with getters and
 * no setters.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;

class PrizeLimit implements Serializable{
    private boolean limited;
    private int days;
    private int limit;

    public boolean isLimited() {
        return limited;
    }

    public int getDays() {
        return days;
    }

    public int getLimit() {
        return limit;
    }
}
