package com.oracle.determinations.siebel.io.web;

/**
 * Parameters of one Siebel service call. Each service casts them to its own parameter class.
 */
public interface SiebelServiceParameters
{
    /**
     * Throws IllegalStateException when a parameter the service needs is missing.
     */
    void validate() throws IllegalStateException;
}
