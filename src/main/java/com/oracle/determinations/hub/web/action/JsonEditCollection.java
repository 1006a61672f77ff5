/*
 * Handles a JSON request that edits an existing collection's name, description, user role
 * assignments and deployment channels. submit parses the request and validates name and
 * description lengths into a field-keyed error map. When that map has entries, it replies with
 * them as ValidationErrors. Otherwise it loads the collection by id, records old and new values on
 * the Audit, and applies the edit through the collection service and the channels through the
 * deployment service. It then reissues the caller's authentication token. Failures during that
 * work become a message inside a normal JSON reply, while exceptions raised outside it go to
 * handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditDetailUtil;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.DisplayableMessageException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for an action that edits a collection
 */

public final class JsonEditCollection extends JsonAction
{
    public static final String URI = "/collections/edit";

    private static final Logger log = LogManager.getLogger(JsonEditCollection.class);

    /**
     * collService does the lookup and edit, userService reads users' current roles and rebuilds
     * the caller's token, and deploymentService reads and writes channel settings.
     */
    private final HubCollectionService collService = ServiceLocator.getInstance().getHubCollectionService();
    private final UserService userService = ServiceLocator.getInstance().getUserService();
    private final DeploymentService deploymentService = ServiceLocator.getInstance().getDeploymentService();

    /**
     * One Audit per action object; submit records old and new name, description, lock flag,
     * channels and changed users on it, and it is logged with the outcome.
     */
    private final Audit audit = new Audit("Updated collection", "Cannot update collection", AuditObjectType.COLLECTION, AuditOperation.UPDATE);
    
    public JsonEditCollection()
    {
    	super();
    	setAudit( audit);
    }
    
