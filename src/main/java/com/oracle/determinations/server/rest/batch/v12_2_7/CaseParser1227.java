package com.oracle.determinations.server.rest.batch.v12_2_7;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.assess.data.AssessEntityInstance;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.event.BatchAttributeReadErrorEvent;
import com.oracle.determinations.server.batch.event.BatchEntityReadErrorEvent;
import com.oracle.determinations.server.batch.event.BatchPropertyReadErrorEvent;
import com.oracle.determinations.server.batch.event.BatchRelationshipReadErrorEvent;
import com.oracle.determinations.server.exceptions.RESTInvalidJSONException;
import com.oracle.determinations.server.rest.batch.CaseParser;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.json.JSONWalker;
import com.oracle.determinations.util.json.JSONWalkerException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.DoublePrecisionFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses one case object from a batch request into a BatchCase. Problems are recorded as error
 * events on the case rather than thrown where possible, and the walker is always moved past the
 * bad content so that the next property or case can still be read.
 */
public class CaseParser1227 implements CaseParser {

  /*
   * (non-Javadoc)
   * 
   * @see com.oracle.determinations.server.rest.batch.CaseParser#parseCase(com.oracle.determinations.util.json.JSONWalker, com.oracle.determinations.engine.Rulebase, java.util.TimeZone)
   */
  @Override
  public BatchCase parseCase(JSONWalker jsonWalker, Rulebase rulebase, TimeZone sessionTimeZone) {
    // Set up a new case which will hold the instance graph for this case
    BatchCase cas = new BatchCase();

    // Enter the @id property of this instance
    if (!jsonWalker.enterProperty("@id")) {
      // An empty AssessData is set so the case still has input data. The rest of the object is
      // skipped so the walker stands at the object's end, where the caller leaves it.
      cas.setInputData(new AssessData());
      cas.addErrorEvent(new BatchEntityReadErrorEvent("global", null, "The first property of the instance must be '@id'"));
      jsonWalker.skipObjectContent();
      return cas;
    }

    // Set up the value of the @id property of this instance
    try {
      cas.setId(jsonWalker.getValue());
      jsonWalker.leaveProperty();
    } catch (JSONWalkerException e) {
      cas.setInputData(new AssessData());
      cas.addErrorEvent(new BatchPropertyReadErrorEvent("global", null, "@id", e.getMessage()));
      // The @id content was not consumed, so it is skipped, and then the rest of the object is
      // too. This leaves the walker at the object's end, as in the success path.
      jsonWalker.skipPropertyContent();
      jsonWalker.leaveProperty();
      jsonWalker.skipObjectContent();
      return cas;
    }

    // Set up an AssessData for this case using the single global instance
    // which has now been created
    AssessEntityInstance globalInstance = new AssessEntityInstance("global", cas.getId());
    // The global instance takes the case identifier as its own id.
    cas.setInputData(new AssessData(globalInstance));

    // Iterate through the properties of the global instance building up
    // the instance graph and creating error events for any issues found.
    parseInstanceContent(cas, jsonWalker, rulebase, globalInstance, cas.getId(), sessionTimeZone);
    return cas;
  }

