/*
 * Stand-in for the realtime library (not served here): the token callback a client asks when the
 * hub refuses its token, and the token it returns.
 */
package io.ably.lib.rest;

import io.ably.lib.types.AblyException;

public class Auth {
    public interface TokenCallback {
        Object getTokenRequest(TokenParams params) throws AblyException;
    }

    public static class TokenParams {
    }

    public static class TokenDetails {
        public String token;
        public String clientId;
    }
}
