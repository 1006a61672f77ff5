/*
 * Collects and reads SOAP fault text. parseError walks through Envelope, skips the Header, enters
 * Body and Fault, passes faultcode and returns the faultstring text. Callers add these strings to
 * errors, and getError joins them.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ResponseParser {
	private static final String	FAULT		= "Fault";
	private static final String FAULTCODE 	= "faultcode";
	private static final String FAULTSTRING = "faultstring";

	protected List<String> errors = new LinkedList<String>();

	
	public String getError() {
		// Each error is followed by a semicolon, so errors a and b give a;b; and an empty list
		// gives an empty string.
		StringBuffer errs = new StringBuffer();
		Iterator<String> err = errors.iterator();
		while(err.hasNext()) {
			errs.append(err.next());
			errs.append(";");
		}
		return errs.toString();
	}
	
	/**
	 * Returns true once at least one error has been added.
	 */
	public boolean hasError() {
		return errors.size() <= 0 ? false : true;
	}
	
	public static String parseError( InputStream inputStream) {

		try (XMLWalker walker = new XMLWalker(inputStream)) {
			walker.enterRequiredElement("Envelope");
			walker.enterRequiredElement("Header");
			walker.skip();
			walker.leaveElement();
			walker.enterRequiredElement("Body");
			walker.enterRequiredElement(FAULT);
			walker.enterRequiredElement(FAULTCODE);
			walker.leaveElement();
			walker.enterRequiredElement(FAULTSTRING);

			return walker.getString();
		}
	}
}
