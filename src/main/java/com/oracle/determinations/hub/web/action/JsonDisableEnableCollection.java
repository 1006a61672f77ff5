/*
 * Handles a JSON request that switches one named collection between enabled and disabled, then
 * writes a single result message back. submit reads CollectionName and Action from the request
 * body and looks the collection up only to attach its id to the audit record. It then calls the
 * collection service's changeStatus with the caller's own permission context. Missing collections
 * and other service failures become an error message inside a normal JSON reply. Permission
 * denials go to handlePermissionsException and mark the audit failed, and any other error goes to
 * handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for an action that disables or enables a collection
 */
public final class JsonDisableEnableCollection extends JsonAction
{
    public static final String URI = "/collections/enabledisable";

    private static final Logger log = LogManager.getLogger( JsonDisableEnableCollection.class);
    
    /**
     * Only these two Action values are accepted; they serve as switch labels below, so they must
     * stay compile-time constants.
     */
    private static final String ENABLE_ACTION = "enable";
    private static final String DISABLE_ACTION = "disable";
    
    private final HubCollectionService service = ServiceLocator.getInstance().getHubCollectionService();
    /**
     * Each action object gets its own Audit, which submit then fills in: object id, collection
     * name detail, per-action messages and the outcome.
     */
    private final Audit audit = new Audit("Enable or disable collection", "Cannot enable or disable collection", AuditObjectType.COLLECTION, AuditOperation.UPDATE, log);
    
    public JsonDisableEnableCollection()
    {
    	super();
    	// setAudit hands this same Audit object to JsonAction, so the base action sees everything
    	// submit later records on it.
    	setAudit( audit);
    }
    
    @Override
    public void submit() throws ServletException, IOException
    {
        HttpServletResponse response = getResponse();
        
        // The context carries the caller's token but no collection name. It goes onto the audit
        // first so that even a request that fails early is attributed to the caller.
        PermissionContext ctx = new PermissionContext( WebUtil.getAuthenticationToken( getRequest()), null);
        audit.setAuthentication(ctx);
        
        WebMessage message = null;
        try
        {
            JSONObject requestData = getRequestData();

            // A missing name is rejected by the check below with a HubRuntimeException, which the
            // outer generic catch passes to handleException.
            String name = requestData.getString("CollectionName");
            String action = requestData.getString("Action");
            
            if (name == null)
            {
                throw new HubRuntimeException("User name must be supplied");
            }
            
            // The internal system context is used only to find the id for the audit record. If the
            // collection is missing, coll is null, the audit gets no object id, and the not-found
            // case is left to the changeStatus catch below.
            HubCollection coll = service.getCollectionByName(name, PermissionContext.getInternalSystemPermissionContext());
            if (coll != null) audit.setObjectID(coll.getId());
            audit.addDetail("collectionName", name);
            
            // Any Action other than the two constants reaches default and throws before a reply is
            // written, so the outer catch answers the request.
            switch (action) 
            {
                case ENABLE_ACTION:
                    // Replaces the generic audit texts with ones naming the collection; for
                    // example, the name "Sales" gives "Enable collection 'Sales'".
                    audit.overrideMessages(String.format("Enable collection '%s'", name), 
                    		               String.format("Cannot enable collection '%s'", name),
                    		               AuditObjectType.COLLECTION, AuditOperation.UPDATE);
                    try 
                    {
                        // status 0 enables the collection
                        service.changeStatus(name, HubCollection.STATUS_ENABLED, ctx);
                        message = new WebMessage(new LocalizableMessage("Collection '{0}' has been enabled.", name), WebMessage.MESSAGE);
                        // setSuccess runs only after changeStatus returns; on any caught failure
                        // the audit is left without success.
                        audit.setSuccess();
                    }
                    catch (CollectionNotFoundException e)
                    {
                        // CollectionNotFoundException must be caught before Exception, or this
                        // would not compile. Other failures here, apart from permission denials,
                        // still produce a normal JSON reply with a severity-2 message.
                        log.error("Cannot find collection " + name);
                        message = new WebMessage(new LocalizableMessage("Can not find the collection '{0}'.", name), WebMessage.ERROR);
                    }
                    catch (HubPermissionException e)
                    {
                        // Rethrown so the generic Exception catch below does not turn a permission
                        // denial into an ordinary error message; the outer catch handles it
                        // instead.
                        throw e;
                    }
                    catch (Exception e)
                    {
                        message = new WebMessage(new LocalizableMessage("Failed to update the collection '{0}'.", name), WebMessage.ERROR);
                        log.error("Failed to update collection " + name, e);
                    }
                    break;
                case DISABLE_ACTION:
                    audit.overrideMessages(String.format("Disable collection '%s'", name), 
                   		                   String.format("Cannot disable collection '%s'", name),
                   		                   AuditObjectType.COLLECTION, AuditOperation.UPDATE);
                    try 
                    {
                        // status 1 disables the collection
                        service.changeStatus(name, HubCollection.STATUS_DISABLED, ctx);
                        message = new WebMessage(new LocalizableMessage("Collection '{0}' has been disabled.", name), WebMessage.MESSAGE);
                        audit.setSuccess();
                    } 
                    catch (CollectionNotFoundException e)
                    {
                        log.error("Cannot find collection " + name);
                        message = new WebMessage(new LocalizableMessage("Can not find the collection '{0}'.", name), WebMessage.ERROR);
                    }
                    catch (HubPermissionException e)
                    {
                        throw e;
                    }
                    catch (Exception e)
                    {
                        message = new WebMessage(new LocalizableMessage("Failed to update the collection '{0}'.", name), WebMessage.ERROR);
                        log.error("Failed to update collection " + name, e);
                    }
                    break;
                default:
                    throw new HubRuntimeException("Action must be enable or disable");
            }

            // Only the two cases that set message reach this point, so message is non-null here.
            // The success writer is used even when message has ERROR severity.
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
            {
                writer.object();
                JSONUtil.writeJsonMessage(writer, message, getLocalizer());
                writer.endObject();
            }
        }
        catch (HubPermissionException ex)
        {   
        	// Only permission denials mark the audit as failed; other exceptions go straight to
        	// logging and handleException.
        	audit.setFail(ex);
            handlePermissionsException(ex);
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }

    }

    
}
