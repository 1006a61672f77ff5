/*
 * Client-side exception for a rulebase that does not support seeding data when an interview
 * starts; it has a fixed message.
 */
package com.oracle.determinations.server.exceptions;

public class SeedDataNotSupportedException extends SoapClientException
{
    /**
     * Constraints the constructor for {@link SeedDataNotSupportedException}}
     */
    public SeedDataNotSupportedException()
    {
        super("Seeding data at the beginning of the interview is not supported for this rulebase.");
    }
}
