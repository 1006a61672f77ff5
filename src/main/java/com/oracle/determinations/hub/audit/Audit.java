/*
 * Collects the pieces of one audit record and writes it through the auditing service that
 * ServiceLocator supplies. The record holds success and failure messages, an object type and
 * operation, the acting identity, a JSON object of named details, and old and new values recorded
 * under names. A caller builds it up, marks it with setSuccess or setFail, and then calls commit.
 * Commit compares each recorded old/new pair, adds the changed ones to the details (masked as
 * "update" when confidential), builds an AuditEntry and writes it. The static helpers query the
 * same service and mostly fall back to -1, null or an empty list on error.
 */
package com.oracle.determinations.hub.audit;

import com.oracle.determinations.hub.exception.HubCSRFFailedException;
import com.oracle.determinations.hub.exception.HubNotLoggedInException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthTraits;
import com.oracle.determinations.hub.model.AuthenticationArgs;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.IAudit;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances are mutable and use no synchronization. Because commit sets committed after a
 * successful write, one instance produces at most one stored entry.
 */
public class Audit implements IAudit
{
    /**
     * Fallback logger used when the constructor receives a null logger.
     */
    private static Logger DEFAULT_LOGGER = LogManager.getLogger(Audit.class);

    /**
     * Never null after construction, because the constructor substitutes DEFAULT_LOGGER.
     */
    private final Logger logger;

    /**
     * Type codes that detectObjectType produces and that valuesNotSame, hasChanged and addChange
     * switch on. NULL_TYPE means every value inspected was null.
     */
    private static final int NULL_TYPE = -1;
    private static final int OBJECT_TYPE = 0;
    private static final int STRING_TYPE = 1;
    private static final int INT_TYPE = 2;
    private static final int BOOLEAN_TYPE = 3;
    private static final int COLLECTION_TYPE = 4;
    private static final int MAP = 5;
    private static final int JSONARRAY = 6;
    private static final int JSONOBJECT = 7;

    /**
     * Set only by setSuccess and setFail. Commit writes nothing while it is false, and isSuccess
     * and isFailure both return false until it is set.
     */
    private boolean detailSet = false;

    private String positiveMessage;
    private String negativeMessage;
    /**
     * Starts true and only setFail clears it. setSuccess never sets it back, so once setFail has
     * run the record stays a failure.
     */
    private boolean result = true;

    /**
     * Stays -1 for GSE users and when a name lookup fails or is skipped.
     */
    private int authenticationID = -1;
    private String authenticationName = null;
    private boolean isGSEUser = false;

    /**
     * Becomes true only after writeAudit returns without throwing, so a failed write can be
     * retried by calling commit again.
     */
    private boolean committed = false;
    /**
     * Null until the service has answered once; isAuditingEnabled caches only a successful answer.
     */
    private Boolean enabled;

    /**
     * Holds -1 until writeAudit returns the stored entry's id.
     */
    private int auditID = -1;
    /**
     * Stamped by setSuccess or setFail, so it is set whenever commit gets past its guard.
     */
    private Date date;

    private AuditObjectType objectType;
    private AuditOperation operation;
    /**
     * Defaults to 0 when no setter runs, whereas the Integer setters store -1 for null.
     */
    private int objectID;
    /**
     * Created lazily by initializeExtension. While it is null, getDetails returns null and the
     * entry carries no detail text.
     */
    private JSONObject extension;
    private String reason;

    /**
     * These maps are keyed by the raw names callers pass in. Names are normalized only when
     * addChanges copies changed values into extension during commit.
     */
    private HashMap<String, Object> oldValueByName = new HashMap<String, Object>();
    private HashMap<String, Object> newValueByName = new HashMap<String, Object>();
    /**
     * Read by addChanges; a name with no entry here counts as not confidential.
     */
    private HashMap<String, Boolean> confidentialByName = new HashMap<String, Boolean>();

    /**
     * A null type or operation is replaced by NONE, so commit can call getText on both without a
     * null check. Either message may be null.
     */
    public Audit(String positiveMessage, String negativeMessage, AuditObjectType objectType,
            AuditOperation operation, Logger logger)
    {
        this.positiveMessage = positiveMessage;
        this.negativeMessage = negativeMessage;
        this.objectType = (objectType == null) ? AuditObjectType.NONE : objectType;
        this.operation = (operation == null) ? AuditOperation.NONE : operation;
        this.logger = (logger == null) ? DEFAULT_LOGGER : logger;
    }

    public Audit(String positiveMessage, String negativeMessage, AuditObjectType objectType,
            AuditOperation operation)
    {
        this(positiveMessage, negativeMessage, objectType, operation, null);
    }

    /**
     * Both messages must be non-null or nothing changes. Empty strings are accepted, since only
     * null is tested.
     */
    public void overrideMessages(String positiveMessage, String negativeMessage)
    {
        if (positiveMessage != null && negativeMessage != null)
        {
            this.positiveMessage = positiveMessage;
            this.negativeMessage = negativeMessage;
        }
    }

