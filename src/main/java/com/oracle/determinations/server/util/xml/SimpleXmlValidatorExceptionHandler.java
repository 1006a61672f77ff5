package com.oracle.determinations.server.util.xml;

import com.oracle.determinations.server.exceptions.XmlValidationException;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Simple exception handler class for use by the Xml Validator. Whatever
 * exception / error condition we get, we simply log it and then throw
 * an XmlValidationException so that we can throw it forward to the
 * clients. Warnings are only logged.
 * 
 * <p><b>Thread Management:</b> This class is thread safe as it keeps
 * no internal state. All logging operations are delegated to the
 * log4j instance.</p>
 */

public class SimpleXmlValidatorExceptionHandler implements ErrorHandler {

	/**
	 * Static and shared by every instance, since the handler holds no per-parse state.
	 */
	private static final Logger log = Logger.getLogger(SimpleXmlValidatorExceptionHandler.class);
	
	/**
	 * Internal implementation that will handle errors to the point
	 * that it will register the error (an error in the parser) and
	 * log it.
	 */
	@Override
	public void error(SAXParseException ex) throws SAXException {
		
		log.error("Parser Error: " + ex.getMessage());
		// Throwing from a SAX error callback ends the parse at the first recoverable error instead
		// of letting the parser carry on.
		throw new XmlValidationException(ex.getMessage(), ex);
		
	}
	
	/**
	 * Internal implementation that will handle fatal errors to the 
	 * point that the parser will register the fatal error and log it.
	 */
	@Override
	public void fatalError(SAXParseException ex) throws SAXException {
		
		log.error("Parser Fatal Error: " + ex.getMessage());
		// The error is wrapped in the same exception type as error(), so callers handle both kinds
		// alike.
		throw new XmlValidationException(ex.getMessage(), ex);

	}

	/**
	 * Internal implementation that will handle warnings to the point
	 * that the parser will log the warning.
	 */
	@Override
	public void warning(SAXParseException ex) throws SAXException {

		// Returning normally lets parsing continue, so warnings never fail validation.
		log.warn("Parser Fatal Error: " + ex.getMessage());
		
	}

}
