/*
 * One search hit: an InnerSearchedUser plus last check-in time, coins stored as a string, amount
 * spent and receipt and prize counters.
 */
package com.lorrerio.attivitapp_desktop.model;

public class SearchedUser {

    private InnerSearchedUser user;
    private String last_checkin_at;
    private String coins;
    private double euros_spent;
    private int receipts_counter;
    private int prizes_counter;

    public InnerSearchedUser getUser() {
        return user;
    }

    public String getLast_checkin_at() {
        return last_checkin_at;
    }

    public String getCoins() {
        return coins;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing SearchedUser; it extends
     * User and adds a Name.
     */
    public class InnerSearchedUser extends User {

        public Name getName() {
            return name;
        }

        private Name name;

        public class Name {

            /**
             * Both default to empty strings, so the getters return non-null values unless the
             * fields are later set to null.
             */
            protected String first = "";
            protected String last = "";

            public String getFirst() {
                return first;
            }

            public String getLast() {
                return last;
            }
        }
    }
}
