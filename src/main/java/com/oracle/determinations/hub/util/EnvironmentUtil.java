/*
 * Builds an environment's three service endpoint properties from its base URL, and checks an
 * environment's name and base URL before use. getEnvironmentProperties reports bad input with
 * unchecked exceptions, while the two validate methods throw InputValidationException carrying a
 * localizable message.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class EnvironmentUtil {	

	public static Property[] getEnvironmentProperties(String envBaseUrl) {
		
		// A null URL throws NullPointerException. A malformed one throws IllegalArgumentException
		// without the cause.
		Objects.requireNonNull(envBaseUrl);
		
		try {
			// The parsed URL is discarded; parsing serves only as a format check.
			new URL(envBaseUrl);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL");
		}
				
		Property[] environmentProperties = {
				new Property("wd", envBaseUrl + "/web-determinations", Property.TYPE_STRING),
				new Property("ds",  envBaseUrl + "/determinations-server",	Property.TYPE_STRING),
				new Property("hub", envBaseUrl + "/opa-hub", Property.TYPE_STRING)};
		return environmentProperties;
	}	

    public static void validateName(final String name) throws InputValidationException {
        // Any non-empty name passes, since no length or character rules are checked.
        if (StringUtils.isEmpty(name)) {
            throw new InputValidationException(new LocalizableMessage("Environment name cannot be empty", true));
        }
    }

    public static void validateBaseUrl(final String envBaseUrl) throws InputValidationException {
        if (StringUtils.isEmpty(envBaseUrl)) {
            throw new InputValidationException(new LocalizableMessage("base url cannot be empty", true));
        }
        
        // The check is case-insensitive and also passes https. It rejects schemes such as ftp that
        // the URL parse below would accept.
        if (!envBaseUrl.toLowerCase().startsWith("http")) {
            throw new InputValidationException(new LocalizableMessage("Invalid base URL for environment"));
        }
        
        // A value like "httpfoo" passes the prefix check but has no scheme separator, so parsing
        // fails here.
        try {
            new URL(envBaseUrl);
        } catch(MalformedURLException ex) {
            throw new InputValidationException(new LocalizableMessage("Invalid base URL for environment"));
        }
    }
}
