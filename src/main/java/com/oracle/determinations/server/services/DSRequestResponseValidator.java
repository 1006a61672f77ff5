/*
 * Checks SOAP request and response strings against one schema set built from the given streams.
 * AbstractNativeService.processRequest calls validateRequest before dispatch and validateResponse
 * on the written packet, each only when that validation is enabled.
 */
package com.oracle.determinations.server.services;

import com.oracle.determinations.server.exceptions.RequestValidationException;
import com.oracle.determinations.server.exceptions.ResponseValidationException;
import com.oracle.determinations.util.xml.SimpleXMLValidator;

import java.io.InputStream;
import java.util.List;

/**
 * The DS request and response validator checks payloads against the given schema set.
 *
 */
public final class DSRequestResponseValidator {

    private final SimpleXMLValidator validator;

    public DSRequestResponseValidator(List<InputStream> schemaStreams) {
        this.validator = new SimpleXMLValidator(schemaStreams);
    }

    public void validateRequest(String soapRequest) {
        try {
            this.validator.validate(soapRequest);
        }
        catch (Exception ex) {
            // Any exception is wrapped with its message and cause, so callers catch only this
            // type.
            throw new RequestValidationException(ex.getMessage(), ex);
        }
    }
    public void validateResponse(String soapResponse) {
        try {
            this.validator.validate(soapResponse);
        }
        catch (Exception ex) {
            // Same wrapping as for requests, so a bad response is told apart from a bad request.
            throw new ResponseValidationException(ex.getMessage(), ex);
        }
    }
}
