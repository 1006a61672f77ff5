/*
 * Parses one entity instance from a JSON payload into a read-only snapshot, checked against the
 * engine's entity definition, and converts single attribute values between JSON and engine form.
 * load builds the instance: it checks its identity and parent, then fills the attribute and
 * relationship maps and the attachment and signature fields. Every attribute value passes through
 * attrValFromJSON using the rulebase time zone, and attrValToJSON is its reverse for output. Once
 * load returns, the getters only read the populated state.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDataException;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDateTimeNotExistError;
import com.oracle.determinations.interview.web.v2_0.exceptions.MissingJSONDataException;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.datetime.TimeFormatter;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateNotInTimeZoneException;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public final class JSONInstanceData {
    /**
     * Sentinel returned by attrValToJSON for uncertain values; attrValFromJSON recognises the same
     * "dataType" marker and maps it back to Uncertain.INSTANCE.
     */
    public static final JSONObject JSON_UNCERTAIN = new JSONObject().put("dataType", "<uncertain>");

    private InterviewInstanceIdentifier id;
    private InterviewInstanceIdentifier parentId;
    /**
     * Attribute id to converted value; a key may map to null when the JSON value was null, so key
     * presence and a non-null value are different things.
     */
    private HashMap<String, Object> attrs = new HashMap<>();
    /**
     * Relationship id to target instance names, in JSON order with no duplicates.
     */
    private HashMap<String, List<String>> rels = new HashMap<>();

    private List<InterviewAttachment> newAttachments = new ArrayList<>();
    private List<Integer> removedAttachments = new ArrayList<>();
    private InterviewAttachment newSignature = null;
    /**
     * Holds the operation string exactly as sent, so "SET" and "set" are both stored unchanged;
     * callers must compare ignoring case, as load does.
     */
    private String signatureOperation = null;

    /**
     * Instances are created only through load, which fills every field.
     */
    private JSONInstanceData() {}

    public InterviewInstanceIdentifier getId() {
        return id;
    }

    public boolean isGlobal() {
        return id.isGlobal();
    }

    public InterviewInstanceIdentifier getParentId() {
        return parentId;
    }

    public Collection<String> getAttributes() {
        return attrs.keySet();
    }

    /**
     * Use this rather than a null check on getAttributeValue, because a present attribute can hold
     * null.
     */
    public boolean hasAttributeValue(String attributeId) {
        return attrs.containsKey(attributeId);
    }

    /**
     * Throws when the key is absent; a present key whose JSON value was null returns null instead.
     */
    public Object getAttributeValue(String attributeId) {
        if (!attrs.containsKey(attributeId)) {
            throw new MissingJSONDataException("No data for attribute \"" + attributeId + "\" does not exist in entity instance \"" + id.toString() + "\".");
        }
        return attrs.get(attributeId);
    }

    public Collection<String> getRelationships() {
        return rels.keySet();
    }

    public boolean hasRelationshipTargets(String relationshipId) {
        return rels.containsKey(relationshipId);
    }

    public List<String> getRelationshipTargets(String relationshipId) {
        if (!rels.containsKey(relationshipId)) {
            throw new MissingJSONDataException("No data for relationship \"" + relationshipId + "\" exist in entity instance \"" + id.toString() + "\".");
        }
        return rels.get(relationshipId);
    }

    /**
     * Accepts exactly one target: both an empty target list and a list of two or more are rejected
     * as not to-one.
     */
    public String getRelationshipSingleTarget(String relationshipId) {
        Collection<String> targets = getRelationshipTargets(relationshipId);
        if (targets.size() != 1) {
            throw new JSONDataException("Relationship \"" + relationshipId + "\" is not a to-one relationship.");
        }
        return targets.iterator().next();
    }

    public List<InterviewAttachment> getNewAttachments() {
        return Collections.unmodifiableList(newAttachments);
    }

    public List<Integer> getRemovedAttachments() {
        return Collections.unmodifiableList(removedAttachments);
    }

    public InterviewAttachment getNewSignature() {
        return newSignature;
    }

    public String getSignatureOperation() {
        return signatureOperation;
    }

    /**
     * Throws JSONDataException for any structural or validation failure; the outer catch wraps
     * other exceptions so callers see one failure type, apart from subclasses that are already
     * JSONDataException.
     */
    public static JSONInstanceData load(JSONObject json, Entity entity) {
        JSONInstanceData instData = new JSONInstanceData();

        try {
            instData.id = new InterviewInstanceIdentifier(json.getString("entityId"), json.getString("instanceName"));
            // The instance must belong to the entity passed in, e.g. entityId "person" against an
            // entity named "household" fails here.
            if (!instData.id.getEntityId().equals(entity.getName())) {
                throw new JSONDataException("Entity mismatch for instance \"" + instData.id.getInstanceName()
                                              + "\". Expected entity \"" + entity.getName()
                                              + "\" but was \"" + instData.id.getEntityId() + "\".");
            }
            // A parent is read only for non-global instances that supply one; a parentId on a
            // global instance is ignored and parentId stays null.
            if (!instData.id.isGlobal() && json.has("parentId")) {
                JSONObject jParentId = json.getJSONObject("parentId");
                instData.parentId = new InterviewInstanceIdentifier(jParentId.getString("entityId"),
                                                                    jParentId.getString("instanceName"));
                if (!instData.parentId.getEntityId().equals(entity.getParentEntity().getName())) {
                    throw new JSONDataException("Parent entity mismatch for instance \"" + instData.id.toString()
                                                  + "\". Expected entity \"" + entity.getParentEntity().getName()
                                                  + "\" but was \"" + instData.parentId.getEntityId() + "\".");
                }
            } else {
                instData.parentId = null;
            }

            // Unlike the attachment and signature sections below, "attributes" and "relationships"
            // are read without a has() check, so both keys are required.
            JSONArray jAttributes = json.getJSONArray("attributes");
            for (int attrIndex = 0; attrIndex < jAttributes.length(); attrIndex++) {
                JSONObject jAttr = jAttributes.getJSONObject(attrIndex);

                String attrId = jAttr.getString("attributeId");
                Attribute attr = entity.getAttribute(attrId);
                if (attr == null) {
                    throw new JSONDataException("Invalid attribute \"" + attrId + "\" in instance \""
                                                  + instData.id.toString() + "\". Attribute does not exist.");
                }
                // Rejects a second entry for the same attribute id instead of letting the later
                // value overwrite the earlier one.
                if (instData.attrs.containsKey(attrId)) {
                    throw new JSONDataException("Attribute \"" + attrId + "\" is defined multiple times in instance \""
                                                  + instData.id.toString() + "\".");
                }
                try {
                    // Conversion uses the attribute's declared value type, so the same JSON value
                    // can be accepted or rejected depending on the attribute.
                    Object val = JSONInstanceData.attrValFromJSON(jAttr.get("value"), attr.getValueType(), entity.getRulebase().getTimeZone());
                    instData.attrs.put(attrId, val);
                } catch (DateNotInTimeZoneException ex) {
                    // This exception type gets its own error carrying the raw value, attribute,
                    // instance and time zone; any other conversion failure is wrapped with the
                    // attribute and instance in the message.
                    throw new JSONDateTimeNotExistError(jAttr.getString("value"), attrId, instData.getId(), entity.getRulebase().getTimeZone());
                } catch (Exception ex) {
                    throw new JSONDataException("Error parsing attribute \"" + attrId + "\" in instance \"" + instData.id.toString() + ": " + ex.getMessage());
                }
            }

            JSONArray jRels = json.getJSONArray("relationships");
            for (int relIndex = 0; relIndex < jRels.length(); relIndex++) {
                JSONObject jRel = jRels.getJSONObject(relIndex);

                String relId = jRel.getString("relationshipId");
                Relationship rel = entity.getRelationship(relId);
                if (rel == null) {
                    throw new JSONDataException("Invalid relationship \"" + relId + "\" in instance \""
                                                  + instData.id.toString() + "\". Relationship does not exist.");
                }
                if (instData.rels.containsKey(relId)) {
                    throw new JSONDataException("Relationship \"" + relId + "\" is defined multiple times in instance \""
                                                  + instData.id.toString() + "\".");
                }
                try {
                    JSONArray targetArray = jRel.getJSONArray("targets");
                    List<String> targets = new ArrayList<>(targetArray.length());
                    // The set gives constant-time duplicate detection, while the list keeps the
                    // original target order; for ["a","b","a"] the third entry throws.
                    HashSet<String> alreadySeen = new HashSet<>(targetArray.length());
                    for (int targetIndex = 0; targetIndex < targetArray.length(); targetIndex++) {
                        final String targetId = targetArray.getString(targetIndex);
                        if (alreadySeen.contains(targetId)) {
                            throw new JSONDataException("Error parsing relationship \"" + relId + "\" in instance \"" + instData.id.toString()
                                    + ". Target instance defined multiple times: "+ targetId);
                        }
                        targets.add(targetId);
                        alreadySeen.add(targetId);
                    }
                    instData.rels.put(relId, targets);
                } catch (Exception ex) {
                    // The duplicate-target error is rethrown unchanged so its message is not
                    // wrapped a second time; other failures, such as a missing "targets" array,
                    // are wrapped.
                    if (ex instanceof JSONDataException) {
                        throw (JSONDataException)ex;
                    } else {
                        throw new JSONDataException("Error parsing relationship \"" + relId + "\" in instance \"" + instData.id.toString() + ": " + ex.getMessage());
                    }
                }
            }

            if (json.has("newAttachments")) {
                JSONArray newAttachments = json.getJSONArray("newAttachments");
                for (int attachIndex = 0; attachIndex < newAttachments.length(); attachIndex++) {
                    JSONObject jsonAttach = newAttachments.getJSONObject(attachIndex);
                    // Attachment bytes arrive Base64-encoded and each new attachment is tagged
                    // with this instance's id.
                    byte[]data = Base64.decode(jsonAttach.getString("data"));
                    instData.newAttachments.add(new InterviewAttachment(jsonAttach.getString("fileName"), data, instData.getId()));
                }
            }
            if (json.has("removedAttachments")) {
                JSONArray removedAttachments = json.getJSONArray("removedAttachments");
                for (int removedIndex = 0; removedIndex < removedAttachments.length(); removedIndex++) {
                    // Removed attachments are given only as integers; they are stored as received,
                    // with no range or duplicate check here.
                    instData.removedAttachments.add(removedAttachments.getInt(removedIndex));
                }
            }
            if (json.has("signature")) {
                JSONObject jsonSig = json.getJSONObject("signature");
                String op = jsonSig.getString("signatureOperation");
                instData.signatureOperation = op;
                // The operation is matched case-insensitively against three values: only "set"
                // carries file data, "remove" and "keep" are accepted with no data, and anything
                // else is rejected.
                if (op.equalsIgnoreCase("set")) {
                    byte[] data = Base64.decode(jsonSig.getString("data"));
                    instData.newSignature = new InterviewAttachment(jsonSig.getString("fileName"), data, instData.getId());
                } else if (!op.equalsIgnoreCase("remove") && !op.equalsIgnoreCase("keep")) {
                    throw new JSONDataException("Invalid signature operation: " + op);
                }
            }

        } catch (Exception ex) {
            if (ex instanceof JSONDataException) {
                throw (JSONDataException)ex;
            } else {
                throw new JSONDataException("Invalid JSON instance specified: " + ex.getMessage());
            }
        }

        return instData;
    }

    // Value type codes: 1 boolean, 4/8 numeric (mask 0xc), 16 date, 64 date-time, -128 time of day.
    public static Object attrValFromJSON(final Object jsonVal, final byte type, final TimeZone tz) {
        // Structured forms are tested before the type-specific branches, so a temporal value, an
        // uncertain marker or JSON null is accepted for every attribute type.
        if (jsonVal instanceof JSONObject && ((JSONObject)jsonVal).has("changePoints")) {
            final JSONObject jsonTv = (JSONObject)jsonVal;

            // Each part is converted recursively: the base value and change-point values use the
            // attribute's type, while change-point dates are always parsed as DATE.
            final Object baseVal = attrValFromJSON(jsonTv.get("baseValue"), type, tz);
            final ArrayList<ChangePoint> cps = new ArrayList<>();

            JSONArray jsonCPs = jsonTv.getJSONArray("changePoints");
            for (int i = 0; i < jsonCPs.length(); ++i) {
                JSONObject jcp = jsonCPs.getJSONObject(i);
                cps.add(new ChangePoint((YearMonthDay)attrValFromJSON(jcp.get("date"), AttributeType.DATE, tz),
                                        attrValFromJSON(jcp.get("value"), type, tz)));
            }

            return new TemporalValue(baseVal, cps);
        } else if (jsonVal instanceof JSONObject && ((JSONObject) jsonVal).has("dataType")
                && ((JSONObject) jsonVal).getString("dataType").equals("<uncertain>")) {
            return Uncertain.INSTANCE;
        } else if (jsonVal == JSONObject.NULL) {
            // JSON null maps to a null value, which load still stores under the attribute id.
            return null;
        } else if ((type & 0xc) > 0) {
            if (jsonVal instanceof Number) {
                // Any JSON number is widened to double, e.g. 3 becomes 3.0.
                return ((Number)jsonVal).doubleValue();
            } else {
                throw new IllegalArgumentException("expected JSON number value.");
            }
        } else if (type == AttributeType.BOOLEAN) {
            if (jsonVal instanceof Boolean) {
                return ((Boolean)jsonVal).booleanValue();
            } else {
                throw new IllegalArgumentException("expected JSON boolean value.");
            }
        } else if (type == AttributeType.TIME_OF_DAY) {
            if (jsonVal instanceof String) {
                final String timeStr = (String)jsonVal;
                return TimeFormatter.DEFAULT_FORMATTER.parse(timeStr);
            } else {
                throw new IllegalArgumentException("expected JSON string value.");
            }
        } else if (!(jsonVal instanceof String)) {
            throw new IllegalArgumentException("expected JSON string value.");
        } else {
            final String strVal = (String)jsonVal;

            switch (type) {
                case AttributeType.DATE:
                    return YearMonthDay.fromString(strVal);
                case AttributeType.DATETIME:
                    // Date-times are parsed in the rulebase time zone passed in by the caller.
                    return DateTimeFormatter.parseISO(tz, strVal);
                default:
                    return strVal;
            }
        }
    }

    /**
     * Reverse of attrValFromJSON: temporal values, null and uncertain are handled before the type
     * switch, so the output round-trips through attrValFromJSON.
     */
    public static Object attrValToJSON(final Object attrVal, final byte type, final TimeZone tz) {
        if (attrVal instanceof TemporalValue) {
            final TemporalValue tv = (TemporalValue)attrVal;
            // The base value is taken from index 0 and change points from index 1 onward, e.g. a
            // value with size 3 yields a base value and two change points.
            final JSONObject jsonTemporal = new JSONObject()
                                .put("baseValue", attrValToJSON(tv.getValue(0), type, tz))
                                .put("changePoints", new JSONArray());

            for (int i = 1; i < tv.size(); ++i) {
                jsonTemporal.append("changePoints", new JSONObject()
                                .put("date", attrValToJSON(tv.getDate(i), AttributeType.DATE, tz))
                                .put("value", attrValToJSON(tv.getValue(i), type, tz)));

            }
            return jsonTemporal;
        } else if (attrVal == null) {
            return JSONObject.NULL;
        } else if (attrVal == Uncertain.INSTANCE) {
            return JSON_UNCERTAIN;
        } else {
            // Only NUMBER and CURRENCY are cast to Double here. Any code not listed falls to the String
            // cast.
            switch (type) {
                case AttributeType.NUMBER:
                case AttributeType.CURRENCY:
                    // This should be OK as it should only be called with Double values.
                    return ((Double)attrVal).doubleValue();
                case AttributeType.DATE:
                    return ((YearMonthDay)attrVal).toString();
                case AttributeType.DATETIME:
                    // Formatting uses the same time zone parameter as parsing, so a round trip
                    // with the same zone gives back the same instant.
                    return DateTimeFormatter.formatISO(tz, (Date)attrVal);
                case AttributeType.TIME_OF_DAY:
                    return TimeFormatter.DEFAULT_FORMATTER.format((TimeOfDay)attrVal);
                case AttributeType.BOOLEAN:
                    return (Boolean)attrVal;
                default: 
                    return (String)attrVal;
            }
        }
    }
}
