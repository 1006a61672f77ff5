package com.oracle.determinations.server.security;

/**
 * Common type that lets one method return any authentication outcome.
 */
public interface HTTPAuthenticationResponse {
    // empty interface to signify type of response
}
