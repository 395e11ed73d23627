/*
 * Requests closing a transaction: close is always true, and only whether an action is still
 * pending varies.
 */
package com.lorrerio.attivitapp_desktop.model;

public class CloseTransaction {
    private final boolean close;
    private final boolean action_pending;

    public CloseTransaction(boolean action_pending) {
        this.close = true;
        this.action_pending = action_pending;
    }

    public boolean isAction_pending() {
        return action_pending;
    }
}
