/*
 * Turns one seeding string into attribute values on the global instance of a fresh user-data
 * object, then submits that object to the session. seedData takes the string from the parameter
 * map and hands it to setData, which picks JSON or single-pair parsing and calls setAttributeValue
 * once per key. That method looks up the attribute, checks that it may be seeded and converts the
 * value by the attribute's type. Each key rejected for a missing attribute, a missing seedable
 * flag or a bad value adds an error to one shared TransactionResult and is logged, while the other
 * keys still go ahead. The other plugin methods keep no state and return fixed empty, false or
 * null results.
 */
package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Seeds global attributes from the "seedData" query parameter. The value of that parameter may be given in two forms:
 * 
 * As a JSON object: "{'a':1,'b':2}" with an arbitrary number of attributes mapping the key of the attribute to seed to
 * the desired value to seed.
 * 
 * As a single pair: "a=1". The part before the '=' is taken to be the attribute key, and the part after it is taken to
 * be the desired value to seed.
 * 
 */
public final class SeedingDataAdaptor implements DataAdaptorPlugin {

    /**
     * Map key that seedData looks for; when it is absent, an empty result is returned and nothing
     * is submitted.
     */
    public static final String QUERY_PARAM_SEED_DATA = "seedData";

    /**
     * Each code below is this prefix with two digits appended, so CODE_NO_ATTRIBUTE is the prefix
     * followed by 01.
     */
    protected static final String ERROR_CODE_PREFIX = "OPA-SEED-1";

    public static final String CODE_NO_ATTRIBUTE = ERROR_CODE_PREFIX + "01";
    public static final String CODE_BAD_VALUE = ERROR_CODE_PREFIX + "02";
    public static final String CODE_NOT_SEEDABLE = ERROR_CODE_PREFIX + "03";
    public static final String CODE_NOT_ALLOWED = ERROR_CODE_PREFIX + "99";
    public static final String CODE_INVALID_FORMAT = ERROR_CODE_PREFIX + "04";

    /**
     * Errors go to a logger fetched by a fixed name rather than by this class, so log
     * configuration must target that name to see them.
     */
    private final static Logger log = Logger.getLogger("DataAdapterErrorLogger");

    /**
     * Set data.
     * 
     * @param session
     *            the session to seed
     * @param qsData
     *            the query string data
     * @return the transaction result
     */
    public static TransactionResult setData(InterviewSession session, String qsData) {
        // One result gathers every per-key error plus the result of the final submit, so the
        // caller sees all problems from a single call.
        TransactionResult tr = new TransactionResult();
        Rulebase rulebase = session.getRulebase().getRulebase();
        Entity globalEntity = rulebase.getGlobalEntity();
        // Values are staged on the global instance of a new user-data object and reach the session
        // only through the submit at the end.
        InterviewUserData iData = new InterviewUserData();
        InterviewEntityInstance iEi = iData.getGlobalInstance();

        // if the query string data values start with a brace '{', then we assume the values will be in json format
        if (qsData.startsWith("{")) {
            // Note: we are not validating or cleaning the input - json parsing will handle this
            try {
                // Parsing finishes before the loop starts, so malformed JSON stages no keys at
                // all; inside the loop, a failing key records an error and the loop moves on to
                // the next key.
                JSONObject o = new JSONObject(new JSONTokener(qsData));
                Iterator<String> iterator = o.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // JSON values keep their parsed types (strings, numbers, booleans or the JSON
                    // null sentinel), which setAttributeValue converts by attribute type; the
                    // single-pair path only ever passes strings.
                    Object val = o.get(key);
                    setAttributeValue(globalEntity, iEi, key, val, tr);
                }
            } catch (JSONException e) {
                // Only this error carries no key and no value, because no key could be read.
                tr.addError(new SeedDataError("Could not parse the given data", "SeedInvalidFormatError", null, null));
                log.error(getLoggableErrorMessage(CODE_INVALID_FORMAT,
                        "Could not parse the given data as a JSON object"), e);
            }
        } else {
            // treat the query string as a simple fieldname/value pair to seed into an individual attribute
            int i = qsData.indexOf('=');
            // Ignore any badly formatted input
            if (i > 0) {
                // Splits at the first '=', so 'a=b=c' seeds key 'a' with 'b=c'; the i > 0 test
                // drops input with no '=' or with '=' first, such as '=5', and records no error.
                String seedKey = qsData.substring(0, i);
                String seedVal = qsData.substring(i + 1);
                setAttributeValue(globalEntity, iEi, seedKey, seedVal, tr);
            }
        }

        // Submit runs even when every key failed or the input was dropped, and its result is
        // merged into the result that holds the seeding errors.
        tr.copyAllFrom(session.submit(iData));

