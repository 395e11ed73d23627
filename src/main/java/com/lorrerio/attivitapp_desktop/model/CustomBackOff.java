/*
 * Produces retry delays in milliseconds that double with each call, plus random jitter from low up
 * to, but not including, high.
 */
package com.lorrerio.attivitapp_desktop.model;

import java.util.Random;

public class CustomBackOff {

    int n;
    int low;
    int high;
    Random r;

    public CustomBackOff(int low, int high) {
        r = new Random();
        n = 0;
        this.low = low;
        this.high = high;
    }

    public int getNextDelay() {
        n++;

        // The third call gives 2^3 × 1000 = 8000 plus jitter; high must exceed low, because
        // nextInt needs a positive bound.
        return (int)Math.round(Math.pow(2, n))*1000 + (r.nextInt(high - low) + low);
    }
}
