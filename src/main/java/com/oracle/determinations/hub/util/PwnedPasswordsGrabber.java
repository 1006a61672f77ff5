package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubServiceException;

import java.io.InputStream;

/**
 * Supplies the blacklist stream for each check. The receiver closes the stream after reading it.
 */
public interface PwnedPasswordsGrabber
{
    /**
     * Returns password resource or null to skip checking.
     * 
     * @return password resource
     * @throws HubServiceException resource did not deliver
     */
    public InputStream getResourceAsStream() throws HubServiceException;
}