        return tr;
    }

    private static void setAttributeValue(Entity globalEntity, InterviewEntityInstance iEi, String key, Object val,
            TransactionResult result) {
        // Keys are matched only against attributes of the global entity.
        Attribute attr = globalEntity.getAttribute(key);
        if (attr == null) {
            result.addError(new SeedDataError("Could not identify the attribute to be set", "SeedNoAttributeError",
                    key, val));
            log.error(getLoggableErrorMessage(CODE_NO_ATTRIBUTE,
                    "Could not identify the attribute to be set, key=" + key + ", val=" + val));
            return;
        }
        byte attrType = attr.getValueType();
        String attrName = attr.getName();
        // An attribute must be marked as seedable by query parameter; otherwise the key is
        // rejected before its value is examined.
        if (!attr.isSeedableByQueryParameter()) {
            result.addError(new SeedDataError("Could not set attribute not marked as seedable",
                    "SeedNotSeedableError", key, val));
            log.error(getLoggableErrorMessage(CODE_NOT_SEEDABLE,
                    "Could not set attribute not marked as seedable, key=" + key + ", val=" + val));
            return;
        }
        // Attribute types not listed below fall through the switch, so nothing is staged and no
        // error is recorded.
        switch (attrType) {
        case AttributeType.DATETIME: // date-time
            // Java null, the JSON null sentinel (compared by identity) and the empty string all
            // clear the attribute instead of being rejected.
            if (val == null || val == JSONObject.NULL || "".equals(val)) {
                iEi.setAttribute(attrName, null);
            } else {
                if (val instanceof String) {
                    try {
                        String str = (String) val;
                        // Strings of 15 characters or fewer are rejected as bad values without
                        // being parsed; a 10-character value fails here. Longer strings are parsed
                        // in the rulebase's time zone, and an IllegalArgumentException from that
                        // parse is caught below.
                        if (str.length() > 15) {
                            iEi.setAttribute(
                                    attrName,
                                    DateTimeFormatter.parseWithTimezone(globalEntity.getRulebase()
                                            .getTimeZone(), str));
                        } else {
                            result.addError(new SeedDataError("Could not set the attribute to the requested value",
                                    "SeedBadValueError", attrName, val));
                            log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                                    "Could not set the attribute to the requested value, " + "key=" + key + ", val="
                                            + val));
                        }
                    } catch (IllegalArgumentException ex) {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value",
                                "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                                "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                    }
                } else {
                    result.addError(new SeedDataError("Could not set the attribute to the requested value",
                            "SeedBadValueError", attrName, val));
                    log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                            "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                }
            }
            break;
        case AttributeType.DATE: // date
            if (val == null || val == JSONObject.NULL || "".equals(val)) {
                iEi.setAttribute(attrName, null);
            } else {
                if (val instanceof String) {
                    try {
                        // Only an IllegalArgumentException from parsing becomes a bad-value error;
                        // non-string values such as JSON numbers are rejected in the else branch.
                        iEi.setAttribute(attrName, YearMonthDay.fromString((String) val));
                    } catch (IllegalArgumentException ex) {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value",
                                "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                                "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                    }
                } else {
                    result.addError(new SeedDataError("Could not set the attribute to the requested value",
                            "SeedBadValueError", attrName, val));
                    log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                            "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                }
            }
            break;
        case AttributeType.TIME_OF_DAY: // time of day
            if (val == null || val == JSONObject.NULL || "".equals(val)) {
                iEi.setAttribute(attrName, null);
            } else {
                if (val instanceof String) {

                    try {
                        // Same pattern as the date case: a string is parsed, and an
                        // IllegalArgumentException becomes a bad-value error.
                        iEi.setAttribute(attrName, TimeOfDay.parse((String) val));
                    } catch (IllegalArgumentException ex) {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value",
                                "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                                "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                    }
                } else {
                    result.addError(new SeedDataError("Could not set the attribute to the requested value",
                            "SeedBadValueError", attrName, val));
                    log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                            "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                }
            }
            break;
        case AttributeType.TEXT: // text
            // Unlike the other types, an empty string is kept as an empty text value and does not
            // clear the attribute; non-string JSON values such as numbers are rejected, not
            // converted.
            if (val == null || val == JSONObject.NULL) {
                iEi.setAttribute(attrName, null);
            } else {
                if (val instanceof String) {
                    iEi.setAttribute(attrName, val);
                } else {
                    result.addError(new SeedDataError("Could not set the attribute to the requested value",
                            "SeedBadValueError", attrName, val));
                    log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                            "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                }
            }
            break;
        case AttributeType.NUMBER: // numeric types
        case AttributeType.CURRENCY:
        case AttributeType.NUMBER_OR_CURRENCY:
            if (val == null || val == JSONObject.NULL || "".equals(val)) {
                iEi.setAttribute(attrName, null);
            } else {
                if (val instanceof String) {
                    try {
                        // Accepts Java double syntax, so '12.5' gives 12.5 and '1e3' gives 1000.0;
                        // a NumberFormatException becomes a bad-value error.
                        iEi.setAttribute(attrName, Double.parseDouble((String) val));
                    } catch (NumberFormatException e) {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value",
                                "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                                "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                    }
                } else if (val instanceof Number) {
                    // JSON numbers are widened to double, so an integer 3 is stored as 3.0.
                    iEi.setAttribute(attrName, ((Number) val).doubleValue());
                } else {
                    result.addError(new SeedDataError("Could not set the attribute to the requested value",
                            "SeedBadValueError", attrName, val));
                    log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                            "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                }
            }
            break;
        case AttributeType.BOOLEAN: // boolean
            if (val == null || val == JSONObject.NULL || "".equals(val)) {
                iEi.setAttribute(attrName, null);
            } else {
                // JSON booleans are stored directly. The string checks below cover the single-pair
                // path and are case-sensitive: 'true' or '1' give TRUE, 'false' or '0' give FALSE.
                if (val == Boolean.TRUE || val == Boolean.FALSE) {
                    iEi.setAttribute(attrName, val);
                } else if ("true".equals(val) || "1".equals(val)) {
                    iEi.setAttribute(attrName, Boolean.TRUE);
                } else if ("false".equals(val) || "0".equals(val)) {
                    iEi.setAttribute(attrName, Boolean.FALSE);
                } else if (val instanceof Number) {
                    // Numbers are compared after conversion to float: 1 or 1.0 gives TRUE, 0 gives
                    // FALSE, and any other value, such as 2 or 0.5, is a bad value.
                    float f = ((Number) val).floatValue();
                    if (f == 0) {
                        iEi.setAttribute(attrName, Boolean.FALSE);
                    } else if (f == 1) {
                        iEi.setAttribute(attrName, Boolean.TRUE);
                    } else {
                        result.addError(new SeedDataError("Could not set the attribute to the requested value",
                                "SeedBadValueError", attrName, val));
                        log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                                "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                    }
                } else {
                    result.addError(new SeedDataError("Could not set the attribute to the requested value",
                            "SeedBadValueError", attrName, val));
                    log.error(getLoggableErrorMessage(CODE_BAD_VALUE,
                            "Could not set the attribute to the requested value, " + "key=" + key + ", val=" + val));
                }
            }
            break;
        }

    }

    /**
     * Puts the code in front of the message with a colon between them, for example the
     * no-attribute code followed by ':Could not identify the attribute to be set'.
     */
    private static String getLoggableErrorMessage(String errorCode, String message) {
        String formatted = String.format("%s:%s", errorCode, message);
        return formatted;
    }

    @Override
    public TransactionResult seedData(InterviewSession session, Map<String, String> seedingParams) {

        // Only the seedData key is read; other parameters are ignored.
        if (seedingParams.containsKey(QUERY_PARAM_SEED_DATA)) {
            return SeedingDataAdaptor.setData(session, seedingParams.get(QUERY_PARAM_SEED_DATA));
        } else {
            return new TransactionResult();
        }
    }

    @Override
    public boolean getSupportsCheckpoints() {
        // This adaptor keeps no checkpoint state, so the checkpoint methods below report nothing
        // to save or restore.
        return false;
    }

    @Override
    public boolean hasCheckpointForContext(TransactionResult transResult, Map<String, String> extraData) {
        return false;
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistenceCtx) {
        // Returns null, not an empty map, so callers must handle a missing state.
        return null;
    }

    @Override
    public void restoreDataAdaptorState(Map<String, String> dataAdaptorState, PersistenceContext persistenceCtx) {

    }

    @Override
    public void setSessionAdaptorContext(byte[] dataAdaptorContext, InterviewSession session) {
    }

    @Override
    public TransactionResult persistSessionState(byte[] persistedState) {
        return new TransactionResult();
    }

    @Override
    public byte[] restoreSession(TransactionResult transResult, Map<String, String> restoreParams) {
        // Returns an empty array, not null, when asked to restore a session.
        return new byte[0];
    }

    @Override
    public TransactionResult seedDynamicData(InterviewSession session) {
        // Returns null, not an empty TransactionResult as the other result-returning methods do.
        return null;
    }

    @Override
    public TransactionResult submitData(InterviewSession session) {
        // This data adaptor only reads from the HTTP request param to construct q&a data
        return new TransactionResult();
    }

    @Override
    public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args) {
        // Each call returns a new adaptor; instances hold no fields, so any instance behaves the
        // same as any other.
        return new SeedingDataAdaptor();
    }

    /**
     * The token is ignored; seeding depends only on the session and the parameter string.
     */
    @Override
    public void setAuthorizedUser(String ssoUserToken) {
    }
}
