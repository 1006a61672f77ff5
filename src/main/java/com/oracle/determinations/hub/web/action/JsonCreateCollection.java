/*
 * Creates a hub collection from a JSON request body, then sets its deployment channels. The body
 * supplies the name, description, enabled flag, per-user role lists, channel names and an override
 * flag, and each is recorded as an audit detail as it is read. validateFields checks the name and
 * description and fills a map of errors keyed by field. Only when that map is empty does the code
 * look up the name, and then either report a duplicate or create the collection. One audit object,
 * registered in the constructor, is updated through every step, and its messages are rewritten
 * once the name is known. Every path that reaches the writer sends a success-style JSON object, so
 * problems are reported in its body as a message or as ValidationErrors.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonCreateCollection extends JsonAction {
    public static final String URI = "/collections/add";
    private static final Logger log = LogManager.getLogger(JsonCreateCollection.class);

    /**
     * Both services are looked up once, when the action instance is created, and reused by every
     * later submit call on it.
     */
    private final HubCollectionService service = ServiceLocator.getInstance().getHubCollectionService();
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();

    /**
     * These default messages stay in use only until the collection name has been read, at which
     * point submit replaces them with messages that include the name.
     */
    private final Audit audit = new Audit(
        "Created collection",
        "Cannot create collection",
        AuditObjectType.COLLECTION,
        AuditOperation.CREATE,
        log
    );

    /**
     * The audit is handed to the base action here, so it is registered before submit runs.
     */
    public JsonCreateCollection() {
        super();

        setAudit(audit);
    }

    @Override
    public void submit()
        throws ServletException,
        IOException {
        log.debug("submit login called");

        // first, figure out who we are
        HttpServletRequest request = getRequest();
        // Authentication is set on the audit before the request body is parsed, so any later
        // failure recorded on the audit carries the caller's identity.
        audit.setAuthentication(request);
        HttpServletResponse response = getResponse();
        // A TreeMap keeps the users ordered by identifier, and if an identifier appears twice the
        // later role list replaces the earlier one.
        SortedMap<String, List<String>> users = new TreeMap<String, List<String>>();
        // Stays null unless the body has a Channels key, and null is passed unchanged to
        // setDeploymentChannelsForCollection.
        EnumSet<DeploymentChannel> channels = null;
        // Overridden only when the body contains an OverrideDefaults key.
        boolean allowOverride = true;

        try {
            JSONObject requestData = getRequestData();
            String collectionName = requestData.getString("CollectionName");
            String collectionDescription = requestData.optString("CollectionDescription");
            boolean enabled = requestData.optBoolean("Enabled");

            WebMessage message = null;

            AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
            HashMap<String, WebMessage> errors = new HashMap<String, WebMessage>();

            // This guard turns a null name into an exception, which the outer catch passes to
            // handleException.
            if (collectionName == null) {
                throw new HubRuntimeException("Collection name must be supplied");
            }

            audit.overrideMessages(
                String.format("Created collection '%s'", collectionName),
                String.format("Cannot create collection '%s'", collectionName)
            );

            // A description made only of whitespace, for example "   ", becomes null, so the audit
            // detail, validation and stored collection all see null.
            if (collectionDescription != null && collectionDescription.trim().length() == 0) {
                collectionDescription = null;
            }

            audit.addDetail("description", collectionDescription);

            if (requestData.has("Users")) {
                JSONArray usersArr = requestData.getJSONArray("Users");

                // Each element is cast to JSONObject, so an element that is not an object throws
                // ClassCastException and ends in the outer catch.
                for (Object userObj : usersArr) {
                    JSONObject nameRolesObj = (JSONObject)userObj;
                    String userName = nameRolesObj.optString("Identifier");
                    JSONArray roleArr = nameRolesObj.optJSONArray("Roles");

                    // An entry is kept only if it has an Identifier, a Roles array and at least
                    // one role, so {"Identifier":"a","Roles":[]} adds nothing.
                    if (userName != null && roleArr != null) {
                        List<String> roles = new ArrayList<>(roleArr.length());

                        for (int i = 0; i < roleArr.length(); i++) {
                            roles.add(roleArr.getString(i));
                        }

                        if (!roles.isEmpty()) {
                            users.put(userName, roles);
                        }
                    }
                }

                // The audit detail is built from the filtered map, so skipped entries do not
                // appear in it.
                audit.addDetail("users", AuditDetailUtil.normalizeUserRoles(users), false);
            }

            if (requestData.has("Channels")) {
                JSONArray channelsArr = requestData.getJSONArray("Channels");
                // The set starts empty, so an empty Channels array gives an empty set, which
                // differs from the null used when the key is absent.
                channels = EnumSet.noneOf(DeploymentChannel.class);

                for (Object channel : channelsArr) {
                     // Each string goes through DeploymentChannel.fromString, and because this is
                     // an EnumSet a channel listed twice is stored once.
                     channels.add(DeploymentChannel.fromString((String)channel));
                }

                audit.addDetail("channels", channels);
            }

            if (requestData.has("OverrideDefaults")) {
                // Default is true if this is missing
                allowOverride = requestData.optBoolean("OverrideDefaults");
                audit.addDetail("override default channels", allowOverride);
            }

            // Validation only adds entries to errors and never throws, so a name error and a
            // description error can both come back in one response.
            validateFields(collectionName, collectionDescription, errors);

            if (errors.isEmpty()) {

                try {
                    PermissionContext ctx = new PermissionContext(auth, collectionName);

                    // The existing-name check runs under a context built for this collection name,
                    // and a match produces an error message instead of an exception.
                    HubCollection hubCollection = service.getCollectionByName(collectionName, ctx);

                    if (hubCollection != null) {
                        message = new WebMessage(
                            new LocalizableMessage(
                                "Failed to create collection '{0}' - a collection with that name already exists.",
                                collectionName
                            ),
                            WebMessage.ERROR
                        );

                        log.info("Failed to create collection " + collectionName + " because a collection with that name already exists.");
                    } else {
                        // The enabled flag picks the stored status, and the returned ID is later
                        // passed to audit.setSuccess.
                        int collectionID = service.addCollection(collectionName, collectionDescription, enabled ? HubCollection.STATUS_ENABLED : HubCollection.STATUS_DISABLED, users, ctx);

                        // Channels are set by collection name, after addCollection returns, using
                        // the same permission context.
                        deploymentService.setDeploymentChannelsForCollection(collectionName, channels, allowOverride, ctx);

                        message = new WebMessage(
                            new LocalizableMessage(
                                "Collection '{0}' has been created. Users should log off and log on again for any new permissions to take effect.",
                                collectionName
                            ),
                            WebMessage.MESSAGE
                        );

                        audit.setSuccess(collectionID);
                    }
                } catch (HubPermissionException e) {
                    // Only this permission branch marks the audit as failed; the general catch
                    // below only logs and builds a message.
                    audit.setFail(e);
                    log.error("Failed to create collection " + collectionName, e);

                    // An exception that carries its own displayable message is shown as it is, and
                    // any other exception's raw text is placed in the generic message.
                    if (e instanceof DisplayableMessageException) {
                        DisplayableMessageException displayE = (DisplayableMessageException)e;
                        message = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
                    } else {
                        message = new WebMessage(
                            new LocalizableMessage(
                                "Failed to create collection '{0}'. Error was '{1}'",
                                collectionName,
                                e.getMessage()
                            ),
                            WebMessage.ERROR
                        );
                    }
                } catch (Exception e) {
                    log.error("Failed to create collection " + collectionName, e);

                    if (e instanceof DisplayableMessageException) {
                        DisplayableMessageException displayE = (DisplayableMessageException)e;
                        message = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
                    } else {
                        message = new WebMessage(
                            new LocalizableMessage(
                                "Failed to create collection '{0}'. Error was '{1}'",
                                collectionName,
                                e.getMessage()
                            ),
                            WebMessage.ERROR
                        );
                    }
                }
            }

            HubLocalizer localizer = getLocalizer();

            // The writer is created as a success writer even when validation failed or creation
            // was rejected, so clients must check Message and Error in the body.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
                writer.object();

                // message is still null when validation failed, because the creation block was
                // skipped, so in that case only ValidationErrors is written.
                if (message != null) {
                    JSONUtil.writeJsonMessage(writer, message, localizer);
                }

                // For example, a blank name gives
                // {"Error":true,"ValidationErrors":{"CollectionName":{...message...}}}, with each
                // field key holding its own nested message object.
                if (!errors.isEmpty()) {
                    writer.key("Error").value(true);
                    writer.key("ValidationErrors").object();

                    for (Map.Entry<String, WebMessage> entry : errors.entrySet()) {
                        writer.key(entry.getKey());
                        writer.object();
                        JSONUtil.writeJsonMessage(writer, entry.getValue(), localizer);
                        writer.endObject();
                    }

                    writer.endObject();
                }

                writer.endObject();
            }
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            log.error(ex.getMessage(), ex);
            handleException(ex);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

    /**
     * Inspect the supplied collection name and description and determine
     * whether or not they meet our validation criteria
     */
    private void validateFields(String collName, String description, HashMap<String, WebMessage> errors) {
        // test the collection name
        if (collName == null || collName.trim().length() == 0) {
            // A name that is null, empty or only whitespace gets the required-field error, and the
            // length checks below are skipped.
            errors.put(
                "CollectionName", new WebMessage(
                    new LocalizableMessage("The collection name is required.", collName),
                    WebMessage.ERROR
                )
            );

            log.info("Failed to create collection " + collName + " because the name was missing");
        } else {
            try {
                // Length is measured on the untrimmed name, so leading and trailing spaces count
                // toward both limits.
                int len = collName.length();
                if (len > HubCollectionService.MAX_CHARACTERS_NAME) {
                    throw new InputValidationException(
                        new LocalizableMessage(
                            "Collection name cannot be longer than {2} characters",
                            "collectionname",
                            collName,
                            Integer.valueOf(HubCollectionService.MAX_CHARACTERS_NAME)
                        ),
                        new String[]{"parameter", "value", "length"}
                    );
                }
                // The check is strict, so a name exactly MIN_CHARACTERS_NAME long passes.
                if (len < HubCollectionService.MIN_CHARACTERS_NAME) {
                    throw new InputValidationException(
                        new LocalizableMessage(
                            "Collection name must be greater than {2} characters",
                            "collectionname",
                            collName,
                            Integer.valueOf(HubCollectionService.MIN_CHARACTERS_NAME)
                        ),
                        new String[]{"parameter", "value", "length"}
                    );
                }
            } catch (InputValidationException e) {
                // Both length checks write to the CollectionName key, but at most one can throw,
                // so at most one of them is stored.
                errors.put("CollectionName", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
            }
        }

        try {
            // A null description, which includes a whitespace-only one cleared by submit, skips
            // this limit.
            if (description != null && description.length() > HubCollectionService.MAX_CHARACTERS_DESCRIPTION) {
                throw new InputValidationException(
                    new LocalizableMessage("Cannot be longer than {0} characters", Integer.toString(HubCollectionService.MAX_CHARACTERS_DESCRIPTION)),
                    new String[]{"collectiondescription"}
                );
            }
        } catch (InputValidationException e) {
            errors.put("CollectionDescription", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
        }
    }
}
