package com.oracle.determinations.server.services;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.DSWsdl;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.ServiceResponse;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DuplicateActionException;
import com.oracle.determinations.server.exceptions.InvalidActionException;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.soap.SoapUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.reflection.ClassWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An abstract base implementation of the NativeService interface.
 * 
 */
public abstract class AbstractNativeService implements NativeService {
	protected String name;
	protected InterviewRulebase rb;
	protected DSServletContext ctx;
	protected String namespace;
	/**
	 * This prefix is used in both normal and fault response packets.
	 */
	protected String namespacePrefix = "typ";
	/**
	 * actions keeps registration order for getAllActions, and actionBySoap gives lookup by SOAP
	 * action. addAction updates both together.
	 */
	protected ArrayList actions = new ArrayList();
	protected HashMap actionBySoap = new HashMap();
	protected TemplatedWsdl wsdl;
	protected String endpoint;
	
	private static final Logger logger = Logger.getLogger(AbstractNativeService.class);
	
	/**
	 * Leaves name, rulebase, context, namespace, endpoint and wsdl null, so a subclass must set
	 * them before requests are processed.
	 */
	protected AbstractNativeService() { }
	
	/**
	 * Creates a new AbstractNativeService with a name, rulebase, server context,
	 * target namespace, and endpoint.
	 * 
	 * @param name The name of the service.
	 * @param rb The rulebase that the service can access.
	 * @param ctx The server context that holds the configuration that the service will use.
	 * @param namespace The namespace for the service.
	 * @param endpoint The endpoint for the service.
	 */
	protected AbstractNativeService(String name, InterviewRulebase rb, DSServletContext ctx,
			String namespace, String endpoint) {
		this.name = name;
		this.rb = rb;
		this.ctx = ctx;
		this.namespace = namespace;
		this.endpoint = endpoint;
	}
	
	/**
	 * Gets the name of the service.
	 * 
	 * @return The name of the service.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the rulebase that the service can access.
	 * 
	 * @return The rulebase that the service can access.
	 */
	public InterviewRulebase getRulebase() {
		return rb;
	}
	
	/**
	 * Gets the server context that holds the configuration that the
	 * service will use.
	 * 
	 * @return The server context that holds the configuration that the service will use.
	 */
	public DSServletContext getContext() {
		return ctx;
	}
	
	/**
	 * Gets the namespace for the service.
	 * 
	 * @return The namespace for the service.
	 */
	public String getTargetNamespace() {
		return namespace;
	}
	
	public String getNamspacePrefix() {
		return namespacePrefix;
	}
	
	/**
	 * Gets an instance of the ServiceAction for a SOAP action at runtime.
	 * 
	 * @param soapAction The SOAP action
	 * @return The action.
	 */
	public ServiceAction getAction(String soapAction)
	{
		// A new action instance is created on every call through its constructor taking a
		// NativeService. Actions are therefore never shared between requests.
		ClassWrapper cw = (ClassWrapper) actionBySoap.get(soapAction);
		
		if(cw == null)
			throw new InvalidActionException(soapAction, name);
		
		// This will raise a ClassCastException in the rather unlikely event
		// that a non-ServiceAction class gets registered to an action
		return (ServiceAction) cw.createInstance(new Object[] {this}, new Class[] {NativeService.class});
	}
	
	/**
	 * Instantiates every registered action afresh, in the order they were added.
	 */
	public List getAllActions()
	{
		List l = new ArrayList(actions.size());
		
		for(int i = 0; i < actions.size(); i++) {
			l.add(((ClassWrapper) actions.get(i)).createInstance(new Object[] {this}, new Class[] {NativeService.class}));
		}
		
		return l;
	}
	
	public String getEndpoint() {
		return endpoint;
	}
	
	public DSWsdl getWsdl() {
		return wsdl;
	}
	
	public ServiceResponse processRequest(DSServletContext context, ServiceRequest request) {
		// Uses the context carried by the request. The context parameter is not read.
		DSServletContext ctx = request.getServletContext();
		ServiceResponse response;
		
		try {
			// Validate the request XML
			if(ctx.getConfig().isRequestValidating()){
				wsdl.validateRequest(request.getRequestContents());
			}
		
			// Parse the request
			DSSoapRequest soapRequest = new DSSoapRequest(request.getRequestContentsAsStream(), request);
			
			// Process the request to the appropriate action
			ServiceAction action = getAction(request.getSoapAction());
			request.servletURL();
			XmlStringWriter xmlBody = action.process(soapRequest);
			
			// Process the response
			response = new ServiceResponse(action.getSoapAction(),
					SoapUtils.writeSoapPacket(action.getLanguage(), 
							action.getTimeZone(), 
							this.namespacePrefix,
							this.namespace, 
							xmlBody));
			
			// Validate the response XML
			if(ctx.getConfig().isResponseValidating()) {
				wsdl.validateResponse(response.getSoapContent());
			}
		}
		catch(Exception ex) {
			logger.error(ex.getMessage(), ex);
			XmlStringWriter xmlBody = SoapUtils.writeSoapFault(this.namespacePrefix, ex);
			// Uses the request's SOAP action and the configured default language and timezone,
			// because the action may not have been resolved.
			response = new ServiceResponse(request.getSoapAction(),
					SoapUtils.writeSoapPacket(ctx.getConfig().getDefaultLanguage(), 
							ctx.getConfig().getTimeZone(), 
							this.namespacePrefix,
							this.namespace, 
							xmlBody));
		}
		
		return response;
	}
	
	public abstract DSServicePlugin getInstance(DSServicePluginInitArgs ia);
	
	/**
	 * Adds an action to the service.
	 * 
	 * @param soapAction The SOAP action to bind the action to
	 * @param action A class that implements the ServiceAction
	 *               interface for the specified action
	 */
	protected void addAction(String soapAction, Class action) {
		ClassWrapper cw = new ClassWrapper(action);
		
		// The type check runs before the duplicate check, and nothing is registered if either one
		// fails.
		if(!(new ClassWrapper(ServiceAction.class)).isAssignableFrom(action))
			throw new DeterminationsServerException("Specified class does not implement the ServiceAction interface.");
		
		// A SOAP action can be bound only once. A second registration throws, and the first
		// binding is kept.
		if(actionBySoap.containsKey(soapAction))
			throw new DuplicateActionException(soapAction, name);
		
		actionBySoap.put(soapAction, cw);
		actions.add(cw);
	}

	public void destroy() {}
	
}
