/*
 * Returns the activation history of the deployment named at construction, as JSON rows for a
 * logged-in caller. submit checks the login and reads the deployment summary. It then writes,
 * under "deployments", one positional array per activation: the localized friendly date, the raw
 * timestamp, the user name, a localized activate or deactivate message, the version and the
 * description. Permission failures are recorded on the audit, and success is marked only after the
 * writer closes without error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retrieves the activation log for the given deployment.
 */
public class JsonGetDeploymentLog extends JsonAction {
    private static final Logger log = LogManager.getLogger(JsonGetDeploymentLog.class);
    /**
     * Resolved once, when the action is constructed.
     */
    private final DeploymentService service = ServiceLocator.getInstance().getDeploymentService();
    private final String deploymentName;
    private final Audit audit;

    public JsonGetDeploymentLog(String deploymentName) {
        // Used both for the summary lookup and for the audit messages built below. It is not
        // checked for null.
        this.deploymentName = deploymentName;
        audit = new Audit(String.format("Read action log for deployment '%s'", deploymentName),
                          String.format("Cannot read action log for deployment '%s'", deploymentName),
                          AuditObjectType.ACTION_LOG,
                          AuditOperation.READ);
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("submit");
        // Built outside the try, so only later failures reach the audit and exception handlers.
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        audit.setAuthentication(ctx);
        try {
            assertLoggedIn(ctx);
            // The time zone and locale come from the request and shape only the friendly date
            // text.
            TimeZone tz = WebUtil.getTimezone(getRequest());
            Locale locale = WebUtil.getLocale(getRequest());
            Deployment deployment = service.getDeploymentSummary(deploymentName, ctx);
            List<DeploymentActivation> history = deployment.getActivationHistory();
            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {
                writer.object();
                writer.key("deployments").array();
                for (DeploymentActivation action : history) {
                    // Each row is an array rather than an object, so readers depend on the
                    // position of each value and the order of the writes below must be kept.
                    writer.array();
                    writer.value(localize(DateUtil.formatFriendlyDate(action.getActionDate(), tz, locale)));
                    // The numeric timestamp from getTime is written next to the friendly text, so
                    // the row carries a value that can be compared as a number.
                    writer.value(action.getActionDate().getTime());
                    writer.value(action.getUserName());
                    LocalizableMessage actionMessage;
                    if (action.isActivated()) {
                        EnumSet<DeploymentChannel> channels = action.getActivatedChannels();
                        // Typed as Object[] for LocalizableMessage's arguments but holding
                        // Strings. It is filled in the EnumSet's iteration order, which is the
                        // enum's declaration order.
                        Object[] args = new String[channels.size()];
                        int i = 0;
                        for (DeploymentChannel c : channels) {
                            args[i++] = localize(c.getFriendlyName());
                        }
                        // The template is chosen by channel count; for example, two channels give
                        // "Activated {0} and {1}". The five-placeholder template is used for every
                        // other count, zero included.
                        switch (args.length) {
                            case 1:
                                actionMessage = new LocalizableMessage("Activated {0}", args);
                                break;
                            case 2:
                                actionMessage = new LocalizableMessage("Activated {0} and {1}", args);
                                break;
                            case 3:
                                actionMessage = new LocalizableMessage("Activated {0}, {1} and {2}", args);
                                break;
                            case 4:
                                actionMessage = new LocalizableMessage("Activated {0}, {1}, {2}, and {3}", args);
                                break;
                            default:
                                actionMessage = new LocalizableMessage("Activated {0}, {1}, {2}, {3}, and {4}", args);
                        }
                    } else {
                        // A deactivation entry carries no channel names.
                        actionMessage = new LocalizableMessage("Deactivated");
                    }
                    writer.value(localize(actionMessage));
                    writer.value(action.getDeploymentVersion());
                    writer.value(action.getDeploymentDescription());
                    writer.endArray();
                }
                writer.endArray();
                writer.endObject();
            }
            // Reached only after the writer has closed, so a failure while writing leaves success
            // unset.
            audit.setSuccess();
        } catch (HubPermissionException ex) {
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {
            // Non-permission errors are logged with their stack trace and passed to
            // handleException without marking the audit.
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
