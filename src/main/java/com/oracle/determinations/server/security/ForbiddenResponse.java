package com.oracle.determinations.server.security;

/**
 * Marker for a refused request; it holds no fields, so only its type matters.
 */
public final class ForbiddenResponse implements HTTPAuthenticationResponse {
    // empty class to signify forbidden response
}
