package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.connector.core.data.Field;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.integration.exception.IntegrationDataParserException;
import com.oracle.determinations.connector.core.integration.mapping.OperationAttribute;
import com.oracle.determinations.connector.core.integration.mapping.OperationEntity;
import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.connector.core.integration.mapping.OperationProperty;
import com.oracle.determinations.connector.core.integration.mapping.OperationReference;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.Collection;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses input data from a response conforming to integration mapping into a
 * session data object.
 */
public class IntegrationDataParser {

	// The logger for this class
	private static final Logger LOGGER = LogManager.getLogger(IntegrationDataParser.class);

	/**
	 * The integration mapping the parser will use
	 */
	private final OperationModel operationModel;

	/**
	 * Constructs a new integration data parser.
	 * @param operationModel an integration mapping
	 */
	public IntegrationDataParser(OperationModel operationModel) {
		// The model is held by reference and used for every parse; the parser keeps no other
		// state, so one instance can serve repeated calls.
		this.operationModel = operationModel;
	}

	/**
	 * Parse input data from a response into a session data object.
	 * @param inputData input data
	 * @param entityInstanceMapping bidirectional mapping between
	 *        instances and target names
	 * @param timeZone sets the time zone for parsing dates
	 * @return the session data
	 */
	public InterviewUserData parse(InputData inputData, EntityInstanceMapping entityInstanceMapping, TimeZone timeZone) {
		LOGGER.debug("Parsing input data");
		InterviewUserData outputData = new InterviewUserData();

		InterviewEntityInstance globalInstance = outputData.getGlobalInstance();
		OperationEntity globalEntity = operationModel.getResponse();

		// Populate global instance data
		Table globalTable = inputData.getTable("global");
		// A missing "global" table is not an error: the result is empty user data. Only a table
		// that is present with zero or several rows is rejected.
		if (globalTable != null) {
			Collection<Row> globalRows = globalTable.getRows();

			// There must be a global row in the object
			if ((globalRows == null) || (globalRows.size() == 0)) {
				throw new IntegrationDataParserException("No global instance provided in response data.");
			} else if (globalRows.size() > 1) {
				throw new IntegrationDataParserException("Multiple global instances provided in response data.");
			}

			// The size checks above guarantee exactly one row, so index 0 always exists.
			Row globalRow = globalRows.toArray(new Row[1])[0];
			populateEntityFromRow(globalEntity, globalInstance, globalRow, inputData, outputData, entityInstanceMapping, timeZone);
			// The alias is added after population, so contained instances get their aliases before
			// the global one does.
			entityInstanceMapping.addAlias(globalInstance.getIdentifier(), globalRow.getId());
		}

		return outputData;
	}

	// populates session data's instances with attributes, relationships,
	// containment status flags etc., from data in the input data row,
	// as directed by the entity mapping.
	private static void populateEntityFromRow(OperationEntity operationEntity, InterviewEntityInstance instance, Row row, InputData inputData, InterviewUserData outputData,
			EntityInstanceMapping entityInstanceMapping, TimeZone timeZone) {

		// Process properties in row as mapped
		for (OperationProperty operationProperty : operationEntity.getProperties()) {
			// Attributes
			if (operationProperty instanceof OperationAttribute) {
				// Property kinds are tested in this order. A property of any other subtype is
				// skipped silently.
				populateAttributeFromRow((OperationAttribute) operationProperty, instance, row, timeZone);
			}
			// Containments
			else if (operationProperty instanceof OperationEntity) {
				populateContainedEntityFromRow((OperationEntity) operationProperty, instance, row, inputData, outputData, entityInstanceMapping, timeZone);
			}
			// References
			else if (operationProperty instanceof OperationReference) {
				populateReferenceFromRow((OperationReference) operationProperty, instance, row);
			}
		}
	}

	// set an attribute, given the mapped attribute property and the row field,
	// on the session data instance
	private static void populateAttributeFromRow(OperationAttribute operationAttribute, InterviewEntityInstance instance, Row row, TimeZone timeZone) {
		LOGGER.debug("Populating attribute property: " + operationAttribute.getName());

		Field field = row.getField(operationAttribute.getName());
		// An absent field leaves the attribute unset. A field present with a null value sets the
		// attribute to null, because parseValue passes null through.
		if (field != null) {
			try {
				instance.setAttribute(operationAttribute.getAttributeId(), parseValue(operationAttribute, field.getValue(), timeZone));
			} catch (Exception ex) {
				LOGGER.error("Error parsing value from field '" + field.getName() + "': " + ex.getMessage(), ex);
				// Every parse failure, including the IllegalArgumentException from parseValue,
				// surfaces as IntegrationDataParserException. The cause is only logged, not
				// chained.
				throw new IntegrationDataParserException("Error parsing value '" + field.getValue() + "' from field '" + field.getName() + "': " + ex.getMessage());
			}
		}
	}