  /**
   * Parse the contents of an instance
   * 
   * @param cas              case being parsed
   * @param jsonWalker       the rest json jsonWalker used to provide string values
   * @param rulebase         The rulebase for the case
   * @param instance         the instance being populated by the contents
   * @param instanceId       The identifier of the instance, for use in error messages
   * @param sessionTimeZone  time zone used to interpret datetime values in this
   *                         case.
   */
  private static void parseInstanceContent(BatchCase cas, JSONWalker jsonWalker, Rulebase rulebase, AssessEntityInstance instance,
                                           Object instanceId, TimeZone sessionTimeZone) {
    // Get the entity details of the instance
    String entityName = instance.getIdentifier().getEntityId();
    Entity entity = rulebase.getEntity(entityName);
    if (entity == null) {
      cas.addErrorEvent(new BatchEntityReadErrorEvent(entityName, instanceId, "Entity does not exist in the target project"));
      return;
    }

    // Read each property from the instance, determining if it is for an
    // attribute or relationship and decoding the values
    String propertyName = null;
    // Every branch below must leave the property. Otherwise the next enterProperty would not reach
    // the following sibling.
    while ((propertyName = jsonWalker.enterProperty()) != null) {
      // Try the property as an attribute
      Attribute attribute = entity.getAttribute(propertyName);
      if (attribute != null) {
        parseAttribute(cas, jsonWalker, instance, attribute, sessionTimeZone);
        jsonWalker.leaveProperty();
      }
      // Try the property as a relationship
      else {
        Relationship relationship = entity.getRelationship(propertyName);
        if (relationship != null) {
          parseRelationship(cas, jsonWalker, rulebase, instance, relationship, sessionTimeZone);
          jsonWalker.leaveProperty();
        } else {
          // An unknown property only adds an error event. Its content is skipped and parsing
          // carries on with the next property.
          cas.addErrorEvent(new BatchPropertyReadErrorEvent(entityName, instanceId, propertyName,
              "Property does not match the name of an attribute or relationship in the entity"));
          jsonWalker.skipPropertyContent();
          jsonWalker.leaveProperty();
        }
      }
    }
  }

  /**
   * Parse the contents of an attribute
   * 
   * @param cas              case being parsed
   * @param jsonWalker       the rest json jsonWalker used to provide string values
   * @param instance         The instance that owns the attribute
   * @param attribute        the attribute metadata describing the type of values
   * @param sessionTimeZone  time zone used to interpret datetime values in this
   *                         case.
   */
  private static void parseAttribute(BatchCase cas, JSONWalker jsonWalker, AssessEntityInstance instance, Attribute attribute,
                                     TimeZone sessionTimeZone) {
    try {
      // One nesting level is allowed, so an attribute may be an object whose base value and change
      // point values are plain values or empty objects. On failure the attribute is not added to
      // the instance.
      instance.addAttribute(attribute.getName(), parseAttributeValue(jsonWalker, attribute, sessionTimeZone, 1));
    } catch (RESTInvalidJSONException x) {
      cas.addErrorEvent(new BatchAttributeReadErrorEvent(instance, attribute, x.getMessage()));
    }
  }

