/*
 * Supplies the pwned password list as a stream fetched from the external content service for a
 * servlet context. Without a context, it looks up no service and yields null.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.service.ExternalContentService;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Reads the pwned password list through the external content service.
 */
final class ExternalPPsGrabber implements PwnedPasswordsGrabber {

    private final ServletContext servletContext;
    private final ExternalContentService externalContentService;

    public ExternalPPsGrabber(ServletContext servletContext) {
        this.servletContext = servletContext;
        // The service is looked up once, and only when a context exists. That is why
        // getResourceAsStream checks servletContext before touching it.
        this.externalContentService = ((servletContext == null) ? null :
                                       ServiceLocator.getInstance().getExternalContentService());
    }



    @Override
    public InputStream getResourceAsStream() throws HubServiceException {
        // A null context returns null instead of a stream, so callers must handle a missing list.
        return (servletContext == null ? null : externalContentService.getPwnedPasswordList(servletContext));
    }

}
