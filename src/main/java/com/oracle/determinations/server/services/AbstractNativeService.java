package com.oracle.determinations.server.services;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.SOAPServiceResponse;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.exceptions.DuplicateActionException;
import com.oracle.determinations.server.exceptions.InvalidActionException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.InvalidTimeZoneException;
import com.oracle.determinations.server.soap.SoapWriter;
import com.oracle.determinations.util.reflection.ClassWrapper;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;
import com.oracle.determinations.util.xml.XMLWriterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Partial implementation of the core native service interface.
 *
 */
public abstract class AbstractNativeService implements NativeService {

    /*
     * Instance variables
     */

    /**
     * Loaded rulebase
     */
    protected InterviewRulebase rb;

    /**
     * Servlet context
     */
    protected DSServletContext ctx;

    /**
     * Registered service actions.
     */
    protected ArrayList<ClassWrapper> actions;

    /**
     * Lookup of service action by SOAP action.
     */
    private HashMap<String, ClassWrapper> actionBySoap;

    private static final Logger logger = LogManager.getLogger(AbstractNativeService.class);


    /*
     * Constructor
     */

    /**
     * Initialises the instance variables of the abstract SOAP Service.
     *
     * @param rb The rulebase to process the SOAP request against.
     * @param ctx The DS servlet context.
     */
    protected AbstractNativeService(InterviewRulebase rb, DSServletContext ctx) {
        // actions keeps registration order for getAllActions, and actionBySoap gives lookup by
        // SOAP action. addAction updates both together.
        this.actions = new ArrayList<ClassWrapper>();
        this.actionBySoap = new HashMap<String, ClassWrapper>();
        this.rb = rb;
        this.ctx = ctx;
    }


    /*
     * Core methods
     */

    public abstract String getName();

    public abstract String getTargetNamespace();

    public abstract String getVersion();

    public InterviewRulebase getLatestRulebase() {
        return this.rb;
    }

    public DSServletContext getContext() {
        return this.ctx;
    }

    /**
     * Fixed prefix used in response writers, in getNamespaces and in the generated SOAP schema.
     */
    public String getNamespacePrefix() {
        return "typ";
    }

    public TimeZone getTimeZone() {
        // Delegates to the loaded rulebase, so rb must not be null.
        return this.rb.getRulebase().getTimeZone();
    }

    /**
     * Gets the service action, given the SOAP action name.
     *
     * @param soapAction The SOAP action of the service action to retrieve.
     * @return An instance of a service action.
     */
    public ServiceAction getAction(String soapAction) {
        // get the class wrapper from our lookup
        ClassWrapper wrapper = this.actionBySoap.get(soapAction);
        // An unregistered SOAP action fails here rather than returning null.
        if (wrapper == null) {
            throw new InvalidActionException(soapAction, this.getName());
        }

        // A new instance is built on every call through its constructor taking a NativeService, so
        // no action instance is shared between requests.
        return (ServiceAction)wrapper.createInstance(new Object[] { this },
                                                     new Class[]  { NativeService.class });
    }

    public XMLStringBufferWriter createResponseWriter() {
        XMLStringBufferWriter xw = new XMLStringBufferWriter();

        // default to the service's namespace prefix
        xw.setCurrentPrefix(this.getNamespacePrefix());
        return xw;
    }

    public List<ServiceAction> getAllActions() {
        // Builds fresh instances in registration order; changing the returned list does not touch
        // the registry.
        List<ServiceAction> l = new ArrayList<ServiceAction>(this.actions.size());
        for (ClassWrapper action : this.actions) {
            ServiceAction sa = (ServiceAction)action.createInstance(new Object[] { this },
                                                        new Class[]  { NativeService.class });

            if (sa instanceof AbstractServiceAction) {
                AbstractServiceAction a = (AbstractServiceAction)sa;
                for (Map.Entry<String, ClassWrapper> e : this.actionBySoap.entrySet()) {
                    if (e.getValue() == action) {
                        a.setSoapAction(e.getKey());
                    }
                }
            }


            l.add(sa);
        }

        return l;
    }

    public abstract String getURL();

    /**
     * Getter for the wsdl template name
     * @return String
     */
    protected abstract String getWsdlTemplate();

    /**
     * Getter for the wsdl xsd contents templates names specified as a string array
     * @return String[]
     */
    protected abstract String[] getXSDTemplates();

    /**
     * Gets the WSDL template and templating parameters for this service
     *
     * @return The templated WSDL.
     */
    public TemplatedWsdl getWsdl() {
        // Builds a new TemplatedWsdl on every call, which merges the XSD templates again.
        return new TemplatedWsdl(this, this.getWsdlTemplate(), this.getXSDTemplates());
    }