    public void overrideMessages(String positiveMessage, String negativeMessage,
            AuditObjectType objectType, AuditOperation operation)
    {
        // All or nothing: unless both messages are non-null and the type and operation are
        // non-null and not NONE, nothing is changed. hasContent only checks a non-String object
        // for null.
        if (positiveMessage != null && negativeMessage != null && hasContent(objectType)
                && objectType != AuditObjectType.NONE && hasContent(operation)
                && operation != AuditOperation.NONE)
        {
            this.positiveMessage = positiveMessage;
            this.negativeMessage = negativeMessage;
            this.objectType = objectType;
            this.operation = operation;
        }
    }

    public void overrideMessages(String positiveMessage, String negativeMessage,
            AuditObjectType objectType)
    {
        // Same all-or-nothing rule as the four-argument form, leaving the operation as it was.
        if (positiveMessage != null && negativeMessage != null && hasContent(objectType)
                && objectType != AuditObjectType.NONE)
        {
            this.positiveMessage = positiveMessage;
            this.negativeMessage = negativeMessage;
            this.objectType = objectType;
        }
    }

    public void overrideNegativeMessage(String negativeMessage)
    {
        // Only null is refused; an empty string replaces the message.
        if (negativeMessage != null)
        {
            this.negativeMessage = negativeMessage;
        }
    }

    public String getDetails()
    {
        // Returns the serialized details, or null when no detail has been added.
        if (extension != null)
        {
            return extension.toString();
        }
        return null;
    }

    private void initializeExtension()
    {
        if (extension == null)
        {
            extension = new JSONObject();
        }
    }

    /*
     * If used, must include all details before adding incremental detail
     */
    public void overrideDetails(JSONObject jsonObjectDetail)
    {
        // Replaces extension with the result of normalizing the given object, so details added
        // before this call are no longer in extension. Later addDetail calls put into the new
        // object.
        if (jsonObjectDetail != null)
        {
            this.extension = AuditDetailUtil.normalizeNamesDeep(jsonObjectDetail);
        }
    }

    /*
     * If used, must include all details before adding incremental detail
     */
    public void overrideDetails(Map<String, ?> map)
    {
        if (map != null)
        {
            // Builds a JSON object from the map, skipping null or empty-string keys and null or
            // empty-string values. For example, {"a":"", "b":1, "":2} keeps only b before
            // normalization.
            JSONObject jsonObjectDetail = new JSONObject();
            for (String key : map.keySet())
            {
                Object value = map.get(key);
                if (hasContent(key) && hasContent(value))
                {
                    jsonObjectDetail.put(key, value);
                }
            }
            this.overrideDetails(jsonObjectDetail);
        }
    }