  /**
   * Parse a single attribute value
   * 
   * @param jsonWalker                the rest json jsonWalker used to provide
   *                                  string values
   * @param attribute                 the attribute metadata describing the type
   *                                  of values
   * @param sessionTimeZone           time zone used to interpret datetime values
   *                                  in this case.
   * @param recursiveLevelsPermitted  number of nested object levels still
   *                                  allowed in the value
   * @return The value of the attribute parsed from the JSON data.
   */
  private static Object parseAttributeValue(JSONWalker jsonWalker, Attribute attribute, TimeZone sessionTimeZone,
                                            int recursiveLevelsPermitted) {
    // The array is skipped before throwing so that the caller can still leave the property
    // normally.
    if (jsonWalker.hasArray()) {
      jsonWalker.skipPropertyContent();
      throw new RESTInvalidJSONException("Attribute value cannot be an array");
    }

    // Object form: {"value": base, "<date>": value, ...}. An empty object means uncertain.
    if (jsonWalker.hasObject()) {
      jsonWalker.enterObject();
      String propButObjectName = jsonWalker.enterProperty();
      if (propButObjectName == null) {
        jsonWalker.leaveObject();
        return Uncertain.INSTANCE;
      } else if (recursiveLevelsPermitted < 1) {
        jsonWalker.skipPropertyContent();
        jsonWalker.leaveProperty();
        jsonWalker.skipObjectContent();
        jsonWalker.leaveObject();
        throw new RESTInvalidJSONException("Expected value or empty object in attribute value, but found complex object");
      } else if (!propButObjectName.equals("value")) {
        jsonWalker.skipPropertyContent();
        jsonWalker.leaveProperty();
        jsonWalker.skipObjectContent();
        jsonWalker.leaveObject();
        throw new RESTInvalidJSONException("Expected first property of attribute object to be 'value' but found '"
            + propButObjectName + "'");
      }
      // One level less is allowed here, so a nested {} gives Uncertain and any other nested object
      // is an error.
      Object baseValue;
      try {
        baseValue = parseAttributeValue(jsonWalker, attribute, sessionTimeZone, recursiveLevelsPermitted - 1);
      } catch (RESTInvalidJSONException e) {
        jsonWalker.leaveProperty();
        jsonWalker.skipObjectContent();
        jsonWalker.leaveObject();
        throw e;
      }

      // Try extracting any change point values
      jsonWalker.leaveProperty();
      List<ChangePoint> cpList = new ArrayList<ChangePoint>();
      while ((propButObjectName = jsonWalker.enterProperty()) != null) {
        YearMonthDay cpDate = null;
        try {
          // Each remaining property name is a change point date, parsed with the date type code
          // 16. One bad date fails the whole attribute.
          cpDate = (YearMonthDay) parseValue(AttributeType.DATE, propButObjectName, sessionTimeZone);
        } catch (IllegalArgumentException iae) {
          jsonWalker.skipPropertyContent();
          jsonWalker.leaveProperty();
          jsonWalker.skipObjectContent();
          jsonWalker.leaveObject();
          throw new RESTInvalidJSONException("Cannot parse change point date. " + iae.getMessage());
        }
        try {
          Object cpValue = parseAttributeValue(jsonWalker, attribute, sessionTimeZone, recursiveLevelsPermitted - 1);
          cpList.add(new ChangePoint(cpDate, cpValue));
        } catch (Exception e2) {
          jsonWalker.leaveProperty();
          jsonWalker.skipObjectContent();
          jsonWalker.leaveObject();
          throw new RESTInvalidJSONException(e2.getMessage());
        }
        jsonWalker.leaveProperty();
      }
      jsonWalker.leaveObject();
      // Change points keep input order. No sorting or duplicate-date check is done here.
      return new TemporalValue(baseValue, cpList);

    } else { // Simple Value
      try {
        // A JSON null becomes null (unknown) through parseValue, whatever the attribute type.
        return parseValue(attribute.getValueType(), jsonWalker.getValue(), sessionTimeZone);
      } catch (IllegalArgumentException e) {
        throw new RESTInvalidJSONException("Cannot parse attribute value: " + e.getMessage());
      }
    }
  }

  /**
   * Parse all relationships for an instance.
   * 
   * @param cas              case being parsed
   * @param jsonWalker       the rest json jsonWalker used to provide string
   *                         values
   * @param rulebase         The rulebase for the containing case
   * @param sourceInstance   The source instance holding the relationship
   *                         content
   * @param relationship     the relationship metadata describing the type of
   *                         values
   * @param sessionTimeZone  time zone used to interpret datetime values in this
   *                         case.
   */
  private static void parseRelationship(BatchCase cas, JSONWalker jsonWalker, Rulebase rulebase,
                                        AssessEntityInstance sourceInstance, Relationship relationship,
                                        TimeZone sessionTimeZone) {
    if (relationship.isContainmentRelationship()) {
      parseContainmentRelationship(cas, jsonWalker, rulebase, sourceInstance, relationship, sessionTimeZone);
    } else {
      parseReferenceRelationship(cas, jsonWalker, rulebase, sourceInstance, relationship, sessionTimeZone);
    }
  }

