package com.oracle.determinations.server.security;

/**
 * Carries no data; the outcome is told apart by its class alone.
 */
public final class AuthorisedResponse implements HTTPAuthenticationResponse {
    // empty class to signify authorised response
}