    public DSRequestResponseValidator getValidator() {
        // Each call merges the templates and builds a new schema set.
        return this.getWsdl().getValidator();
    }

    public SOAPServiceResponse processRequest(DSServletContext context, SOAPServiceRequest request) {
        DSServletContext ctx = context;
        ServiceAction action = null;
        // The validator, and the template work behind it, is built only when request or response
        // validation is enabled.
        DSRequestResponseValidator validator = !ctx.getConfig().isRequestValidation() && !ctx.getConfig().isResponseValidation() ? null : this.getValidator();
        try {

            // validate the request
            if (validator != null && ctx.getConfig().isRequestValidation()) {
                // Runs before the action lookup, so a schema failure is reported even for an
                // unknown SOAP action.
                validator.validateRequest(request.getRequestContents());
            }

            // check the timezone
            if (request.getTimeZone() != null) {
                // Zones are compared by their offset at the current instant, not by ID. Two zones
                // with the same offset now are accepted even if their rules differ on other dates.
                long date = new Date().getTime();
                if (request.getTimeZone().getOffset(date) !=
                    this.getTimeZone().getOffset(date)) {
                            throw new InvalidTimeZoneException(this.getTimeZone(), request.getTimeZone());
                    }
            }

            // get the ServiceAction for the request
            action = this.getAction(request.getSoapAction());


            // The action builds only the body fragment; it is wrapped in the envelope below using
            // the action's language and time zone.
            XMLStringBufferWriter xmlBody = action.process(request);

            SOAPServiceResponse response =
                new SOAPServiceResponse(
                    action.getSoapAction(), SoapWriter.writeSoapPacket(action.getLanguage(), action.getTimeZone(), this.getNamespaces(), xmlBody));

            // validate the response
            if (validator != null && ctx.getConfig().isResponseValidation()) {
                // Checked after serialization, so the complete envelope is validated.
                validator.validateResponse(response.getSoapContent());
            }

            return response;
        } catch (RuntimeException ex) {
            // XML read errors become InvalidRequestException and XML write errors become
            // DeterminationsServerSerializationException. Any other runtime exception is rethrown
            // unchanged.
            if (ex instanceof XMLWalkerException) {
                throw new InvalidRequestException(ex.getMessage(), ex);
            }
            else if ((Object) ex instanceof XMLWriterException) {
                throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
            }
            throw ex;
        }
    }

    /**
     * Gets the namespaces to add to all SOAP requests.
     * @return Map (key=prefix, value=namespace) of namespaces.
     */
    public Map<String, String> getNamespaces() {
        // Holds one entry, for example "typ" mapped to getTargetNamespace().
        HashMap<String, String> ns = new HashMap<String, String>(2);
        ns.put(this.getNamespacePrefix(), this.getTargetNamespace());
        return ns;
    }

    /**
     * Adds an action, using a static method on the action class to retrieve the SOAP action to be assigned.
     *
     * @param action The action class to add to this NativeService instance such that it can be processed.
     */
    protected void addAction(Class action) {
        // The class must declare a static getAction(NativeService) method. It is called with this
        // service to obtain the SOAP action.
        ClassWrapper wrapper = new ClassWrapper(action);

        // get the soap action using a static method on the class
        String soapAction =
            (String)wrapper.invokeMethod(null, "getAction",
                                         null, new Class[] { NativeService.class }, new Object[] { this }, true);

        if (soapAction != null) {
            addAction(soapAction, wrapper);
        }
        else {
            // A null SOAP action skips registration with a warning instead of failing.
            logger.warn("SOAP Action *not* found for " + wrapper.getCanonicalName());
        }
    }

    /**
     * Adds an action under the given SOAP action.
     * @param soapAction The SOAP action to register the action under
     * @param action The action class to add
     */
    protected void addAction(String soapAction, Class action) {
        ClassWrapper wrapper = new ClassWrapper(action);
        addAction(soapAction, wrapper);
    }

    private void addAction(String soapAction, ClassWrapper wrapper) {
        // ensure the specified class implements the ServiceAction interface
        if (!(new ClassWrapper(ServiceAction.class)).isAssignableFrom(wrapper.getWrappedClass())) {
            throw new DeterminationsServerException("Specified class does not implement the ServiceAction interface.");
        }

        // check the action is not already registered for this service; if it is throw an exception
        if (this.actionBySoap.containsKey(soapAction)) {
            // Duplicates throw, so each SOAP action maps to exactly one entry in actions.
            throw new DuplicateActionException(soapAction, this.getName());
        }

        // store in both our list and lookups
        this.actionBySoap.put(soapAction, wrapper);
        this.actions.add(wrapper);
    }

}
