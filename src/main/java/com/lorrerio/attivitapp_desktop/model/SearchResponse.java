/*
 * Wraps a user search result: a count and the list of matches; only the list has a getter.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.List;

public class SearchResponse {

    private int users_count;
    private List<SearchedUser> users;

    public List<SearchedUser> getUsers() {
        return users;
    }

}
