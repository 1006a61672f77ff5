package com.oracle.determinations.server.services;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.exceptions.InvalidLanguageException;
import com.oracle.determinations.server.exceptions.InvalidTimeZoneException;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.Date;
import java.util.TimeZone;

/**
 * An abstract base implementation of the ServiceAction interface.
 * 
 */
public abstract class AbstractServiceAction implements ServiceAction {	
	protected String name;
	protected String action;
	protected NativeService parent;
	protected DSServletContext ctx;
	protected String language;
	protected TimeZone timezone;
	
	/**
	 * Creates a new AbstractServiceAction.
	 * 
	 * @param parent The parent service.
	 * @param name The name of the service.
	 * @param action The SOAP action for this service action.
	 */
	public AbstractServiceAction(NativeService parent, String name, String action)	{
		// Language and timezone start from the server configuration. These fields are what the
		// response packet uses unless a subclass overwrites them.
		this.parent = parent;
		this.ctx = parent.getContext();
		this.name = name;
		this.action = action;
		this.timezone = ctx.getConfig().getTimeZone();
		this.language = ctx.getConfig().getDefaultLanguage();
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
	 * Gets the native service that this service action belongs to.
	 * 
	 * @return The native service that this service action belongs to.
	 */
	public NativeService getParentService() {
		return parent;
	}
	
	/**
	 * Gets the SOAP action for this service action.
	 * 
	 * @return The SOAP action for this service action.
	 */
	public String getSoapAction() {
		return action;
	}
	
	/**
	 * Gets the language that this service action was performed in.
	 * @return The language that this service action was performed in.
	 */
	public String getLanguage() {
		return language;
	}
	
	/**
	 * Gets the timezone that this service action was performed in.
	 * @return The timezone that this service action was performed in.
	 */
	public TimeZone getTimeZone() {
		return timezone;
	}
	
	public abstract XmlStringWriter process(DSSoapRequest request);
	
	/**
	 * Gets the timezone that this service action should be performed in.
	 * @return The timezone.
	 */
	protected TimeZone getTimeZone(DSSoapRequest request) {
		// Only offsets at the current instant are compared. Zones with different IDs but the same
		// offset now are accepted, even if their daylight-saving rules differ at other times.
		final TimeZone serverTimeZone = parent.getContext().getConfig().getTimeZone();
		
		if (request.getTimeZone() != null)
		{
			final long date = new Date().getTime();
			
			if(request.getTimeZone().getOffset(date) != serverTimeZone.getOffset(date))	{
				throw new InvalidTimeZoneException(
					serverTimeZone, 
					request.getTimeZone());
			}
		}
		
		// Always returns the server's zone, never the request's, even when the two are accepted as
		// equal.
		return parent.getContext().getConfig().getTimeZone();
	}
	
	/**
	 * Gets the language that this service action should be performed in.
	 * @return The language.
	 */
	protected String getLanguage(DSSoapRequest request) {
		String lang = null;
		
		if (request.getLanguage() != null) {
			// Normalises e.g. "en_US" to "en-US" before the support check. The exception reports
			// the string as it was received.
			lang = request.getLanguage().replace('_', '-');
			if (!parent.getRulebase().supportsLocale(lang))	{
				throw new InvalidLanguageException(
					request.getLanguage(), 
					parent.getRulebase());
			}
			return lang;
		}
		
		// With no language in the request, the rulebase default locale is used. This is not the
		// configured default language set in the constructor.
		return parent.getRulebase().getDefaultLocale();
	}

}