	// set a relationship, given the mapped reference property and the row
	// link, on the session data instance.
	private static void populateReferenceFromRow(OperationReference operationReference, InterviewEntityInstance instance, Row row) {
		LOGGER.debug("Populating reference property: " + operationReference.getName());
		Link link = row.getLink(operationReference.getName());
		// A missing link leaves the relationship untouched. The response reader creates no link
		// for an empty JSON array, so [] and an absent key behave the same here.
		if (link != null) {
			instance.setRelationship(operationReference.getRelationshipId(), link.getReferences());
		}
	}

	// parse a value from an input data object, given the mapped attribute
	// property and timezone.
	private static Object parseValue(OperationAttribute operationAttribute, Object value, TimeZone timeZone) {
		// Null is returned before the type lookup, so it is accepted even for an unsupported
		// attribute type.
		if (value == null) {
			return value;
		}

		switch (AttributeType.fromString(operationAttribute.getAttributeType())) {
			case AttributeType.BOOLEAN:
				if (value instanceof Boolean)
					return value;
				// The match ignores case: "TRUE", "True" and "1" give TRUE. Anything else, such as
				// "yes", throws.
				String string = value.toString().toLowerCase();
				if (string.equals("true") || string.equals("1"))
					return Boolean.TRUE;
				else if (string.equals("false") || string.equals("0"))
					return Boolean.FALSE;
				throw new IllegalArgumentException("Value '" + value + "' is not a valid boolean");
			case AttributeType.NUMBER:
			case AttributeType.CURRENCY:
			case AttributeType.NUMBER_OR_CURRENCY:
				try {
					// Going through toString accepts both a JSON number and a numeric string. The
					// formatter's own exception is replaced by a plain message.
					return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse(value.toString());
				} catch (Exception ex) {
					throw new IllegalArgumentException("Value '" + value + "' is not a valid decimal");
				}
			case AttributeType.DATE:
				try {
					@SuppressWarnings("deprecation")
					String dateString = YearMonthDayFormatter.truncateDate(value.toString());
					return YearMonthDayFormatter.ISO_FORMATTER.parse(dateString);
				} catch (Exception ex) {
					throw new IllegalArgumentException("Value '" + value + "' is not a valid date");
				}
			case AttributeType.DATETIME:
			case AttributeType.DATE_OR_DATETIME:
				try {
					// Datetimes are read in the caller's time zone, not a fixed one.
					return DateTimeFormatter.parseWithTimezone(timeZone, value.toString());
				} catch (Exception ex) {
					throw new IllegalArgumentException("Value '" + value + "' is not a valid datetime");
				}
			case AttributeType.TEXT:
				return value.toString();
			case AttributeType.TIME_OF_DAY:
				try {
					@SuppressWarnings("deprecation")
					String timeString = TimeFormatter.truncateTime(value.toString());
					return TimeOfDay.parse(timeString);
				} catch (Exception ex) {
					throw new IllegalArgumentException("Value '" + value + "' is not a valid time");
				}
			default:
				throw new IllegalArgumentException("Unsupported attribute type in session data: " + operationAttribute.getAttributeType());
		}
	}

	// populate individual containment records in a session data instance, given
	// the mapped entity property and row link.
	private static void populateContainedEntityFromRow(OperationEntity targetEntity, InterviewEntityInstance parentInstance, Row row, InputData inputData, InterviewUserData outputData,
			EntityInstanceMapping entityInstanceMapping, TimeZone timeZone) {
		LOGGER.debug("Populating contained entity property: " + targetEntity.getName());

		// Retrieve contained rows
		Link link = row.getLink(targetEntity.getContainmentRelationshipName());
		// No link, or a link with no references, adds no children, yet containment is still marked
		// complete below.
		if ((link != null) && (link.getReferences() != null) && (link.getReferences().size() > 0)) {

			// The table is looked up by the containment name. The response reader names each table
			// after its array key, so the two names must match.
			Table targetTable = inputData.getTable(targetEntity.getContainmentRelationshipName());
			for (String targetId : link.getReferences()) {

				// Instances already known to the mapping get state 1, others state 2
				InterviewInstanceIdentifier targetInstanceId = new InterviewInstanceIdentifier(targetEntity.getEntityId(), targetId);
				// This is checked before this instance's alias is added at the end of the loop
				// body.
				byte state = entityInstanceMapping.isKnownInstance(targetInstanceId) ? InterviewEntityInstance.STATUS_UPDATE : InterviewEntityInstance.STATUS_CREATE;

				InterviewEntityInstance targetInstance = outputData.createInstance(targetInstanceId, parentInstance.getIdentifier(), state);
				Row targetRow = targetTable.getRow(targetId);
				// Recursion depth follows the nesting depth of containments in the mapping.
				populateEntityFromRow(targetEntity, targetInstance, targetRow, inputData, outputData, entityInstanceMapping, timeZone);
				entityInstanceMapping.addAlias(targetInstanceId, targetRow.getId());
			}
		}

		// Mark containment as complete for the parent instance
		outputData.setContainmentComplete(parentInstance.getIdentifier(), targetEntity.getEntityId(), true);
	}
}
