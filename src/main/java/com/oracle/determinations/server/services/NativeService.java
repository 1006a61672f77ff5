package com.oracle.determinations.server.services;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.SOAPServiceResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;
import java.util.TimeZone;

/**
 * A NativeService instance represents a single service provided by the Determinations Server.
 *
 */
public interface NativeService {

    /**
     * Gets the name of the service.
     *
     * @return The service name.
     */
    public String getName();

    /**
     * Gets the latest revision of the rulebase that the service acts upon. If the service is able to operate against multiple rulebases,
     * this must return the most up-to-date revision of the rulebase.
     *
     * @return The latest revision of the rulebase.
     */
    public InterviewRulebase getLatestRulebase();

    /**
     * Gets the servlet context for which this service is running.
     *
     * @return The servlet context.
     */
    public DSServletContext getContext();

    /**
     * Gets the target namespace of the service.
     *
     * @return The target namespace.
     */
    public String getTargetNamespace();

    /**
     * Gets the namespace prefix that applies to elements within the target namespace.
     *
     * @return The prefix for the target namespace.
     */
    public String getNamespacePrefix();

    /**
     * Retrieves the specified service action so that it may be processed.
     *
     * @param action The id of the action.
     * @return The specified service action.
     */
    public ServiceAction getAction(String action);

    /**
     * Retrieves a response writer for this service.  Some services may define custom namespace mappings
     * and require a handle to the target namespace prefix.  This method will prime and return a
     * response writer with any neccessary namespace information.
     *
     * @return The response writer for this service.
     */
    public XMLStringBufferWriter createResponseWriter();

    /**
     * Retrieves an ordered list of all actions that this service exposes.
     *
     * @return Ordered list of service actions.
     */
    public List<ServiceAction> getAllActions();

    /**
     * Gets the time zone within which action date/times are relative.
     *
     * @return The time zone applicable to the service.
     */
    public TimeZone getTimeZone();

    /**
     * Gets the version of the service.
     *
     * @return The version number of the service.
     */
    public String getVersion();

    /**
     * Gets the version-specific service WSDL that provides the contract for all SOAP requests.
     *
     * @return The WSDL for the service.
     */
    public TemplatedWsdl getWsdl();

    /**
     * Processes the specific request and generates a response on behalf of this service.
     *
     * @param context The servlet context.
     * @param request The request to process.
     * @return The response of the request.
     */
    public SOAPServiceResponse processRequest(DSServletContext context, SOAPServiceRequest request);
}
