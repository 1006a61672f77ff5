/*
 * Deletes the entity named by Identifier and replies with one JSON message. The acting user's
 * token goes into the audit first. The posted identifier then sets the audit's object ID and
 * wording. A request naming the acting user is refused without a service call. Otherwise the user
 * service deletes the entity, and the success or error message is written through JSONUtil. A
 * permission denial is passed to handlePermissionsException instead.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes one user or API client named by Identifier. The same service call handles both kinds.
 */
public final class JsonAuthDelete extends JsonAction {
    public static final String URI = "/auth/delete";

    private static final Logger log = LogManager.getLogger(JsonAuthDelete.class);

    /**
     * Looked up once when the action is constructed and reused for its delete call.
     */
    private final UserService service = ServiceLocator.getInstance().getUserService();

    /**
     * These generic messages stay only until the identifier is read, then are replaced by wording
     * that names it.
     */
    private final Audit audit = new Audit(
            "Deleted user or API client",
            "Cannot delete user or API client",
            AuditObjectType.USER,
            AuditOperation.DELETE
    );

    public JsonAuthDelete() {
        this.setAudit(this.audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        HttpServletResponse response = this.getResponse();

        // The context has no target identity. The acting user is attached to the audit before the
        // request is parsed, so even a parse failure is attributed.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(this.getRequest()), null);
        this.audit.setAuthentication(ctx);

        try {
            JSONObject requestData = this.getRequestData();
            String identifier = requestData.getString("Identifier");

            JSONObject result;
            WebMessage message = null;

            if( identifier == null)
                throw new HubRuntimeException("Identifier must be supplied");

            // Set before the self-check and the delete, so a refusal or a failed delete is still
            // recorded against the target's ID.
            this.audit.setObjectID(Audit.getAuthenticationID(identifier));

            // Audit.isUser decides only the audit wording and object type. The delete call does
            // not depend on it.
            boolean isUser = Audit.isUser(identifier);

            // Only the API client branch changes the object type. Users keep the USER type given
            // in the constructor.
            if (isUser) {
                this.audit.overrideMessages(
                        String.format("Deleted user '%s'", identifier),
                        String.format("Cannot delete user '%s'", identifier)
                );
            } else {
                this.audit.overrideMessages(
                        String.format("Deleted API client '%s'", identifier),
                        String.format("Cannot delete API client '%s'", identifier),
                        AuditObjectType.API_CLIENT
                );
            }

            // Refuses self-deletion. String.equals is an exact, case-sensitive match against the
            // posted identifier.
            if (ctx.getUserRoles().getUserName().equals(identifier)) {
                // This refusal neither calls the service nor marks the audit as success or
                // failure.
                message = new WebMessage(
                        new LocalizableMessage(
                                "Cannot delete user '{0}'. Cannot delete yourself.",
                                new Object[]{identifier}
                        ),
                        WebMessage.ERROR
                );
            } else {
                try {
                    this.service.deleteAuthenticationEntity(identifier, ctx);
                    message = new WebMessage(
                            new LocalizableMessage(
                                    "Authentication '{0}' has been deleted.",
                                    new Object[]{identifier}
                            ),
                            WebMessage.MESSAGE
                    );
                    // Reached only when the delete call returns without throwing, so the audit
                    // records success only for a real deletion.
                    this.audit.setSuccess();
                } catch (UserNotFoundException e) {   //There is no user with this identifier
                    log.error("Cannot find user " + identifier);
                    // A missing entity is reported to the caller and logged, but the audit is not
                    // marked as failed.
                    message = new WebMessage(
                            new LocalizableMessage("Can not find the authentication '{0}'.",
                                    new Object[]{identifier}
                            ),
                            WebMessage.ERROR
                    );
                } catch (HubPermissionException ex) {
                    // Permission denials are the only delete failures recorded as audit failures.
                    this.audit.setFail(ex);
                    log.error(ex.getMessage(), ex);
                    handlePermissionsException(ex);
                } catch (Exception e) {
                    // The reply gives only the identifier. The exception's details go to the log,
                    // not to the caller.
                    message = new WebMessage(
                            new LocalizableMessage(
                                    "Failed to delete authentication '{0}'.",
                                    new Object[]{identifier}
                            ),
                            WebMessage.ERROR
                    );
                    log.error("Failed to delete authentication " + identifier, e);
                }
            }

            // Whichever message the branch above set becomes the body. Since it is written as a
            // success response, the caller tells outcomes apart by the message type, ERROR or
            // MESSAGE, not by the status.
            result = JSONUtil.toJsonMessage(message, this.getLocalizer());
            JSONUtil.writeJSONSuccess(response, result);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Reached by the missing-Identifier check and by failures while reading the request or
            // writing the reply. The audit is not marked failed on this path.
            handleException(ex);
        }
    }

}
