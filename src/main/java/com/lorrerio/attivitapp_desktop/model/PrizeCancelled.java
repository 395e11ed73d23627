/*
 * Serializable wrapper around a PrizePost, with a fixed prize_cancelled string field present in
 * every instance.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.io.Serializable;

public class PrizeCancelled implements Serializable {
    private String prize_cancelled = "prize_cancelled";
    private final PrizePost prizePost;

    public PrizeCancelled(PrizePost prizePost) {
        this.prizePost = prizePost;
    }

    public PrizePost getPrizePost() {
        return prizePost;
    }
}