    @Override
    public void submit() throws ServletException, IOException
    {
        HttpServletResponse response = getResponse();

        // Kept in a local variable because it is the audit identity, and after a successful edit
        // it is replaced by a freshly built token for the same user.
        AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
        audit.setAuthentication( auth);
        WebMessage message = null;
        HubLocalizer localizer = this.getLocalizer();
        
        // users and channels stay null when the request omits Users or Channels. Null then means
        // leave unchanged: it selects the shorter editCollection call and skips the channel
        // update.
        SortedMap<String, List<String>> users = null;
        EnumSet<DeploymentChannel> channels = null;
        // Stays true when OverrideDefaults is absent, and only matters when Channels is present.
        boolean allowOverride = true;
        try
        {
            JSONObject requestData = getRequestData();

            // A missing CollectionId reads as 0 and is rejected just below, before the audit gets
            // an object id.
            int collectionId = requestData.optInt("CollectionId", 0);
            String collectionName = requestData.optString("CollectionName");
            // Recorded as sent, before any check, so the audit carries the requested name even
            // when validation later fails.
            audit.recordNewValue("name", collectionName);
            String collectionDescription = requestData.optString("CollectionDescription");
            HashMap<String, WebMessage> errors = new HashMap<>();

            //Check inputs
            if (collectionId == 0)
            {
                throw new HubRuntimeException("Collection id must be supplied");
            }
            
            audit.setObjectID( collectionId);
            
            if (collectionName != null && collectionName.length() > 0) 
            {
            	audit.overrideMessages(String.format("Updated collection '%s'", collectionName),
            			               String.format("Cannot update collection '%s'", collectionName));
            }
            // A blank description becomes null. For example, "   " is recorded as null and skips
            // the length check in validateFields.
            if (collectionDescription != null && collectionDescription.trim().length() == 0) collectionDescription = null;
            audit.recordNewValue("description", collectionDescription);
            
            // Get users and roles
            if (requestData.has("Users"))
            {
                JSONArray usersArr = requestData.getJSONArray("Users");
                users = new TreeMap<>();
                // Each element must be a JSONObject, or the cast throws and the outer catch passes
                // the error to handleException. An entry whose Identifier or Roles comes back
                // null, or whose Roles array is empty, is dropped. The TreeMap keeps names sorted,
                // and a repeated Identifier overwrites the earlier entry.
                for (Object userObj : usersArr)
                {
                    JSONObject nameRolesObj = (JSONObject)userObj;
                    String userName = nameRolesObj.optString("Identifier");
                    JSONArray roleArr = nameRolesObj.optJSONArray("Roles");
                    if (userName != null && roleArr != null)
                    {
                        List<String> roles = new ArrayList<>(roleArr.length());
                        for (int i = 0; i < roleArr.length(); i++)
                        {
                            roles.add(roleArr.getString(i));
                        }
                        if (!roles.isEmpty())
                        {
                            users.put(userName, roles);
                        }
                    }
                }
            }
            
            // Get deployment channels
            if (requestData.has("Channels"))
            {
                JSONArray channelsArr = requestData.getJSONArray("Channels");
                channels = EnumSet.noneOf(DeploymentChannel.class);
                for (Object channel : channelsArr)
                {
                    // EnumSet drops duplicate channels. Each element must be a String for the cast
                    // to succeed before DeploymentChannel.fromString converts it.
                    channels.add(DeploymentChannel.fromString((String)channel));
                }
            }
            
            if (requestData.has("OverrideDefaults"))
            {
                allowOverride = requestData.optBoolean("OverrideDefaults");
                // Audited as the negation: OverrideDefaults false is recorded as lock channels
                // true.
                audit.recordNewValue("lock channels for existing deployments", !allowOverride);
            }
            // Validate fields
            validateFields(collectionName, collectionDescription, errors);

            // Built with the requested name, which may be empty. assertLoggedIn runs even when
            // there are validation errors.
            PermissionContext ctx = new PermissionContext(auth, collectionName);
            assertLoggedIn(ctx);
            if (errors.isEmpty())
            {
                try
                {
                    // Found by id rather than name, which is what allows a rename: the stored name
                    // becomes oldName and the request's name is the new one.
                    HubCollection existingCollection = collService.getCollectionById(collectionId, ctx);
                    if (existingCollection == null)
                    {
                        throw new CollectionNotFoundException(collectionName, "Collection could not be found");
                    }
                    
                    // Update audit log - update and rename or just update
                    String oldName = existingCollection.getName();
                    // Old values are read before editCollection runs, so the audit compares state
                    // before and after the edit.
                    audit.recordOldValue("name", oldName);
                    audit.recordOldValue("description", existingCollection.getDescription());
                    audit.recordOldValue("lock channels for existing deployments", !deploymentService.allowChannelOverrides(oldName, ctx));
                    EnumSet<DeploymentChannel> oldChannels = deploymentService.getDeploymentChannelsForCollection(oldName, ctx);
                    audit.recordChange("channels", oldChannels, channels);

                    // These are the users currently in the collection. Each one still listed in
                    // the request is removed below, and when the request lists users, whoever is
                    // left is audited with an empty role list as removed.
                    List<String> oldUsers = Audit.getUsers( oldName);
                	// Maps each user to new roles that differ from the old ones; removed users get
                	// an empty list.
                	SortedMap<String, List<String>> changedUsers = new TreeMap<>();
                    if (users != null)
                    {
                        for( String n: users.keySet())
                        {
                            List<String> roles = users.get(n);
                            // A name that matches no entity is skipped entirely: it is neither
                            // audited as changed nor taken out of oldUsers.
                            AuthenticationEntity user = userService.getAuthEntity( n, ctx);
                            if (user != null)
                            {
                                String userName = user.getIdentifier();
                                Set<String> oldRoles = user.getPermissions().getRolesForCollection( oldName);
                                // A user is audited as changed only when they already have a
                                // non-null role set for the old name and Audit.hasChanged reports
                                // a difference.
                                if (oldRoles != null && Audit.hasChanged( oldRoles, roles)) changedUsers.put( n, roles);
                                // oldUsers is matched by the entity's identifier, while
                                // changedUsers is keyed by the request name n.
                                if (oldUsers.contains( userName)) oldUsers.remove( userName);
                            }
                        }
                    }
             
                    // add any users that have now been removed
                    if (users != null) for (String oldUser: oldUsers) changedUsers.put( oldUser, new ArrayList<>());

                    // The users detail is added only when at least one user changed or was
                    // removed.
                    if (changedUsers.size() > 0) audit.addDetail( "users", AuditDetailUtil.normalizeUserRoles( changedUsers), false);

                    // The name change can only be detected because the old name was recorded
                    // above; the rename texts print a null name as empty.
                    if (audit.hasRecordedDetailChanged( "name"))
                    {
                    	audit.overrideMessages(String.format("Updated and renamed collection from '%s' to '%s'", oldName == null ? "" : oldName, collectionName == null ? "" : collectionName), 
                    			               String.format("Cannot update and rename collection '%s'", oldName == null ? "" : oldName));
                    }
                    
                    // An empty request name keeps the stored name for the edit, the channel update
                    // and the reply. This runs after the rename check, and after ctx was built
                    // with the empty name.
                    if (StringUtils.isEmpty( collectionName)) collectionName = existingCollection.getName(); 
                    if (users == null)
                    {
                        collService.editCollection(collectionId, collectionName, collectionDescription, ctx);
                    }
                    else
                    {
                        collService.editCollection(collectionId, collectionName, collectionDescription, users, ctx);
                    }

                    // update channels
                    if (channels != null)
                    {
                        // Keyed by the possibly new name, so it runs after editCollection has
                        // applied any rename.
                        deploymentService.setDeploymentChannelsForCollection(collectionName, channels, allowOverride, ctx);
                    }
                    
                    message = new WebMessage(new LocalizableMessage(
                        "Collection '{0}' updated successfully. Users should log off and log on again for any new permissions to take effect.",
                        collectionName), WebMessage.MESSAGE);
                    // Marked successful before the token refresh. If the refresh throws, the catch
                    // below replaces the success message with an error, but the audit stays
                    // successful.
                    audit.setSuccess();
                    
                    // Refresh the authentication token for the current user
                    AuthenticationEntity thisUser = userService.getUser(auth.getUserName(), PermissionContext.getInternalSystemPermissionContext());
                    auth = AuthenticationToken.makeTokenForUser(thisUser);
                    WebUtil.setAuthenticationToken(getRequest(), getResponse(), auth);
                }
                catch (CollectionNotFoundException e)
                {
                    log.error("Cannot find collection " + collectionName);
                    // Built without an explicit severity, unlike the other replies here.
                    message = new WebMessage(new LocalizableMessage("Can not find the collection '{0}'.", collectionName));
                }
                catch (Exception e)
                {
                    log.error("Failed to update collection " + collectionName, e);
                    // A DisplayableMessageException supplies its own user-facing text; anything
                    // else gets the generic failure text.
                    if (e instanceof DisplayableMessageException)
                    {
                        DisplayableMessageException displayE = (DisplayableMessageException)e;
                        message = new WebMessage(displayE.getDisplayableMessage(), WebMessage.ERROR);
                    }
                    else
                    {
                        message = new WebMessage(
                            new LocalizableMessage("Failed to update collection '{0}'", collectionName),
                            WebMessage.ERROR);
                    }
                }

                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
                {
                    writer.object();
                    JSONUtil.writeJsonMessage(writer, message, localizer);
                    writer.endObject();
                }
            }
            else
            {
                // The validation reply sets Error true and holds one object per failing field,
                // e.g. {"Error":true,"ValidationErrors":{"CollectionName":{...}}}. Nothing is
                // changed and the audit is not marked as a success.
                try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
                {
                    writer.object();
                    writer.key("Error").value(true);
                    writer.key("ValidationErrors").object();
                    for (Map.Entry<String, WebMessage> entry : errors.entrySet())
                    {
                        writer.key(entry.getKey());
                        writer.object();
                        JSONUtil.writeJsonMessage(writer, entry.getValue(), localizer);
                        writer.endObject();
                    }
                    writer.endObject();
                    writer.endObject();
                }
            }
        }
        catch (HubPermissionException ex)
        {
        	// Only a HubPermissionException raised outside the inner try lands here; unlike other
        	// errors, it marks the audit failed.
        	audit.setFail( ex);
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

    /**
     * Fills errors under CollectionName and CollectionDescription, the keys the reply sends back
     * inside ValidationErrors. A null or blank name is not length-checked. The inner catch lets
     * the description still be checked after a name error, while a description error is caught by
     * the outer catch.
     */
    private void validateFields(String collName, String newDescription, HashMap<String, WebMessage> errors)
    {
        try
        {
            if (collName != null && collName.trim().length() > 0)
            {
                try
                {
                    int len = collName.length();
                    // Both bounds apply to the untrimmed length, so surrounding spaces count. The
                    // limit is the third message argument, matching the {2} placeholder.
                    if (len > HubCollectionService.MAX_CHARACTERS_NAME)
                    {
                        throw new InputValidationException(
                            new LocalizableMessage("Collection name cannot be longer than {2} characters",
                                (Object)"collectionname", collName, HubCollectionService.MAX_CHARACTERS_NAME),
                            "parameter",
                            "value",
                            "length");
                    }
                    if (len < HubCollectionService.MIN_CHARACTERS_NAME)
                    {
                        throw new InputValidationException(
                            new LocalizableMessage("Collection name must be greater than {2} characters",
                                (Object)"collectionname", collName, HubCollectionService.MIN_CHARACTERS_NAME),
                            "parameter",
                            "value",
                            "length");
                    }
                }
                catch (InputValidationException e)
                {
                    errors.put("CollectionName", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
                }
            }

            if (newDescription == null)
            {
                return;
            }
            // Only an upper bound applies to the description, which submit has already nulled if
            // it was blank.
            if (newDescription.length() > HubCollectionService.MAX_CHARACTERS_DESCRIPTION)
            {
                throw new InputValidationException(
                    new LocalizableMessage("Cannot be longer than {0} characters",
                        Integer.toString(HubCollectionService.MAX_CHARACTERS_DESCRIPTION)),
                    "Description");
            }
        }
        catch (InputValidationException e)
        {
            errors.put("CollectionDescription", new WebMessage(e.getDisplayableMessage(), WebMessage.ERROR));
        }
    }

}
