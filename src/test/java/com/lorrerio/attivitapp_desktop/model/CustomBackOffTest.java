/*
 * Checks that each CustomBackOff delay doubles a base that starts at 2000 and adds jitter between
 * the two bounds passed to it.
 */
package com.lorrerio.attivitapp_desktop.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomBackOffTest {

    @Test
    void delayDoublesWithJitterBetweenLowAndHigh() {
        CustomBackOff backOff = new CustomBackOff(1000, 5000);
        // With bounds 1000 and 5000, a base of 2000 allows delays from 3000 up to 6999; each later
        // call doubles the base.
        for (int base : new int[]{2000, 4000, 8000, 16000}) {
            int delay = backOff.getNextDelay();
            assertTrue(delay >= base + 1000 && delay < base + 5000, "delay " + delay + " for base " + base);
        }
    }
}