    public void addDetail(String name, String value)
    {
        // An empty string value is skipped; addChange uses addDetailAllowEmpty when it needs to
        // write "".
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Object value)
    {
        // Catch-all overload, also reached when a caller casts to Object. Only a null value is
        // skipped.
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Date value)
    {
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, String[] value)
    {
        // Only a null array is skipped. An empty array is stored as an empty JSONArray, and null
        // elements are copied as they are.
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            JSONArray array = new JSONArray();
            for (String v : value)
            {
                array.put(v);
            }
            putDetail(name, array);
        }
    }

    public void addDetail(String name, JSONObject value)
    {
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Collection<?> collection)
    {
        // Only a null collection is skipped, so an empty collection is still written, unlike the
        // JSONArray and Map overloads.
        if (hasContent(name) && hasContent(collection))
        {
            initializeExtension();
            putDetail(name, collection);
        }
    }

    public void addDetail(String name, double value)
    {
        // Primitive values have no emptiness test, so zero is written.
        if (hasContent(name))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Double value)
    {
        // The null check runs before the unboxing cast, so the cast cannot throw.
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, (double) value);
        }
    }

    public void addDetail(String name, int value)
    {
        if (hasContent(name))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Integer value)
    {
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, (int) value);
        }
    }

    public void addDetail(String name, long value)
    {
        if (hasContent(name))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Long value)
    {
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, (long) value);
        }
    }

    public void addDetail(String name, boolean value)
    {
        if (hasContent(name))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    public void addDetail(String name, Boolean value)
    {
        if (hasContent(name) && hasContent(value))
        {
            initializeExtension();
            putDetail(name, (boolean) value);
        }
    }

    public void addDetail(String name, JSONArray array)
    {
        // An empty array is skipped as well as a null one.
        if (hasContent(name) && hasContent(array) && (array.length() > 0))
        {
            initializeExtension();
            putDetail(name, array);
        }
    }

    public void addDetail(String name, Map<?, ?> map, boolean normalizeDescendants)
    {
        // An empty map is skipped. normalizeDescendants is passed on to AuditDetailUtil to decide
        // whether nested names are normalized too.
        if (hasContent(name) && hasContent(map) && !(map.isEmpty()))
        {
            initializeExtension();
            putDetail(name, map, normalizeDescendants);
        }
    }

    /**
     * Normalizes both the key and the value (including descendants). A later put under a name that
     * normalizes to the same key overwrites the earlier value.
     */
    private void putDetail(String name, Object value)
    {
        boolean normalizeDescedants = true;
        value = AuditDetailUtil.normalizeNamesDeep(value, normalizeDescedants);
        extension.put(AuditDetailUtil.normalizeName(name), value);
    }

    private void putDetail(String name, Object value, boolean normalizeDescedants)
    {
        value = AuditDetailUtil.normalizeNamesDeep(value, normalizeDescedants);
        extension.put(AuditDetailUtil.normalizeName(name), value);
    }

    /**
     * Only stores the pair. Whether it differs is decided at commit, through hasChanged.
     */
    public void recordChange(String name, String oldValue, String newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    /**
     * Dates are stored as ISO GMT strings, so commit compares their formatted text. A null side
     * goes through the private Object overload, which stores the null under the name.
     */
    public void recordChange(String name, Date oldValue, Date newValue)
    {
        if (oldValue != null)
        {
            recordOldValue(name, DateTimeFormatter.formatISOGMT(oldValue));
        }
        else
        {
            recordOldValue(name, oldValue);
        }
        if (newValue != null)
        {
            recordNewValue(name, DateTimeFormatter.formatISOGMT(newValue));
        }
        else
        {
            recordNewValue(name, newValue);
        }
    }

    public void recordChange(String name, int oldValue, int newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    /**
     * The Integer overloads ignore null. For recordChange("x", null, 5) no old value is stored,
     * and addChanges, which walks only old-value names, reports nothing for "x" unless an old
     * value was recorded earlier.
     */
    public void recordChange(String name, Integer oldValue, Integer newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    public void recordChange(String name, Integer oldValue, int newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    public void recordChange(String name, int oldValue, Integer newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    /**
     * The booleans box to Boolean and go to the Boolean overloads, which store any value.
     */
    public void recordChange(String name, boolean oldValue, boolean newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    /**
     * Stores the normalized form of each DataServiceType, so the comparison at commit works on
     * that form.
     */
    public void recordChange(String name, DataServiceType oldValue, DataServiceType newValue)
    {
        recordOldValue(name, AuditDetailUtil.normalizeNamesDeep(oldValue, true));
        recordNewValue(name, AuditDetailUtil.normalizeNamesDeep(newValue, true));
    }

    public void recordChange(String name, Collection<?> oldValue, Collection<?> newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    /**
     * Both sides go to the Map overloads, so a null map leaves that side unrecorded.
     */
    public void recordChange(String name, Map<?, ?> oldValue, Map<?, ?> newValue)
    {
        recordOldValue(name, oldValue);
        recordNewValue(name, newValue);
    }

    /**
     * Does nothing unless both maps are non-null. Values have static type Object, so they take the
     * private Object overloads and nulls are stored. A key present only in newValues never
     * produces a detail, because addChanges walks old-value names.
     */
    public void recordChanges(Map<String, ?> oldValues, Map<String, ?> newValues)
    {
        if (oldValues != null && newValues != null)
        {
            for (String key : oldValues.keySet())
            {
                Object value = oldValues.get(key);
                recordOldValue(key, value);
            }
            for (String key : newValues.keySet())
            {
                Object value = newValues.get(key);
                recordNewValue(key, value);
            }
        }
    }

    /**
     * Stores the value even when it is null, unlike the Integer and Map overloads.
     */
    public void recordOldValue(String name, String oldValue)
    {
        this.oldValueByName.put(name, oldValue);
    }

    public void recordNewValue(String name, String newValue)
    {
        this.newValueByName.put(name, newValue);
    }

    public void recordOldValue(String name, int oldValue)
    {
        this.oldValueByName.put(name, oldValue);
    }

    public void recordNewValue(String name, int newValue)
    {
        this.newValueByName.put(name, newValue);
    }

    /**
     * A null value is ignored, so any earlier value under the name stays.
     */
    public void recordOldValue(String name, Integer oldValue)
    {
        if (oldValue != null)
        {
            this.oldValueByName.put(name, oldValue);
        }
    }

    public void recordNewValue(String name, Integer newValue)
    {
        if (newValue != null)
        {
            this.newValueByName.put(name, newValue);
        }
    }

    public void recordOldValue(String name, Map<?, ?> oldValue)
    {
        if (oldValue != null)
        {
            this.oldValueByName.put(name, oldValue);
        }
    }

    public void recordNewValue(String name, Map<?, ?> newValue)
    {
        if (newValue != null)
        {
            this.newValueByName.put(name, newValue);
        }
    }

    /**
     * Private catch-all overloads, used by recordChanges and by the Date and DataServiceType
     * paths. They store nulls as well.
     */
    private void recordOldValue(String name, Object oldValue)
    {
        this.oldValueByName.put(name, oldValue);
    }

    private void recordNewValue(String name, Object newValue)
    {
        this.newValueByName.put(name, newValue);
    }

    public void recordOldValue(String name, Boolean oldValue)
    {
        this.oldValueByName.put(name, oldValue);
    }

    public void recordNewValue(String name, Boolean newValue)
    {
        this.newValueByName.put(name, newValue);
    }

    public void recordOldValue(String name, Collection<?> oldValue)
    {
        this.oldValueByName.put(name, oldValue);
    }

    public void recordNewValue(String name, Collection<?> newValue)
    {
        this.newValueByName.put(name, newValue);
    }

    /**
     * Read at commit: a changed confidential value is written as the word "update" instead of its
     * value.
     */
    public void setConfidential(String name, boolean value)
    {
        this.confidentialByName.put(name, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Both sides must have been recorded under the name. Otherwise the result is false, even when
     * one side holds a value.
     */
    public boolean hasRecordedDetailChanged(String name)
    {
        if (this.oldValueByName.containsKey(name) && this.newValueByName.containsKey(name))
        {
            Object oldValue = this.oldValueByName.get(name);
            Object newValue = this.newValueByName.get(name);

            return hasChanged(oldValue, newValue);
        }
        return false;
    }

    /**
     * Drops both recorded sides so commit reports nothing for the name. Any confidential flag
     * stays.
     */
    public void removeRecordedValues(String name)
    {
        if (oldValueByName.containsKey(name))
        {
            oldValueByName.remove(name);
        }
        if (newValueByName.containsKey(name))
        {
            newValueByName.remove(name);
        }
    }

    /**
     * Called once per old-value name during commit. It writes the new value, or "" or "update",
     * into extension only when hasRecordedDetailChanged is true.
     */
    private void addChange(String name, boolean confidential)
    {
        if (hasRecordedDetailChanged(name))
        {
            Object oldValue = oldValueByName.get(name);
            Object newValue = this.newValueByName.get(name);
            // The type comes from the first non-null of (old, new). hasChanged returns false for
            // two non-null values of different types, so every value reaching the casts below fits
            // the detected type.
            int type = detectObjectType(new Object[]
            { oldValue, newValue });

            // NULL_TYPE has no case because two nulls never count as changed.
            switch (type)
            {
                case OBJECT_TYPE:
                    Object value = newValue;
                    if (!confidential)
                    {
                        if (value == null)
                        {
                            // A null new value is written as an empty string, since addDetail
                            // would skip both null and "".
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            addDetail(name, value);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
                case STRING_TYPE:
                    String stringValue = (String) newValue;
                    if (!confidential)
                    {
                        // A change to null or "" is written as "", e.g. "abc" to "" yields the
                        // detail "".
                        this.addDetailAllowEmpty(name, stringValue == null ? "" : stringValue);
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
                case INT_TYPE:
                    Integer integerValue = (Integer) newValue;
                    if (!confidential)
                    {
                        if (integerValue == null)
                        {
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            addDetail(name, integerValue);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
                case BOOLEAN_TYPE:
                    Boolean booleanValue = (Boolean) newValue;
                    if (!confidential)
                    {
                        if (booleanValue == null)
                        {
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            addDetail(name, booleanValue);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
                case COLLECTION_TYPE:
                    Collection<?> collectionValue = (Collection<?>) newValue;
                    if (!confidential)
                    {
                        if (collectionValue == null)
                        {
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            addDetail(name, collectionValue);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
                case MAP:
                    Map<?, ?> mapValue = (Map<?, ?>) newValue;
                    if (!confidential)
                    {
                        if (mapValue == null)
                        {
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            // There is no two-argument Map overload, so this goes through
                            // addDetail(String, Object), which normalizes descendants and writes
                            // empty maps.
                            addDetail(name, mapValue);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
                case JSONARRAY:
                    JSONArray jsonarrayValue = (JSONArray) newValue;
                    if (!confidential)
                    {
                        if (jsonarrayValue == null)
                        {
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            // The cast selects the Object overload instead of the JSONArray one,
                            // so a change to an empty array is still written.
                            addDetail(name, (Object) jsonarrayValue);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }

                    break;
                case JSONOBJECT:
                    JSONObject jsonobjectValue = (JSONObject) newValue;
                    if (!confidential)
                    {
                        if (jsonobjectValue == null)
                        {
                            this.addDetailAllowEmpty(name, "");
                        }
                        else
                        {
                            addDetail(name, jsonobjectValue);
                        }
                    }
                    else
                    {
                        addDetail(name, "update");
                    }
                    break;
            }
        }
    }

    /**
     * Reports whether two values differ. When both are non-null they are compared according to
     * type; otherwise the result is true only when exactly one of them is null.
     */
    private static boolean valuesNotSame(Object o, Object n, int type)
    {
        if (o != null && n != null)
        {
            switch (type)
            {
                case OBJECT_TYPE:
                {
                    return !(o.equals(n));
                }
                case STRING_TYPE:
                {
                    return !(((String) o).equals(((String) n)));
                }
                case INT_TYPE:
                {
                    return ((Integer) o).intValue() != ((Integer) n).intValue();
                }
                case BOOLEAN_TYPE:
                {
                    return ((Boolean) o).booleanValue() != ((Boolean) n).booleanValue();
                }
                // Compares collections as multisets, ignoring order, by matching each new element
                // against a not-yet-used old element with hasChanged. Old [a,b,b] against new
                // [b,a,b] is unchanged. Old [a,a,b] against new [a,b,b] is changed: a and b match,
                // then the second b finds only a left.
                case COLLECTION_TYPE:
                {
                    Collection<?> oldValue = (Collection<?>) o;
                    Collection<?> newValue = (Collection<?>) n;

                    if (oldValue.size() != newValue.size())
                    {
                        return true;
                    }
                    else
                    {
                        boolean found = false;
                        List<Object> list = new ArrayList<Object>(oldValue);
                        for (Object newO : newValue)
                        {
                            found = false;
                            for (Object oldO : list)
                            {
                                // Element equality follows hasChanged, so nested values such as
                                // null and "" match each other.
                                if (!hasChanged(oldO, newO))
                                {
                                    found = true;
                                    // Removing inside the for-each works only because the break
                                    // follows at once; a further iteration would throw
                                    // ConcurrentModificationException.
                                    list.remove(oldO);
                                    break;
                                }
                            }
                            if (!found)
                            {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                case MAP:
                {
                    Map<?, ?> oldValue = (Map<?, ?>) o;
                    Map<?, ?> newValue = (Map<?, ?>) n;

                    if (oldValue.size() != newValue.size())
                    {
                        return true;
                    }
                    else
                    {
                        // Because the sizes are equal and every new key is in the old map, the key
                        // sets are equal, and only the values are left to compare.
                        for (Object key : newValue.keySet())
                        {

                            if (!oldValue.containsKey(key))
                            {
                                return true;
                            }
                            else
                            {
                                Object newO = newValue.get(key);
                                Object oldO = oldValue.get(key);
                                if (hasChanged(oldO, newO))
                                {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                }
                case JSONARRAY:
                {
                    JSONArray oldValue = (JSONArray) o;
                    JSONArray newValue = (JSONArray) n;

                    if (oldValue.length() != newValue.length())
                    {
                        return true;
                    }
                    else
                    {
                        boolean found = false;
                        List<Object> list = new ArrayList<Object>();
                        // Copies the old array into a list so matched elements can be removed,
                        // using the same multiset match as for collections.
                        for (Object oldO : oldValue)
                        {
                            list.add(oldO);
                        }
                        for (Object newO : newValue)
                        {
                            found = false;
                            for (Object oldO : list)
                            {
                                if (!hasChanged(oldO, newO))
                                {
                                    found = true;
                                    list.remove(oldO);
                                    break;
                                }
                            }
                            if (!found)
                            {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                case JSONOBJECT:
                {
                    JSONObject oldValue = (JSONObject) o;
                    JSONObject newValue = (JSONObject) n;

                    if (oldValue.length() != newValue.length())
                    {
                        return true;
                    }
                    else
                    {
                        // Keyed comparison as for maps, with each nested value compared through
                        // hasChanged.
                        for (String key : newValue.keySet())
                        {

                            if (!oldValue.has(key))
                            {
                                return true;
                            }

                            else
                            {
                                Object newO = newValue.get(key);
                                Object oldO = oldValue.get(key);
                                if (hasChanged(oldO, newO))
                                {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }

                }
            }
        }
        // Reached only when a value is null: one null gives true, two nulls give false.
        return o != null || n != null;
    }

    private static int detectObjectType(Object o[])
    {
        // Checks the old value before the new one and returns the type of the first non-null
        // value.
        for (Object o2 : o)
        {
            if (o2 != null)
            {
                return detectObjectType(o2);
            }
        }
        return NULL_TYPE;

    }

    private static int detectObjectType(Object o)
    {
        // The instanceof order sets the classification. Values such as Long, Double or Date fall
        // through to OBJECT_TYPE and are compared with equals.
        if (o != null)
        {
            if (o instanceof String)
            {
                return STRING_TYPE;
            }
            else if (o instanceof Integer)
            {
                return INT_TYPE;
            }
            else if (o instanceof Boolean)
            {
                return BOOLEAN_TYPE;
            }
            else if (o instanceof Collection)
            {
                return COLLECTION_TYPE;
            }
            else if (o instanceof Map)
            {
                return MAP;
            }
            else if (o instanceof JSONArray)
            {
                return JSONARRAY;
            }
            else if (o instanceof JSONObject)
            {
                return JSONOBJECT;
            }
            else
            {
                return OBJECT_TYPE;
            }
        }
        return NULL_TYPE;
    }

    public void setGSEAuthentication(String userName)
    {
        // Clears any numeric ID. A null or empty userName leaves the previously stored name in
        // place.
        authenticationID = -1;
        isGSEUser = true;

        if (hasContent(userName))
        {
            authenticationName = userName;
        }
    }

    public void setAuthentication(String userName, int authenticationID, boolean isGSEUser)
    {
        this.authenticationID = authenticationID;

        // A null or empty userName keeps the earlier name, but the ID and GSE flag are always
        // replaced.
        if (hasContent(userName))
        {
            authenticationName = userName;
        }

        this.isGSEUser = isGSEUser;
    }

    public void setAuthentication(AuthenticationToken token)
    {
        if (hasContent(token))
        {
            setAuthentication(token.getAuthenticationArgs());
        }
    }

    public void setAuthentication(AuthenticationArgs authArgs)
    {
        if (hasContent(authArgs))
        {
            // The name is taken even if it is null. For GSE users the ID is left untouched; for
            // others it is looked up and becomes -1 when the lookup fails or the name is empty.
            isGSEUser = authArgs.hasTrait(AuthTraits.GSEUser);
            authenticationName = authArgs.getUserId();

            if (!isGSEUser)
            {
                authenticationID = getIDForAuthenticationName(authenticationName);
            }
        }
    }

    public void setAuthentication(AuthenticationEntity authEntity)
    {
        if (hasContent(authEntity))
        {
            // The entity supplies its ID directly, so no service lookup is made.
            isGSEUser = false;
            authenticationName = authEntity.getIdentifier();
            authenticationID = authEntity.getId();
        }
    }

    private int getIDForAuthenticationName(String name)
    {
        int authId = -1;

        if (hasContent(name))
        {
            try
            {
                // Service failures are logged and turn into -1, so an audit without an identity
                // can still be committed.
                authId = ServiceLocator.getInstance().getAuditingService().getID(name);
            } catch (Exception e)
            {
                logError("Error setting authentication of an audit entry. Reason: "
                        + e.getMessage());
            }
        }

        return authId;
    }

    public void setAuthentication(PermissionContext context)
    {
        if (hasContent(context))
        {
            // Passes the context's user roles to whichever setAuthentication overload matches
            // their type.
            setAuthentication(context.getUserRoles());
        }
    }

    public void setAuthentication(HttpServletRequest request)
    {
        if (hasContent(request))
        {
            // Uses the authentication arguments that WebUtil extracts from the request.
            setAuthentication(WebUtil.getAuthenticationArgs(request));
        }
    }

    public void setObjectID(int objectID)
    {
        this.objectID = objectID;
    }

    public void setObjectID(Integer objectID)
    {
        // A null ID is stored as -1.
        this.objectID = (objectID != null) ? (int) objectID : -1;
    }

    public void setObjectIDAndType(int objectID, AuditObjectType type)
    {
        // Unlike the constructor, this stores the type as given. A null type makes getText throw
        // inside commit's outer try, so commit returns false.
        this.objectID = objectID;
        this.objectType = type;
    }

    public void setObjectID(Integer objectID, AuditObjectType type)
    {
        this.objectID = (objectID != null) ? (int) objectID : -1;
        this.objectType = type;
    }

    public int getObjectID()
    {
        return objectID;
    }

    public void setSuccess(int objectID)
    {
        // Records the time and marks the record complete without touching result, so an earlier
        // setFail still wins.
        date = new Date();
        this.objectID = objectID;
        detailSet = true;
    }

    public void setSuccess(Integer objectID)
    {
        setSuccess((objectID != null) ? (int) objectID : -1);
    }

    public void setSuccess()
    {
        date = new Date();
        detailSet = true;
    }

    public void setFail(String reason, Exception detail)
    {
        date = new Date();
        result = false;
        detailSet = true;

        // A null or empty reason is stored as null, so getMessage returns the plain negative
        // message.
        if (hasContent(reason))
        {
            this.reason = reason;
        }
        else
        {
            this.reason = null;
        }

        if (hasContent(detail))
        {
            // Adds an "error" detail holding the exception message, or the class name when the
            // message is null or empty.
            addDetail("error",
                    hasContent(detail.getMessage()) ? detail.getMessage() : detail.getClass()
                            .getName());
        }
    }

    public void setFail()
    {
        setFail("", null);
    }

    public void setFail(Exception detail)
    {
        // A null exception becomes a failure with no reason. Not-logged-in and user-permission
        // failures get a message chosen by user kind, CSRF failures and other permission failures
        // use their message as the reason, and any other exception also adds an "error" detail.
        if (detail != null)
        {
            if (detail instanceof HubNotLoggedInException)
            {
                setFailNotLoggedIn();
            }
            else if (detail instanceof HubCSRFFailedException)
            {
                setFail(detail.getMessage());
            }
            else if (detail instanceof HubPermissionException)
            {
                HubPermissionException e = (HubPermissionException) detail;
                if (e.getIsUserPermissionIssue())
                {
                    setFailNoPermission();
                }
                else
                {
                    setFail(e.getMessage());
                }
            }
            else
            {
                this.setFail(extractReasonFromDetail(detail), detail);
            }
        }
        else
        {
            setFail();
        }
    }

    public void setFail(String reason)
    {
        setFail(reason, null);
    }

    public void setFailNoPermission()
    {
        String message = null;

        // The GSE flag is checked first. Otherwise isUser, which counts a null or empty name as a
        // user, chooses between user and API client.
        if (isGSEUser)
        {
            message = "GSE user has no permission";
        }
        else
        {
            if (isUser(authenticationName))
            {
                message = "User has no permission";
            }
            else
            {
                message = "API client has no permission";
            }
        }
        setFail(message, null);
    }

    public void setFailNotLoggedIn()
    {
        String message = null;
        if (isGSEUser)
        {
            message = "GSE user not logged in";
        }
        else
        {
            if (isUser(authenticationName))
            {
                message = "User not logged in";
            }
            else
            {
                message = "API client not logged in";
            }
        }
        setFail(message, null);
    }

    /**
     * For example, an exception with a null message gives its class name, such as
     * "java.lang.IllegalStateException"; a null exception gives "".
     */
    private static String extractReasonFromDetail(Exception detail)
    {
        return detail != null ? (hasContent(detail.getMessage()) ? detail.getMessage() : detail
                .getClass().getName()) : "";
    }

    private String getMessage()
    {
        // Success returns the positive message. A failure appends the reason only when there is a
        // non-empty reason and a non-null negative message.
        if (this.result)
        {
            return positiveMessage;
        }
        else if (reason != null && reason.length() != 0 && negativeMessage != null)
        {
            StringBuilder negative = new StringBuilder(this.negativeMessage);
            // A separator is added only after non-empty text. "Save failed" gives "Save failed.
            // Reason: timeout", "Save failed." gives the same result, and "" gives "Reason:
            // timeout".
            if (negative.length() > 0)
            {
                if (negative.charAt(negative.length() - 1) == '.')
                {
                    negative.append(' ');
                }
                else
                {
                    negative.append(". ");
                }
            }
            negative.append("Reason: ").append(this.reason);
            return negative.toString();
        }
        else
        {
            return negativeMessage;
        }
    }

    public String getPositiveMessage()
    {
        return positiveMessage;
    }

    public String getNegativeMessage()
    {
        return negativeMessage;
    }

    public AuditObjectType getObjectType()
    {
        return this.objectType;
    }

    public AuditOperation getOperation()
    {
        return this.operation;
    }

    @Override
    public boolean commit()
    {
        try
        {
            // Returns false without writing when the record is already committed, when auditing is
            // off, or when neither setSuccess nor setFail has run.
            if (committed || !isAuditingEnabled() || !detailSet)
            {
                return false;
            }

            // Changed values enter extension here, before it is serialized into the entry. A retry
            // after a failed write puts them again under the same names, so each one stays a
            // single value.
            addChanges();

            // The message is resolved now, so it reflects the success or failure state at commit
            // time.
            AuditEntry entry =
                    new AuditEntry(date, authenticationID, authenticationName, getMessage(),
                            objectType.getText(), objectID, operation.getText(), result, extension != null ? extension.toString() : null, isGSEUser);
            try
            {
                auditID = ServiceLocator.getInstance().getAuditingService().writeAudit(entry);
                committed = true;
                return true;
            } catch (Exception e)
            {
                logError("Error writing or updating audit entry. Reason: " + e.getMessage());
            }
            return false;
        } catch (Exception e)
        {
            logError("Unable to commit audit");
            return false;
        }
    }

    public boolean isAuditingEnabled()
    {
        // Reads the cached value first. A failed lookup returns false without caching, so the next
        // call asks the service again.
        Boolean enabled = this.enabled;
        if (enabled == null)
        {
            try
            {
                enabled = ServiceLocator.getInstance().getAuditingService().isAuditingEnabled();
                this.enabled = enabled;
            } catch (Exception e)
            {
                enabled = false;
            }
        }
        return enabled;
    }

    public int getAuditID()
    {
        return auditID;
    }

    public int getAuthenticationID()
    {
        return authenticationID;
    }

    public String getAuthenticationName()
    {
        return authenticationName;
    }

    public boolean isGSEAuthentication()
    {
        return isGSEUser;
    }

    public boolean isSuccess()
    {
        return detailSet && this.result;
    }

    public boolean isFailure()
    {
        return detailSet && !this.result;
    }

    @Override
    public String toString()
    {
        // The details are appended with no space, e.g. "Saved(details: {...})". A null message
        // becomes "".
        String text = (getMessage() == null) ? "" : getMessage();
        if (extension != null)
        {
            text = text.concat("(details: " + extension.toString() + ")");
        }
        return text;
    }

    /**
     * A String needs at least one character; any other object, including an empty collection or
     * array, only needs to be non-null.
     */
    private static boolean hasContent(Object o)
    {
        if (o != null)
        {
            if (o instanceof String)
            {
                String text = (String) o;
                return text.length() > 0;
            }

            return true;
        }
        return false;
    }

    private void logError(String message)
    {
        if (logger != null)
        {
            logger.error(message);
        }
    }

    private void addDetailAllowEmpty(String name, String value)
    {
        // Skips the value check so that "" can be written when a changed value became null or
        // empty.
        if (hasContent(name))
        {
            initializeExtension();
            putDetail(name, value);
        }
    }

    private void addChanges()
    {
        // Walks only names that have an old value; hasRecordedDetailChanged then also requires a
        // new value.
        for (String key : oldValueByName.keySet())
        {
            boolean confidential = false;
            if (confidentialByName.containsKey(key))
            {
                confidential = confidentialByName.get(key);
            }

            addChange(key, confidential);
        }
    }

    /**
     * Unlike the lookups further down, exceptions from the service are not caught here.
     */
    public static int getDeploymentVersion(String deploymentName, int version)
    {
        return ServiceLocator.getInstance().getAuditingService()
                .getDeploymentVersionID(deploymentName, version);
    }

    public static String getDeploymentName(int id)
    {
        return ServiceLocator.getInstance().getAuditingService().getDeploymentName(id);
    }

    public static boolean isUser(String name)
    {
        // ALERT: this isn't the best way to find out if something is a user
        // shouldn't be used for anything but an audit identifier
        if (hasContent(name))
        {
            return ServiceLocator.getInstance().getAuditingService().isUser(name);
        }
        return true;
    }

    /**
     * Errors are swallowed, and a failed lookup or an empty name gives -1.
     */
    public static int getAuthenticationID(String name)
    {
        if (hasContent(name))
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getID(name);
            } catch (Exception e)
            {}
        }
        return -1;
    }

    public static int getDeploymentID(String name)
    {
        if (hasContent(name))
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getDeploymentID(name);
            } catch (Exception e)
            {}
        }
        return -1;
    }

    public static int getProjectID(String name)
    {
        if (hasContent(name))
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getProjectID(name);
            } catch (Exception e)
            {}
        }
        return -1;
    }

    /**
     * Returns a new empty list when the name is empty or the lookup fails.
     */
    public static List<String> getUsers(String collection)
    {
        if (hasContent(collection))
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getUsers(collection);
            } catch (Exception e)
            {}
        }
        return new ArrayList<String>();
    }

    public static SSLCertificateMetadata getCertificateMetaData(String alias)
    {
        if (hasContent(alias))
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getCertificateMetaDataByAlias(alias);
            } catch (Exception e)
            {}
        }
        return null;
    }

    /**
     * Only positive IDs are looked up; zero, negative IDs and failures give null.
     */
    public static SSLCertificateMetadata getCertificateMetaData(int id)
    {
        if (id > 0)
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getCertificateMetaDataByID(id);
            } catch (Exception e)
            {}
        }
        return null;
    }

    public static String getCertificateByID(int id)
    {
        if (id > 0)
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getCertificateById(id);
            } catch (Exception e)
            {}
        }
        return null;
    }

    public static SSLCertificateMetadata getPrivateKeyMetaData(Integer id)
    {
        // A null or non-positive ID gives null without a service call.
        if ((id != null) && (id > 0))
        {
            try
            {
                return ServiceLocator.getInstance().getAuditingService().getPrivateKeyMetadataByID(id);
            } catch (Exception e)
            {}
        }
        return null;
    }

    public static boolean hasChanged(String oldValue, String newValue)
    {
        // The primitive and typed overloads box their arguments and share the Object comparison
        // below.
        Object oValue = oldValue;
        Object nValue = newValue;
        return hasChanged(oValue, nValue);
    }

    public static boolean hasChanged(int oldValue, int newValue)
    {
        Object oValue = oldValue;
        Object nValue = newValue;
        return hasChanged(oValue, nValue);
    }

    public static boolean hasChanged(boolean oldValue, boolean newValue)
    {
        Object oValue = oldValue;
        Object nValue = newValue;
        return hasChanged(oValue, nValue);
    }

    public static boolean hasChanged(Collection<?> oldValue, Collection<?> newValue)
    {
        Object oValue = oldValue;
        Object nValue = newValue;
        return hasChanged(oValue, nValue);
    }

    public static boolean hasChanged(WebDataServiceVersion oldValue, WebDataServiceVersion newValue)
    {
        // Both versions are normalized first, so the comparison sees the normalized forms.
        Object oValue = AuditDetailUtil.normalizeNamesDeep(oldValue, true);
        Object nValue = AuditDetailUtil.normalizeNamesDeep(newValue, true);
        return hasChanged(oValue, nValue);
    }

    public static boolean hasChanged(WSSecurityUseType oldValue, WSSecurityUseType newValue)
    {
        Object oValue = AuditDetailUtil.normalizeNamesDeep(oldValue, true);
        Object nValue = AuditDetailUtil.normalizeNamesDeep(newValue, true);
        return hasChanged(oValue, nValue);
    }

    /**
     * Two non-null values of different types count as unchanged, so "5" against 5 gives false.
     * Otherwise a value must first differ per valuesNotSame. An empty or null string, collection,
     * map or JSON value on both sides also counts as unchanged, so null against "" or null against
     * [] gives false.
     */
    private static boolean hasChanged(Object oValue, Object nValue)
    {

        int type = detectObjectType(new Object[]
        { oValue, nValue });
        boolean proceed = true;
        if (oValue != null && nValue != null)
        {
            int oType = detectObjectType(oValue);
            int nType = detectObjectType(nValue);
            // This check keeps the casts in valuesNotSame and in the switch from meeting a value
            // of another type.
            if (oType != nType)
            {
                proceed = false;
            }
        }
        if (proceed)
        {
            proceed = valuesNotSame(oValue, nValue, type);
            if (!proceed)
            {
                return false;
            }
            switch (type)
            {
                case STRING_TYPE:
                {
                    String o = (String) oValue;
                    String n = (String) nValue;
                    if ((n == null || n.length() == 0) && (o == null || o.length() == 0))
                    {
                        return false;
                    }
                    return true;
                }
                case INT_TYPE:
                case BOOLEAN_TYPE:
                case OBJECT_TYPE:
                    // These types have no empty form, so a difference found by valuesNotSame is a
                    // change.
                    return true;
                case COLLECTION_TYPE:
                {
                    Collection<?> o = (Collection<?>) oValue;
                    Collection<?> n = (Collection<?>) nValue;
                    if ((o != null && o.size() != 0) || (n != null && n.size() != 0))
                    {
                        return true;
                    }
                    return false;
                }
                case MAP:
                {
                    Map<?, ?> o = (Map<?, ?>) oValue;
                    Map<?, ?> n = (Map<?, ?>) nValue;
                    if ((o != null && o.size() != 0) || (n != null && n.size() != 0))
                    {
                        return true;
                    }
                    return false;
                }
                case JSONARRAY:
                {
                    JSONArray o = (JSONArray) oValue;
                    JSONArray n = (JSONArray) nValue;
                    if ((o != null && o.length() != 0) || (n != null && n.length() != 0))
                    {
                        return true;
                    }
                    return false;
                }
                case JSONOBJECT:
                {
                    JSONObject o = (JSONObject) oValue;
                    JSONObject n = (JSONObject) nValue;
                    if ((o != null && o.length() != 0) || (n != null && n.length() != 0))
                    {
                        return true;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }
        else
        {
            return false;
        }
    }
}
