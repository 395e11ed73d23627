/*
 * Calls the private errorMessageFor of OtpOnboardingWindow through reflection and checks the text
 * for a 412 code, a 429 code and a null code.
 */
package com.lorrerio.attivitapp_desktop.ui;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OnboardingErrorsTest {

    @Test
    void eachRefusedCodeGetsItsOwnText() throws Exception {
        Method message = OtpOnboardingWindow.class.getDeclaredMethod("errorMessageFor", Integer.class);
        message.setAccessible(true);
        OtpOnboardingWindow window = new OtpOnboardingWindow();
        assertEquals("Controlla il codice inserito e riprova.", message.invoke(window, 412));
        assertEquals("Troppi tentativi. Attendi qualche minuto prima di richiedere un nuovo codice.", message.invoke(window, 429));
        // The cast to Integer passes one null argument; a bare null would be taken as a null
        // argument array.
        assertEquals("Servizio temporaneamente non disponibile. Riprova.", message.invoke(window, (Integer) null));
    }
}
