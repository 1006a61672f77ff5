/*
 * Maps a REST property type to the query field type of the same name. Any unsupported type raises
 * IllegalArgumentException naming that type.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.query.QueryField;
import com.oracle.determinations.web.rest.Property;

/**
 * Shared query parameter functionality.
 */
public class QueryParameterUtils {

	public static QueryField.QueryFieldType toQueryFieldType(Property.Type propertyType) {
		QueryField.QueryFieldType type;
		switch (propertyType) {
			case BASE64:
				type = QueryField.QueryFieldType.BASE64;
				break;
			case STRING:
				type = QueryField.QueryFieldType.STRING;
				break;
			case DATE:
				type = QueryField.QueryFieldType.DATE;
				break;
			case DATETIME:
				type = QueryField.QueryFieldType.DATETIME;
				break;
			case BOOLEAN:
				type = QueryField.QueryFieldType.BOOLEAN;
				break;
			case INTEGER:
				type = QueryField.QueryFieldType.INTEGER;
				break;
            case NUMBER:
                type = QueryField.QueryFieldType.NUMBER;
			    break;
            // Reached by any Property.Type without a case above. A null propertyType throws
            // NullPointerException at the switch instead.
            default:
				throw new IllegalArgumentException (String.format("Unsupported type '%s' to query type field", propertyType.name()));
		}
		return type;
	}

}
