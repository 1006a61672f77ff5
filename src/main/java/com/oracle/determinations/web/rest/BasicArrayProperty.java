package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Array property whose elements all share one basic type, optionally limited to a fixed set of
 * values.
 */
public final class BasicArrayProperty  extends Property {

	private static final Logger LOG = LogManager.getLogger(BasicArrayProperty.class);

	static final EnumSet<Type> ALLOWED_TYPES = EnumSet.of(
		Type.BOOLEAN,
		Type.INTEGER,
		Type.NUMBER,
		Type.STRING,
		Type.DATE,
		Type.DATETIME
	);

	static final String ALLOWED_TYPES_STR;

	static {
		// Built once for error messages by joining the allowed type names with ", ".
		ArrayList<String> allowedTypeStrings = new ArrayList<>(ALLOWED_TYPES.size());
		for (Type type : ALLOWED_TYPES) {
			allowedTypeStrings.add(type.toString());
		}
		ALLOWED_TYPES_STR = StringUtils.join(allowedTypeStrings, ", ");
	}

	private final Type arrayType;
	private final List<Object> enumValues;

	/**
	 * See {@link BasicArrayProperty#BasicArrayProperty(String, Type, String, PropertyAttribute, Collection)}.
	 */
	public BasicArrayProperty(String arrayName, Type arrayType, String description) {
		this(arrayName, arrayType, description, PropertyAttribute.Optional, null);
	}

	/**
	 * See {@link BasicArrayProperty#BasicArrayProperty(String, Type, String, PropertyAttribute, Collection)}.
	 */
	public BasicArrayProperty(String arrayName, Type arrayType, String description, Collection<?> enumValues) {
		this(arrayName, arrayType, description, PropertyAttribute.Optional, enumValues);
	}
	/**
	 * See {@link BasicArrayProperty#BasicArrayProperty(String, Type, String, PropertyAttribute, Collection)}.
	 * 
	 * @param arrayName - Name of the array.
	 * @param arrayType - The basic data type of the objects in the array. It
	 *            must be one of these types: {@link #ALLOWED_TYPES}
	 * @param description - The reference documentation description for the
	 *            element.
	 */
	public BasicArrayProperty(String arrayName, Type arrayType, String description, PropertyAttribute attribute) {
		this(arrayName, arrayType, description, attribute, null);
	}
	
	/**
	 * Construct an array property where every element in the array is restricted by
	 * the <code>arrayType</code>.
	 *
	 * @param arrayName - Name of the array.
	 * @param arrayType - The basic data type of the objects in the array. It must be one of these supported types :
	 *   BOOLEAN, INTEGER, NUMBER, STRING, DATE, or DATETIME. Those are defined in {@link #ALLOWED_TYPES} and the
	 *   string representations are in {@link #ALLOWED_TYPES_STR}
	 * @param description - The reference documentation description for the element
	 * @param attribute - The attribute of a property; if the property is optional or mandatory in
	 *   {@link Property.PropertyAttribute}.
	 * @param enumValues -  Allows you to limit the acceptable values of the array property to just the specified
	 *   <code>enumValues</code>. If <code>enumValues</code> is <code>null</code>, this is ignored.
	 * 
	 * @throws RESTInternalServerException If <code>arrayType</code> was not one of the supported data types
	 *   ({@link #ALLOWED_TYPES} and {@link #ALLOWED_TYPES_STR})
	 */
	public BasicArrayProperty(String arrayName, Type arrayType, String description, PropertyAttribute attribute, Collection<?> enumValues) {
		super(arrayName, Type.BASIC_ARRAY, description, attribute);

		// Checked before the general allowed-types test so that nested arrays get their own
		// message.
		if (arrayType == Type.BASIC_ARRAY) {
			final String error = getClass().getSimpleName() + " can only be used for basic types, not an array of arrays."
				+ " '" + arrayName + "' tried to use" + " '" + arrayType + "'. Allowed types are: "
				+ ALLOWED_TYPES_STR;
			LOG.error(error);
			throw new RESTInternalServerException(error);
		}

		if ((! ALLOWED_TYPES.contains(arrayType))) {
			final String error = getClass().getSimpleName() + " can only be used for arrays of basic types."
				+ " '" + arrayName + "' tried to use" + " '" + arrayType + "'. Allowed types are: "
				+ ALLOWED_TYPES_STR;
			LOG.error(error);
			throw new RESTInternalServerException(error);
		}

		// Enum values must match the element type. STRING, DATE and DATETIME take strings, NUMBER
		// takes any Number, and INTEGER takes only Integer, Long or Short.
		if (enumValues != null) {
			switch (arrayType) {
				case STRING:
				case DATE:
				case DATETIME:
					for (Object v : enumValues) {
						if (!(v instanceof String))
							throw new RESTInternalServerException("Unexpected enum value for type " + arrayType.toString());
					}
					break;

				case NUMBER:
					for (Object v : enumValues) {
						if (!(v instanceof Number))
							throw new RESTInternalServerException("Unexpected enum value for type " + arrayType.toString());
					}
					break;

				case INTEGER:
					for (Object v : enumValues) {
						if (!(v instanceof Integer) && !(v instanceof Long) && !(v instanceof Short))
							throw new RESTInternalServerException("Unexpected enum value for type " + arrayType.toString());
					}
					break;

				// Only BOOLEAN reaches this branch, so BOOLEAN arrays cannot have enum values. A
				// null enum collection skips the check entirely.
				default:
					throw new RESTInternalServerException("Unexpected enum value type");
			}

			// Copied so that later changes to the caller's collection have no effect.
			this.enumValues = new ArrayList<>(enumValues);
		} else
			this.enumValues = null;

		this.arrayType = arrayType;
	}

	public final Type getArrayType() { return arrayType; }

	@Override
	protected final void writeJsonMetadata(RESTRequest request, boolean forSwagger) {
		final JSONWriter writer = request.getJSONWriter();
		// Normal fields:
		writeBasicJsonMetadata(writer, forSwagger);

		writer.key("items").object();
		writer.key("type").value(arrayType.toString());

		if (forSwagger) {
			// In Swagger, DATE and DATETIME map to date formats, NUMBER to double and INTEGER to
			// long. BOOLEAN and STRING get no format.
			switch (arrayType) {
				case DATE:
					writer.key("format").value("date");
					break;
				case DATETIME:
					writer.key("format").value("date-time");
					break;
				case NUMBER:
					writer.key("format").value("double");
					break;
				case INTEGER:
					writer.key("format").value("long");
					break;
				default:
					break;
			}

			// The enum list appears only in Swagger output.
			if (enumValues != null)
				writer.key("enum").value(enumValues);
		}

		writer.endObject();
	}

}
