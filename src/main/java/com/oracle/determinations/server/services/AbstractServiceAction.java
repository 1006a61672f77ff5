package com.oracle.determinations.server.services;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.InvalidLanguageException;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.TimeZone;

/**
 * Abstract implementation of the service action interface.
 *
 */
public abstract class AbstractServiceAction implements ServiceAction {
    protected String name;
    protected String action;
    protected NativeService service;
    protected DSServletContext ctx;
    protected String language;
    protected String elPrefix;

    /**
     * Language always starts as en_US. The context is read from the service here, so service must
     * not be null.
     */
    public AbstractServiceAction(NativeService service, String name, String action, String elPrefix) {
        this.service = service;
        this.ctx = service.getContext();
        this.name = name;
        this.action = action;
        this.language = "en_US";
        this.elPrefix = elPrefix;
    }

    public String getName() {
        return this.name;
    }

    public NativeService getParentService() {
        return this.service;
    }

    public String getSoapAction() {
        return this.action;
    }

    /**
     * Package-private, so only classes in this package can change the SOAP action.
     */
    void setSoapAction(String newAction) {
        this.action = newAction;
    }

    public String getLanguage() {
        return this.language;
    }

    public TimeZone getTimeZone() {
        return this.service.getTimeZone();
    }

    /**
     * A common prefix for the root elements of the request and response objects. This prefix allows us to easily identify the
     * contents of the body of a SOAP request.
     */
    public String getElementPrefix() {
        return this.elPrefix;
    }

    /**
     * Returns the name of the root request element.
     */
    public String getRequestElement() {
        // For example, the prefix "assess" gives "assess-request", and getResponseElement gives
        // "assess-response".
        return this.elPrefix + "-request";
    }

    /**
     * Returns the name of the root response element.
     */
    public String getResponseElement() {
        return this.elPrefix + "-response";
    }

    public abstract XMLStringBufferWriter process(SOAPServiceRequest request);

    /**
     * Resolves the request language without changing the language field. For example, "en_GB"
     * becomes "en-GB" and must be supported by the rulebase; otherwise InvalidLanguageException
     * reports the value as it was sent. With no language, the rulebase default locale is returned.
     */
    protected String getLanguage(SOAPServiceRequest request) {
        // check the language supplied
        if (request.getLanguage() != null) {

            // convert to hyphenated locale format
            String lang = request.getLanguage().replace('_', '-');

            // fail with an exception if the rulebase does not support the language
            if (!(this.service.getLatestRulebase().supportsLocale(lang))) {
                throw new InvalidLanguageException(request.getLanguage(), this.service.getLatestRulebase());
            }

            return lang;
        }

        // otherwise default to the default rulebase locale
        return this.service.getLatestRulebase().getDefaultLocale();
    }
}