  /**
   * Parse all reference relationships for an instance.
   * 
   * @param cas              case being parsed
   * @param jsonWalker       the rest json jsonWalker used to provide string
   *                         values
   * @param rulebase         The rulebase for the containing case
   * @param sourceInstance   The source instance holding the reference
   *                         relationship content
   * @param relationship     the relationship metadata describing the type of
   *                         values
   * @param sessionTimeZone  time zone used to interpret datetime values in this
   *                         case.
   */
  private static void parseReferenceRelationship(BatchCase cas, JSONWalker jsonWalker, Rulebase rulebase,
                                                 AssessEntityInstance sourceInstance, Relationship relationship,
                                                 TimeZone sessionTimeZone) {
    // Check if the value is null, in which case the relationship should remain as unknown
    if (jsonWalker.hasValue()) {
      // A plain value is accepted only when it is null, which leaves the relationship unknown. Any
      // other scalar adds an error and the relationship is not set.
      Object value = jsonWalker.getValue();
      if (value != null) {
        cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship,
            "Expected null value or array, but found value '" + value + "'"));
      } else {
        sourceInstance.setRelationships(relationship.getName(), null);
      }
      return;
    }
    // Use the arrays and values to build up an all-known list of keys to other entity instances
    try {
      // Anything that is neither null nor an array is reported and skipped.
      jsonWalker.enterRequiredArray();
    } catch (JSONWalkerException e) {
      jsonWalker.skipPropertyContent();
      cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, e.getMessage()));
      return;
    }

    List<String> targets = new ArrayList<String>();
    // Each scalar element is turned into a target key with String.valueOf. An element that cannot
    // be read as a value is skipped with an error, and the loop continues to the array's end.
    while (jsonWalker.hasValue() || jsonWalker.hasObject() || jsonWalker.hasArray()) {
      try {
        targets.add(String.valueOf(jsonWalker.getValue()));
      } catch (JSONWalkerException e) {
        jsonWalker.skipPropertyContent();
        cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, e.getMessage()));
      }
    }
    jsonWalker.leaveArray();
    // An empty array gives an empty list, meaning known to have no targets, which differs from
    // null (unknown).
    sourceInstance.setRelationships(relationship.getName(), targets);
  }

  /**
   * Parse all containment relationships for an instance.
   * 
   * @param cas              case being parsed
   * @param jsonWalker       the rest json jsonWalker used to provide string
   *                         values
   * @param rulebase         The rulebase for the containing case
   * @param sourceInstance   The source instance holding the containment
   *                         relationship content
   * @param relationship     the relationship metadata describing the type of
   *                         values
   * @param sessionTimeZone  time zone used to interpret datetime values in this
   *                         case.
   */
  private static void parseContainmentRelationship(BatchCase cas, JSONWalker jsonWalker, Rulebase rulebase,
                                                   AssessEntityInstance sourceInstance, Relationship relationship,
                                                   TimeZone sessionTimeZone) {
    // Only match the relationship in the primary direction (from parent to children)
    if (!relationship.isPrimaryDirection()) {
      jsonWalker.skipPropertyContent();
      cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship,
          "Relationship must be populated in the primary direction"));
      return;
    }
    // Ensure the parent entity really is the source of the relationship
    if (!sourceInstance.getIdentifier().isEntity(relationship.getSourceEntity())) {
      // The content is skipped because nothing was read from it yet.
      jsonWalker.skipPropertyContent();
      cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship,
          "The parent entity must be the source of the relationship"));
      return;
    }
    // Check if the value is null, in which case the relationship should remain as unknown
    if (jsonWalker.hasValue()) {
      // Same null-versus-scalar rule as for reference relationships.
      Object value = jsonWalker.getValue();
      if (value != null) {
        cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship,
            "Expected null value or array, but found value '" + value + "'"));
      } else {
        sourceInstance.setRelationships(relationship.getName(), null);
      }
      return;
    }

    // Create a new instance for each child object found in the array
    try {
      jsonWalker.enterRequiredArray();
    } catch (JSONWalkerException e) {
      jsonWalker.skipPropertyContent();
      cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, e.getMessage()));
      return;
    }

    // Tracks whether any child instance was created from the array.
    boolean instancesFound = false;
    Entity targetEntity = relationship.getTargetEntity();
    // Elements that are not objects are reported and skipped. The loop then moves to the next
    // element.
    while (jsonWalker.hasValue() || jsonWalker.hasObject() || jsonWalker.hasArray()) {
      try {
        jsonWalker.enterRequiredObject();
      } catch (JSONWalkerException e) {
        jsonWalker.skipPropertyContent();
        cas.addErrorEvent(new BatchRelationshipReadErrorEvent(sourceInstance, relationship, e.getMessage()));
        continue;
      }
      // Enter the @id property of this instance
      if (!jsonWalker.enterProperty("@id")) {
        // No id has been read yet, so the error carries a null instance id.
        cas.addErrorEvent(new BatchEntityReadErrorEvent(targetEntity.getName(), null,
            "The first property of the instance must be '@id'"));
        jsonWalker.skipObjectContent();
        jsonWalker.leaveObject();
        continue;
      }

      // Set up the value of the @id property of this child instance
      Object instanceId = null;
      try {
        instanceId = jsonWalker.getValue();
        jsonWalker.leaveProperty();
      } catch (JSONWalkerException e) {
        cas.addErrorEvent(new BatchPropertyReadErrorEvent(targetEntity.getName(), null, "@id", e.getMessage()));
        jsonWalker.skipPropertyContent();
        jsonWalker.leaveProperty();
        jsonWalker.skipObjectContent();
        jsonWalker.leaveObject();
        continue;
      }

      // Create a new instance for the child object, populate its attributes and recurse down parsing its relationships
      AssessEntityInstance targetInstance = sourceInstance.getOwner()
          .addEntityInstance(sourceInstance.getIdentifier(), targetEntity.getName(), instanceId);
      parseInstanceContent(cas, jsonWalker, rulebase, targetInstance, instanceId, sessionTimeZone);
      jsonWalker.leaveObject();
      instancesFound = true;
    }
    jsonWalker.leaveArray();

    // An empty array, or one where every element was rejected, marks the parent as having no
    // children of the target entity. This differs from null, which leaves it unknown.
    if (!instancesFound) {
      sourceInstance.setNoKnownChildren(targetEntity.getName());
    }
  }

  /**
   * Parse a value based on a type.
   * 
   * @param attributeType The type of value.
   * @param input         The value.
   * @return The value.
   * @throws IllegalArgumentException If the parsed value is invalid.
   */
  private static Object parseValue(byte attributeType, Object input, TimeZone sessionTimeZone) throws IllegalArgumentException {
    // Ensure that we accept the unknown value conveyed as null
    if (input == null) {
      // Null means unknown for every type and is handled before the type switch.
      return null;
    }

    // Type codes match those used in getExampleAttributeValue. Codes 4 and 8 are both numeric.
    switch (attributeType) {
    case AttributeType.BOOLEAN:
      if (input instanceof Boolean) {
        return (Boolean) input;
      }
      // The match is case-insensitive on the string form: "TRUE" or "1" gives true, "False" or "0"
      // gives false.
      String possTrueValue = input.toString().toLowerCase();
      if (possTrueValue.equals("true") || possTrueValue.equals("1")) {
        return Boolean.TRUE;
      } else if (possTrueValue.equals("false") || possTrueValue.equals("0")) {
        return Boolean.FALSE;
      } else {
        throw new IllegalArgumentException("Value '" + input + "' is not a valid boolean");
      }
    case AttributeType.NUMBER:
    case AttributeType.CURRENCY:
      try {
        return DoublePrecisionFormatter.CANONICAL_ROUNDED.parse(input.toString());
      } catch (Exception e) {
        throw new IllegalArgumentException("Value '" + input + "' is not a valid decimal");
      }
    case AttributeType.DATE:
      try {
        // Ensure value has correct length and critically that it is not a datetime
        String date = YearMonthDayFormatter.truncateDate(input.toString());
        return YearMonthDayFormatter.ISO_FORMATTER.parse(date);
      } catch (Exception e) {
        throw new IllegalArgumentException("Value '" + input + "' is not a valid date");
      }
    case AttributeType.TIME_OF_DAY:
      try {
        // Ensure value has correct length and critically that it is not a datetime
        String time = TimeFormatter.truncateTime(input.toString());
        return TimeOfDay.parse(time);
      } catch (Exception e) {
        throw new IllegalArgumentException("Value '" + input + "' is not a valid time");
      }
    case AttributeType.DATETIME:
      try {
        // The session time zone is handed to the parser for interpreting the datetime text.
        return DateTimeFormatter.parseWithTimezone(sessionTimeZone, input.toString());
      } catch (Exception e) {
        throw new IllegalArgumentException("Value '" + input + "' is not a valid datetime");
      }
    case AttributeType.TEXT:
      // Any scalar is accepted as text through its string form, so a number 5 becomes "5".
      return input.toString();
    default:
      // Any other type code fails, and the message names the type.
      throw new IllegalArgumentException("Unsupported attribute type in session data: "
          + AttributeType.toString(attributeType));
    }
  }

  /**
   * writeExample. An example of a case in the JSON format required to process a case.
   * 
   * @param jsonWriter the writer receiving the example
   * @param rulebase   the rulebase the example is built from
   */
  @Override
  public void writeExample(JSONWriter jsonWriter, Rulebase rulebase) {
    jsonWriter.object();
    jsonWriter.key("@id").value("example-id");
    writeExampleEntityContent(jsonWriter, rulebase.getGlobalEntity());
    jsonWriter.endObject();
  }

  private static void writeExampleEntityContent(JSONWriter jsonWriter, Entity entity) {
    // Attributes
    for (Attribute attribute : entity.getAttributes()) {
      // Only attributes with a public name that are not inferred are written to the example.
      if (attribute.hasPublicName() && !attribute.getInferencingType().isInferred()) {
        jsonWriter.key(attribute.getName());
        jsonWriter.value(getExampleAttributeValue(attribute));
      }
    }

    // Relationships
    for (Relationship relationship : entity.getRelationships()) {
      if (relationship.hasPublicName() && relationship.isPrimaryDirection() && !relationship.getInferencingType().isInferred()) {
        if (relationship.isContainmentRelationship()) {
          writeExampleContainmentRelationship(jsonWriter, relationship);
        } else if (relationship.getTargetEntity().getContainingRelationship().hasPublicName()) {
          writeExampleReferenceRelationship(jsonWriter, relationship);
        }
      }
    }
  }

  /**
   * Writes a single child per containment relationship and recurses into the target entity.
   */
  private static void writeExampleContainmentRelationship(JSONWriter jsonWriter, Relationship relationship) {
    jsonWriter.key(relationship.getName()).array();
    jsonWriter.object();
    jsonWriter.key("@id").value(relationship.getName() + "-1");
    writeExampleEntityContent(jsonWriter, relationship.getTargetEntity());
    jsonWriter.endObject();
    jsonWriter.endArray();
  }

  private static void writeExampleReferenceRelationship(JSONWriter jsonWriter, Relationship relationship) {
    jsonWriter.key(relationship.getName()).array();
    jsonWriter.value(relationship.getTargetEntity().getContainingRelationship().getName() + "-1");
    jsonWriter.endArray();
  }

  private static Object getExampleAttributeValue(Attribute attribute) {
    switch (attribute.getValueType()) {
    case AttributeType.BOOLEAN:
      return Boolean.TRUE;
    case AttributeType.NUMBER:
    case AttributeType.CURRENCY:
      return 1;
    case AttributeType.DATE:
      // Today's date, so the example changes from day to day.
      return YearMonthDayFormatter.ISO_FORMATTER.format(YearMonthDay.fromLocalDate(new Date()));
    case AttributeType.TIME_OF_DAY:
      return new TimeOfDay(10, 33, 45);
    case AttributeType.DATETIME:
      String pattern = "yyyy-MM-dd'T'HH:mm:ss";
      // Uses the JVM default zone rather than the rulebase zone. The pattern carries no offset.
      return DateTimeFormatter.format(pattern, TimeZone.getDefault(), Locale.US, new Date());
    default:
      // Text and any other type code.
      return "text value";
    }
  }
}
