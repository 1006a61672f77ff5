/*
 * Serves a REST resource that reads and writes three CORS whitelists (hub, interview and
 * determinations server), which are kept as delimited strings in configuration properties. The
 * constructor loads the stored strings into a WhitelistData under the caller's permission context.
 * GET output comes from getPropertyValue, which splits those strings into arrays. POST, PUT and
 * PATCH share one path: parse the first JSON request object, overlay each supplied array on the
 * stored values, normalise and validate it, persist all three keys, and then call dispatchGet so
 * the response shows the new state. Each write records an update audit followed by a read audit in
 * one Audits collection.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CORSWhitelistV12_2_12 extends SingularResource {
    private static final Logger LOG = LogManager.getLogger(CORSWhitelistV12_2_12.class);

    /**
     * A stored string is split on any run of these characters, and no whitelist item may contain
     * any of them.
     */
    private static final String DELIMITERS = ";, \t"; //Supports semi-colon, comma, space, and tab delimiting
    /**
     * This is the first delimiter, the semicolon, and it is the only separator used when arrays
     * are joined back into a stored string.
     */
    private static final String DELIM0 = Character.toString(DELIMITERS.charAt(0));
    private static final String[] EMPTY_STRINGS = new String[0];
    /**
     * A joined whitelist string of this length or more is rejected, so at most 2047 characters
     * fit, separators included.
     */
    private static final int TOTAL_WHITELIST_LENGTH = 2048;
    public static final String CORS_WHITELIST = "corswhitelist";
    public static final String CATALOG_CORS_WHITELIST = "CORS-whitelist";
    private final static Pattern PROTOCOL_EXP = Pattern.compile("^\\w+://");

    /**
     * Gives the per-method operation descriptions that are handed to DESCRIPTOR.
     */
    static final EnumMap<RESTRequest.Method, String> descriptionOverrides = new EnumMap<>(RESTRequest.Method.class);

    static {
        descriptionOverrides.put(RESTRequest.Method.GET, "This operation will get all CORS Whitelist information.");
        descriptionOverrides.put(RESTRequest.Method.POST,
                "This operation will set all CORS Whitelist information.");
        descriptionOverrides.put(RESTRequest.Method.PUT,
                "This operation will set or update all CORS Whitelist information.");
        descriptionOverrides.put(RESTRequest.Method.PATCH,
                "This operation will update the given CORS Whitelist information.");
    }

    private static final String REPLACE_CORS_WHITELIST =
            "This operation successfully replaced the CORS Whitelist information.";

    /**
     * Lists the documented response codes for each method; the 200 for PUT and the 201 for POST
     * carry the replacement message.
     */
    static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_MAP = ResponseUtils.blankResponsesMethods()
            .addResponseCodes(RESTRequest.Method.GET, 200)
            .addResponseCodes(RESTRequest.Method.PATCH, 200)
            .addResponseCodes(RESTRequest.Method.PUT, 400)
            .addResponseCodes(RESTRequest.Method.POST, 400)
            .addResponseCodes(RESTRequest.Method.PATCH, 400)
            .addResponseCode(RESTRequest.Method.PUT, 200, REPLACE_CORS_WHITELIST)
            .addResponseCode(RESTRequest.Method.POST, 201, REPLACE_CORS_WHITELIST).build();
    /**
     * Describes this resource.
     */

    private static final String RESOURCE_DESCRIPTION = "Manage Cross-Origin Resource Sharing (CORS) whitelists for Intelligent Advisor Hub, Intelligent Advisor web interviews, and Intelligent Advisor Determinations API." +
            "<p>See the Developer Guide of the Intelligent Advisor Documentation Library for more information.</p>";

    /**
     * Declares the resource name, catalog name and description, and allows only PATCH, PUT, POST
     * and GET.
     */
    static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(CORS_WHITELIST,
            CATALOG_CORS_WHITELIST, RESOURCE_DESCRIPTION, Collections.emptyMap(), descriptionOverrides, "?",
            EnumSet.of(RESTRequest.Method.PATCH, RESTRequest.Method.PUT, RESTRequest.Method.POST, RESTRequest.Method.GET),
            RESPONSE_MAP);

    /**
     * These names are the JSON keys read from requests and the keys matched in getPropertyValue
     * and hideProperty.
     */
    private static final String STR_INTERVIEW = "interview";
    private static final String STR_DETERMINATIONS_SERVER = "determinationsServer";
    private static final String STR_HUB = "hub";

    // Properties of the resource
    static {
        // Each whitelist is exposed as an array of strings with one origin per entry.
        BasicArrayProperty interview = DESCRIPTOR.addBasicArrayProperty(STR_INTERVIEW, Property.Type.STRING,
                "A list of CORS whitelisted servers for the web determinations interview service, one server per entry. " +
                        "An empty list means that all CORS requests are allowed.",
                Property.PropertyAttribute.Required);

        BasicArrayProperty determinationsServer = DESCRIPTOR.addBasicArrayProperty(STR_DETERMINATIONS_SERVER, Property.Type.STRING,
                "A list of CORS whitelisted servers for the determinations server, one server per entry. " +
                        "An empty list means that all CORS requests are allowed.",
                Property.PropertyAttribute.Required);

        BasicArrayProperty hub = DESCRIPTOR.addBasicArrayProperty(STR_HUB, Property.Type.STRING,
                "A list of CORS whitelisted servers for the Hub REST services, one server per entry. " +
                        "An empty list means that all CORS requests are allowed.",
                Property.PropertyAttribute.Required);

        // All three arrays are marked required for POST and PUT and optional for PATCH, so a PATCH
        // may send only the lists it changes.
        DESCRIPTOR.setRequiredProperty(interview, new RESTRequest.Method[]{RESTRequest.Method.POST, RESTRequest.Method.PUT});
        DESCRIPTOR.setRequiredProperty(determinationsServer, new RESTRequest.Method[]{RESTRequest.Method.POST, RESTRequest.Method.PUT});
        DESCRIPTOR.setRequiredProperty(hub, new RESTRequest.Method[]{RESTRequest.Method.POST, RESTRequest.Method.PUT});
        DESCRIPTOR.setOptionalProperty(interview, new RESTRequest.Method[]{RESTRequest.Method.PATCH});
        DESCRIPTOR.setOptionalProperty(determinationsServer, new RESTRequest.Method[]{RESTRequest.Method.PATCH});
        DESCRIPTOR.setOptionalProperty(hub, new RESTRequest.Method[]{RESTRequest.Method.PATCH});

    }

    /**
     * Gives access to the stored whitelist properties, for reading in the constructor and
     * getWhitelistFromJSON and for writing in updateWhitelistProperties.
     */
    private final ConfigPropertyService configProperties;
    /**
     * The constructor fills this field. Each write method replaces it before calling dispatchGet,
     * so the GET output reflects the values just written.
     */
    private WhitelistData whitelistData;

    /**
     * Reads the stored properties under the caller's permission context. A key missing from the
     * map leaves its field null, which makes hideProperty omit that property. A permission failure
     * marks the read audit failed before it is rethrown as a REST exception.
     */
    public CORSWhitelistV12_2_12(final RESTRequest request, final Resource parent) {
        super(CORS_WHITELIST, parent);

        this.configProperties = ServiceLocator.getInstance().getConfigPropertyService();

        // The audit is attached to the request before any work, so a failure while reading is
        // reported against it.
        final Audit audit = new Audit("Read CORS whitelist", "Cannot read CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.READ);
        request.setAudit(audit);

        try {
            final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
            audit.setAuthentication(ctx);

            final Map<String, String> properties = configProperties.getCORSWhitelistProperties(ctx);
            whitelistData = new WhitelistData();

            // Each field is assigned only when its key is present, so "absent" (null) stays
            // distinct from a stored empty string.
            if (properties.containsKey("det_server_cors_whitelist")) {
                whitelistData.determinationsServerWhitelist = properties.get("det_server_cors_whitelist");
            }
            if (properties.containsKey("hub_cors_whitelist")) {
                whitelistData.hubWhitelist = properties.get("hub_cors_whitelist");
            }
            if (properties.containsKey("interview_cors_whitelist")) {
                whitelistData.interviewWhitelist = properties.get("interview_cors_whitelist");
            }

            audit.setSuccess();
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            throw request.getRESTException(ex);
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }

    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Each stored string is split into a fresh array. A null field yields an empty array, and an
     * unknown property name yields null.
     */
    @Override
    protected Object getPropertyValue(final Property property, final RESTRequest request) {
        switch (property.getName()) {
            case STR_INTERVIEW:
                return whitelistData.getInterviewWhitelist();
            case STR_DETERMINATIONS_SERVER:
                return whitelistData.getDeterminationsServerWhitelist();
            case STR_HUB:
                return whitelistData.getHubWhitelist();
            default:
                return null;
        }
    }

    /**
     * A property is hidden only when no stored value exists. An empty stored string is still
     * shown, as an empty array.
     */
    @Override
    protected boolean hideProperty(final Property property) {
        switch (property.getName()) {
            case STR_INTERVIEW:
                return ( whitelistData.interviewWhitelist == null);
            case STR_DETERMINATIONS_SERVER:
                return ( whitelistData.determinationsServerWhitelist == null);
            case STR_HUB:
                return ( whitelistData.hubWhitelist == null);
        }
        return false;
    }

    /**
     * The resource has no sub-resources.
     */
    @Override
    protected Resource getSubResourceInstance(final String subResourceName, final RESTRequest request) {
        return null;
    }

    /**
     * The steps are: update audit, parse and validate, persist, mark success, set 201, add a read
     * audit, then render through dispatchGet. The finally block puts the Audits collection back on
     * the request whether or not dispatchGet throws. A permission failure marks whichever audit
     * was added last as failed.
     */
    @Override
    protected void dispatchPost(final RESTRequest request) {
        final Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit("Updated CORS whitelist", "Cannot update CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.UPDATE));
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("POST called for CORSWhitelistV12_2_11");
        try {
            whitelistData = getWhitelistsFromRequest(request, audit);
            updateWhitelistProperties(request);

            audit.setSuccess();

            request.setResponseCode(RESTRequest.ResponseCode.CREATED);
            // The read audit has an empty success message; only its failure text is set.
            audit = audits.add(new Audit("", "Cannot read updated CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.READ));
            try {
                dispatchGet(request);
            } finally {
                request.setAudit(audits);
            }
        } catch (final HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error upserting whitelists", e);
            throw request.getRESTException(e);
        } catch (final Exception e) {
            LOG.error("Error upserting whitelists", e);
            throw request.getRESTException(e);
        }
    }


    /**
     * Follows the same path as dispatchPost, including the merge over stored values, but sets no
     * response code. Because all three arrays are required for PUT, every stored whitelist gets
     * overwritten.
     */
    @Override
    protected void dispatchPut(final RESTRequest request) {
        final Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit("Replaced CORS whitelist", "Cannot replace CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.UPDATE));
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("PUT called for CORSWhitelistV12_2_11");
        try {
            whitelistData = getWhitelistsFromRequest(request, audit);
            updateWhitelistProperties(request);

            audit.setSuccess();

            audit = audits.add(new Audit("", "Cannot read replaced CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.READ));
            try {
                dispatchGet(request);
            } finally {
                request.setAudit(audits);
            }
        } catch (final HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error upserting whitelists", e);
            throw request.getRESTException(e);
        } catch (final Exception e) {
            LOG.error("Error upserting whitelists", e);
            throw request.getRESTException(e);
        }
    }


    /**
     * Follows the same path as dispatchPut. Arrays left out of the request keep their stored
     * values, because getWhitelistFromJSON starts from what is currently stored.
     */
    @Override
    protected void dispatchPatch(final RESTRequest request) {
        final Audits audits = new Audits();
        request.setAudit(audits);
        Audit audit = audits.add(new Audit("Updated CORS whitelist", "Cannot update CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.UPDATE));
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));

        LOG.debug("PATCH called for CORSWhitelistV12_2_11");
        try {
            whitelistData = getWhitelistsFromRequest(request, audit);
            updateWhitelistProperties(request);

            audit.setSuccess();

            audit = audits.add(new Audit("", "Cannot read updated CORS whitelist", AuditObjectType.CORS_WHITELIST, AuditOperation.READ));
            try {
                dispatchGet(request);
            } finally {
                request.setAudit(audits);
            }
        } catch (final HubPermissionException e) {
            audits.current().setFail(e);
            LOG.error("Error upserting whitelists", e);
            throw request.getRESTException(e);
        } catch (final Exception e) {
            LOG.error("Error upserting whitelists", e);
            throw request.getRESTException(e);
        }
    }


    /**
     * Sends all three keys to the config service. A HubRuntimeException becomes an internal server
     * error carrying its message; any other exception propagates to the caller's catch blocks.
     */
    private void updateWhitelistProperties(final RESTRequest request) throws Exception {
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            final Map<String, String> whitelistMap = populateWhitelistMap(whitelistData);
            configProperties.updateCORSWhitelistProperties(whitelistMap, ctx);
        } catch (final HubRuntimeException e) {
            throw request.getRESTException(
                    new RESTInternalServerException(request.localize(new LocalizableMessage("Error updating CORS whitelist: {0}", e.getMessage()))));
        }
    }

    /**
     * Only the first request object is used, because the loop returns on its first pass. An empty
     * list yields a WhitelistData with all three fields null. HubRuntimeException and
     * JSONException are reported as bad requests.
     */
    private WhitelistData getWhitelistsFromRequest(final RESTRequest request, final Audit audit) throws RESTBadRequestException, InputValidationException {
        final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            final List<JSONObject> whitelistObjects = request.getRequestObjects(DESCRIPTOR);

            for (int i = 0; i < whitelistObjects.size(); i++) {
                final JSONObject whitelistJ = whitelistObjects.get(i);

                final WhitelistData whitelistD = getWhitelistFromJSON(whitelistJ, ctx, request, audit);

                // only the first whitelist object is used
                return whitelistD;
            }
        } catch (final HubRuntimeException | JSONException e) {
            throw new RESTBadRequestException(
                    request.localize(new LocalizableMessage("Error getting JSON from request: {0}", e.getMessage())));
        }
        return new WhitelistData();
    }

    WhitelistData getWhitelistFromJSON(final JSONObject whitelistJ, final PermissionContext ctx, final RESTRequest request, final Audit audit) throws InputValidationException {
        final WhitelistData whitelistD;
        try {
            final Map<String, String> whitelists = configProperties.getCORSWhitelistProperties(ctx);

            whitelistD = populateWhitelistData(whitelists);
        } catch (final HubRuntimeException | HubPermissionException e) {
            // A failure to read the current values, including a permission failure, is reported as
            // a bad request rather than rethrown as is.
            throw new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Whitelist properties are not valid: {0}", e.getLocalizedMessage())));
        }

        if (whitelistJ.has(STR_HUB)) {
            final String[] hubWhitelist = JSONUtils.nullableStringArrayOrError(request, whitelistJ, STR_HUB);
            // This call trims the entries in place and strips their trailing slash before the next
            // line joins them, so the stored and audited values are the normalised ones.
            validateWhitelistItems(request, hubWhitelist, STR_HUB);
            whitelistD.setHubWhitelist(hubWhitelist);
            // The length limit is checked on the joined string, because that string is what gets
            // persisted.
            validateWhitelistValue(request, whitelistD.hubWhitelist, STR_HUB);
            audit.addDetail(STR_HUB, hubWhitelist);
        }

        if (whitelistJ.has(STR_INTERVIEW)) {
            final String[] interviewWhitelist = JSONUtils.nullableStringArrayOrError(request, whitelistJ, STR_INTERVIEW);
            validateWhitelistItems(request, interviewWhitelist, STR_INTERVIEW);
            whitelistD.setInterviewWhitelist(interviewWhitelist);
            validateWhitelistValue(request, whitelistD.interviewWhitelist, STR_INTERVIEW);
            audit.addDetail(STR_INTERVIEW, interviewWhitelist);
        }

        if (whitelistJ.has(STR_DETERMINATIONS_SERVER)) {
            final String[] determinationsServerWhitelist = JSONUtils.nullableStringArrayOrError(request, whitelistJ, STR_DETERMINATIONS_SERVER);
            validateWhitelistItems(request, determinationsServerWhitelist, STR_DETERMINATIONS_SERVER);
            whitelistD.setDeterminationsServerWhitelist(determinationsServerWhitelist);
            validateWhitelistValue(request, whitelistD.determinationsServerWhitelist, STR_DETERMINATIONS_SERVER);
            audit.addDetail(STR_DETERMINATIONS_SERVER, determinationsServerWhitelist);
        }
        return whitelistD;
    }


    private static void validateWhitelistItems(final RESTRequest request, final String[] whitelist, final String propertyName) throws RESTBadRequestException {
        if (whitelist != null && whitelist.length > 0) {

            final HashSet<String> seen = new HashSet<>();
            final char[] delimiterChars = DELIMITERS.toCharArray();
            boolean hasDupes = false;
            for (int i = 0, len = whitelist.length; i < len; i++) {
                String item = whitelist[i];
                item = item.trim();
                if (item.endsWith("/")) item = item.substring(0, item.length()-1);
                whitelist[i] = item;

                // A lone "*" gets the invalid-item message here. The general '*' check below
                // catches wildcards embedded in longer items.
                if ("".equals(item) || "*".equals(item)) {
                    throw new RESTBadRequestException(request.localize(
                            new LocalizableMessage("Whitelist property '{0}' contains an invalid item: '{1}'", propertyName, item)));
                }
                // Space and tab can only remain inside an item after trimming, but they are
                // rejected here just like ';' and ','.
                for (final char c : delimiterChars) {
                    if (item.indexOf(c) >= 0) {
                        throw new RESTBadRequestException(request.localize(new LocalizableMessage(
                                "Whitelist property '{0}' contains an invalid character: '{1}'",
                                propertyName, Character.toString(c))));
                    }
                }
                if (item.indexOf('*') >= 0) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Whitelist property '{0}' contains an invalid character: '{1}'",
                            propertyName, "*")));
                }
                if (!(PROTOCOL_EXP.matcher(item).find())) {
                    throw new RESTBadRequestException(request.localize(
                            new LocalizableMessage("Whitelist property '{0}' must be of the form: {1}",
                                    propertyName, "[protocol]://[domain]:[port]")));
                }
                // The set records each normalised item, and add returns false on a repeat.
                if (!seen.add(item)) hasDupes = true;
            }
            if (hasDupes) {
                throw new RESTBadRequestException(request.localize(
                        new LocalizableMessage("Whitelist property '{0}' contains duplicate entries",
                                propertyName)));
            }
        }
    }

    private static void validateWhitelistValue(final RESTRequest request, final String whitelistStr, final String propertyName) throws RESTBadRequestException {

        // A null value skips the length check.
        if (whitelistStr != null && whitelistStr.length() >= TOTAL_WHITELIST_LENGTH) {
            throw new RESTBadRequestException(request.localize(
                    new LocalizableMessage("Whitelist property '{0}' is too long: '{1}'", propertyName, whitelistStr.length())));
        }
    }

    /**
     * Converts stored properties into WhitelistData. A missing key gives a null field, and a null
     * map gives all three fields null.
     */
    private static WhitelistData populateWhitelistData(final Map<String, String> whitelistMap) {

        final WhitelistData whitelistD = new WhitelistData();

        if (whitelistMap != null) {
            whitelistD.hubWhitelist = whitelistMap.get("hub_cors_whitelist");
            whitelistD.interviewWhitelist = whitelistMap.get("interview_cors_whitelist");
            whitelistD.determinationsServerWhitelist = whitelistMap.get("det_server_cors_whitelist");
        }
        return whitelistD;
    }

    /**
     * All three keys are always put, even when a field is null.
     */
    private static Map<String, String> populateWhitelistMap(final WhitelistData whitelistData) {
        final Map<String, String> whitelistMap = new HashMap<>();
        whitelistMap.put("hub_cors_whitelist", whitelistData.hubWhitelist);
        whitelistMap.put("det_server_cors_whitelist", whitelistData.determinationsServerWhitelist);
        whitelistMap.put("interview_cors_whitelist", whitelistData.interviewWhitelist);
        return whitelistMap;
    }

    /**
     * Holds each whitelist as its stored delimited string, with null meaning no stored value. The
     * getters split these strings and the setters join arrays back into them.
     */
    private final static class WhitelistData {
        String hubWhitelist;
        String determinationsServerWhitelist;
        String interviewWhitelist;

        /**
         * A null or blank value gives an empty array. Otherwise the string is split on any run of
         * delimiters and empty tokens are dropped, so "a; b,,c" gives ["a","b","c"].
         */
        private static String[] toStringArray(String whitelist) {
            if (whitelist == null) return EMPTY_STRINGS;
            whitelist = whitelist.trim();
            if (whitelist.length() == 0) return EMPTY_STRINGS;

            final StringTokenizer tokenizer = new StringTokenizer(whitelist, DELIMITERS);
            final List<String> tokens = new ArrayList<>();
            while (tokenizer.hasMoreTokens()) {
                tokens.add(tokenizer.nextToken());
            }
            return tokens.toArray(EMPTY_STRINGS);
        }

        /**
         * A null or empty array gives "", and other arrays are joined with ';'. Splitting that
         * result gives the same items back, because validation has already rejected delimiters
         * inside items.
         */
        private static String toDelimitedValue(final String[] whitelist) {
            if ((whitelist == null) || (whitelist.length == 0)) return "";

            return StringUtils.join(whitelist, DELIM0);
        }

        /**
         * A new array is built on each call, so callers may change it without affecting the stored
         * string.
         */
        public String[] getHubWhitelist() {
            return toStringArray(hubWhitelist);
        }

        public void setHubWhitelist(final String[] whitelist) {
            hubWhitelist = toDelimitedValue(whitelist);
        }

        public String[] getDeterminationsServerWhitelist() {
            return toStringArray(determinationsServerWhitelist);
        }

        public void setDeterminationsServerWhitelist(final String[] whitelist) {
            determinationsServerWhitelist = toDelimitedValue(whitelist);
        }


        public String[] getInterviewWhitelist() {
            return toStringArray(interviewWhitelist);
        }

        public void setInterviewWhitelist(final String[] whitelist) {
            interviewWhitelist = toDelimitedValue(whitelist);
        }

        /**
         * Shows the raw stored strings rather than the split arrays; a null field prints as
         * "null".
         */
        public String toString() {
            final StringBuilder sb = new StringBuilder("WhitelistData { ");
            sb.append("hubWhitelist = '").append(hubWhitelist);
            sb.append("', determinationsServerWhitelist = '").append(determinationsServerWhitelist);
            sb.append("', interviewWhitelist = '").append(interviewWhitelist);
            sb.append("' }");
            return sb.toString();

        }
    }
}
