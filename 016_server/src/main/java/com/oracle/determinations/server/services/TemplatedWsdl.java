package com.oracle.determinations.server.services;

import com.oracle.determinations.server.DSWsdl;
import com.oracle.determinations.server.ResourceLoader;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.exceptions.RequestValidationException;
import com.oracle.determinations.server.exceptions.ResponseValidationException;
import com.oracle.determinations.server.util.templating.TemplateContext;
import com.oracle.determinations.server.util.templating.TemplatingEngine;
import com.oracle.determinations.server.util.xml.SimpleXmlValidator;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.oracle.determinations.util.io.StreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A WSDL definition that is generated from a template.
 * 
 */
public class TemplatedWsdl implements DSWsdl {
	public final static String WSDL_FOLDER = "wsdl/";
	
	public final static String SERVICE_PARAM = "service";
	public final static String REQUEST_PARAM = "request";
	public final static String XSD_PARAM = "wsdl-types";
	
	public final static String SOAP_PREFIX_PARAM = "soap-prefix";
	public final static String SOAP_NS_PARAM = "soap-namespace";
	
	public final static String I18N_PREFIX_PARAM = "i18n-prefix";
	public final static String I18N_NS_PARAM = "i18n-namespace";
	
	private SimpleXmlValidator validator;	
	
	private String wsdlTemp;
	private String xsd;
	
	TemplatingEngine eng;
	TemplateContext ctx;
	
	/**
	 * Gets a new TemplatedWsdl
	 * 
	 * @param service The service that the WSDL will represent.
	 * @param wsdlTemp The name of the template that will generate the WSDL.
	 * @param xsdTemp The name of the template that will generate the types.
	 */
	public TemplatedWsdl(NativeService service, String wsdlTemp, String xsdTemp) {
		// Uses an empty property map.
		this(service, wsdlTemp, xsdTemp, new HashMap(0));
	}
	
	/**
	 * Gets a new TemplatedWsdl
	 * 
	 * @param service The service that the WSDL will represent.
	 * @param wsdlTemplate The name of the template that will generate the WSDL.
	 * @param xsdTemplate The name of the template that will generate the types.
	 * @param additionalProps A map containing additional properties for the template context.
	 */
	@SuppressWarnings("unchecked")
	public TemplatedWsdl(NativeService service, String wsdlTemplate, String xsdTemplate, Map additionalProps) {
		eng = service.getContext().getTemplateEngine();
		this.wsdlTemp = wsdlTemplate;
		
		ctx = new TemplateContext();
		// Additional properties go in first, so the service, types, SOAP and i18n entries put
		// later replace any properties with the same key.
		ctx.addProperties(additionalProps);
		ctx.put(SERVICE_PARAM, service);
		
		// The types are merged once, here, and the schema is checked. A merge or schema failure
		// aborts construction.
		xsd = eng.mergeTemplate(WSDL_FOLDER + xsdTemplate, ctx);
		XmlUtils.validateSchema(xsd);
		
		ctx.put(XSD_PARAM, xsd);
		
		ctx.put(SOAP_NS_PARAM, "http://schemas.xmlsoap.org/soap/envelope/");
		ctx.put(SOAP_PREFIX_PARAM, "SOAP-ENV");

		ctx.put(I18N_NS_PARAM, "http://www.w3.org/2005/09/ws-i18n");
		ctx.put(I18N_PREFIX_PARAM, "i18n");
		
		ResourceLoader resources = service.getContext().getResourceLoader();
		// The validator checks against exactly two schemas: the generated types and the SOAP
		// envelope schema.
		ArrayList schemas = new ArrayList(2);
		schemas.add(StreamUtils.fromUTF8String(xsd));
		
		// Currently we only support the SOAP envelope
		schemas.add(resources.loadFile("templates/wsdl/external/envelope.xsd"));
		validator = new SimpleXmlValidator(schemas);
	}
	
	/**
	 * Gets the generated WSDL.
	 * 
	 * @param request The current request.
	 * 
	 * @return The generated WSDL as a string.
	 */
	public synchronized String getWsdl(ServiceRequest request) {
		// The request is stored in the context shared by all calls on this object. It stays there
		// afterwards and is replaced by the next call.
		ctx.put(REQUEST_PARAM, request);
		String wsdl = eng.mergeTemplate(WSDL_FOLDER + wsdlTemp, ctx);
		return wsdl;
	}
	
	/**
	 * Validates a SOAP request document against the WSDL and its
	 * included types.
	 * 
	 * @param soapRequest The XML to validate.
	 * 
	 * @throws RequestValidationException if the XML is not valid
	 */
	public void validateRequest(String soapRequest) {
		try {
			validator.validate(soapRequest);
		}
		catch(Exception ex) {
			// Any failure from the validator is rethrown as a request validation error, keeping
			// its message and cause.
			throw new RequestValidationException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Validates a SOAP response document against the WSDL and its
	 * included types.
	 * 
	 * @param soapResponse The XML to validate.
	 * 
	 * @throws ResponseValidationException if the XML is not valid
	 */
	public void validateResponse(String soapResponse) {
		try {
			validator.validate(soapResponse);
		}
		catch(Exception ex) {
			// The same validator is used for responses, so a response must fit the same two
			// schemas.
			throw new ResponseValidationException(ex.getMessage(), ex);
		}
	}
}
