/*
 * Reads a SOAP response for a load or save action and turns its table data into an InputData. It
 * walks into Envelope, skips any Header, and enters Body. For INPUT it then enters a load-response
 * wrapper and for OUTPUT a save-response wrapper. For a load response it checks the wrapper's
 * attributes against the user-role rules before the tables are parsed. Accepted attributes are
 * added as properties on the result, and the walker leaves each entered element in reverse order
 * of entry.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_18;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ActionParser12218 {
	private static final String USER_ROLE_ANONYMOUS = "Anonymous";
	private static final String USER_ROLE_CONTACT = "Contact";
	private static final String USER_ROLE_INTERNAL = "Internal";

	/**
	 * Roles accepted for the user-role attribute; any other non-empty value makes parse throw.
	 */
	private static final Set<String> VALID_ROLES = new HashSet<String>(Arrays.asList(USER_ROLE_ANONYMOUS, USER_ROLE_CONTACT, USER_ROLE_INTERNAL));
	/**
	 * The subset of valid roles that also needs a user-id; Anonymous is valid but needs no ID.
	 */
	private static final Set<String> USER_ROLES_REQUIRING_ID = new HashSet<String>(Arrays.asList(USER_ROLE_CONTACT, USER_ROLE_INTERNAL));


	/**
	 * Throws DataParserException on an unsupported wrapper attribute, an unknown role, a Contact
	 * or Internal role without a user-id, or a user-id without a role. Never returns null: when no
	 * tables are parsed, an empty InputData is returned that still carries any wrapper attributes.
	 */
	public static InputData parse(MappingType mappingType, InputStream inputStream, Rulebase rulebase) {

		final String WRAPPER_ELEMENT;
		final String DATA_TABLES_ELEMENT;
		final TimeZone TIMEZONE = rulebase.getTimeZone();
		// Filled only for INPUT mapping; for other mapping types it stays empty, so no properties
		// are added later.
		final Map<String, String> RESPONSE_ATTRIBUTES = new HashMap<String, String>();
		final List<String> VALID_RESPONSE_ATTRIBUTES = new ArrayList<String>();

		XMLWalker xr = new XMLWalker(inputStream);

		// Envelope
		xr.enterRequiredElement("Envelope");

		// Envelope - Header
		if (xr.enterElement("Header")) {
			xr.skip();
			xr.leaveElement();
		}

		// Envelope - Body
		xr.enterRequiredElement("Body");

		// Any other mapping type has no wrapper, so the tables are read directly beneath Body.
		if (MappingType.INPUT == mappingType) {
			WRAPPER_ELEMENT = "load-response";
			DATA_TABLES_ELEMENT = "tables";

			// Only these attributes are accepted on the load-response element;
			// they are copied into the InputData as properties.
			VALID_RESPONSE_ATTRIBUTES.add("user-id");
			VALID_RESPONSE_ATTRIBUTES.add("user-role");
		} else if (MappingType.OUTPUT == mappingType) {
			WRAPPER_ELEMENT = "save-response";
			DATA_TABLES_ELEMENT = "tables";
		} else {
			WRAPPER_ELEMENT = null;
			DATA_TABLES_ELEMENT = "tables";
		}

		if (WRAPPER_ELEMENT != null) {
			xr.enterRequiredElement(WRAPPER_ELEMENT);
			if (MappingType.INPUT == mappingType) {
				// Example: a load-response with user-role="Contact" and user-id="42" stores both
				// values, while an extra attribute such as "foo" stops parsing at once.
				for (String name : xr.getAttributeNames()) {
					if (VALID_RESPONSE_ATTRIBUTES.contains(name)) {
						RESPONSE_ATTRIBUTES.put(name, xr.getAttribute(name, null));
					} else {
						throw new DataParserException("Unsupported attribute in '" + WRAPPER_ELEMENT + " element: " + name);
					}
				}
			    String userRole = RESPONSE_ATTRIBUTES.get("user-role");
                boolean idRequired = false;
                // An empty or missing role leaves idRequired false, and the later check then
                // rejects any user-id given on its own.
                if (StringUtils.isEmpty(userRole)) {
                            // no role given: no user ID required
                } else if (VALID_ROLES.contains(userRole)) {
                    idRequired = USER_ROLES_REQUIRING_ID.contains(userRole);
                } else {
                    throw new DataParserException("Invalid value for attribute 'user-role': " + userRole);
                }

                String userId = RESPONSE_ATTRIBUTES.get("user-id");
                // Worked cases: role Internal with no user-id fails; role Anonymous with no
                // user-id passes; no role with user-id "7" fails.
                if (StringUtils.isEmpty(userId) && idRequired) {
                    throw new DataParserException("The 'user-id' attribute must be provided for the 'user-role' value '" + userRole + "'");
                } else if (StringUtils.isEmpty(userRole) && !StringUtils.isEmpty(userId)) {
                    throw new DataParserException("The 'user-id' attribute cannot be provided without a value for the 'user-role' attribute.");
                }
			}
		}

		// Parse the table data using the rulebase's time zone.
		InputData data = DataParser.parseTables(xr, DATA_TABLES_ELEMENT, TIMEZONE);
		if (data == null) {
			data = new InputData();
		}

		// Properties are added after table parsing, so the empty InputData created above gets them
		// too.
		for (String key : RESPONSE_ATTRIBUTES.keySet()) {
			data.addProperty(key, RESPONSE_ATTRIBUTES.get(key));
		}

		// Envelope - Body - [load|save]-response
		xr.leaveElement();

		// Envelope - Body
		xr.leaveElement();

		// Envelope
		xr.leaveElement();

		return data;
	}
}
