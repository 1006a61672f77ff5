/*
 * Builds a JSON list of readable descriptions for one deployment's activations that the statistics
 * service reports as due to die. The constructor resolves the deployment name to its numeric id
 * and prepares a READ audit keyed to that id. submit then checks the login, fetches the aggregates
 * and writes {"data": [...]} with one localized string per aggregate. Each description is chosen
 * first by product type, then by function type, and for web interviews also by function version.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.StatisticsService;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonGetDeploymentActivationsDueToDie extends JsonAction {

    private static final Logger LOGGER = LogManager.getLogger(JsonGetDeploymentActivationsDueToDie.class);

    private static final String JSON_KEY_DATA = "data";

    private final int deploymentId;

    private final StatisticsService statisticsService = ServiceLocator.getInstance().getStatisticsService();

    private final Audit audit;

    /**
     * Resolving the name here means an unknown deployment stops the action before any request is
     * handled; the id kept in deploymentId is used by both the statistics query and the audit.
     */
    public JsonGetDeploymentActivationsDueToDie(String deploymentName) {

        Deployment deployment = ServiceLocator.getInstance()._getDeploymentDAO().findDeployment(deploymentName);

        if(deployment == null) {

            throw new HubRuntimeException("No such deployment");

        } else {

            this.deploymentId = deployment.getIdentity();
            // The audit has an empty success message and a failure message naming the id, for
            // example "Cannot read obsolete activations for deployment with id 42".
            audit = new Audit("", String.format("Cannot read obsolete activations for deployment with id %d", deploymentId), AuditObjectType.DEPLOYMENT, AuditOperation.READ);
            audit.setObjectID(deploymentId);
            setAudit(audit);
        }
    }

    @Override
    public void submit() throws ServletException, IOException {

        LOGGER.debug("Handling request to retrieve activations due to die for deployment");

        try {

            // The permission context comes from the request's authentication token and is attached
            // to the audit before the login check, so a failed check is audited with the caller.
            PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
            audit.setAuthentication(ctx);

            assertLoggedIn(ctx);

            TimeZone tz = WebUtil.getTimezone(getRequest());
            Locale locale = WebUtil.getLocale(getRequest());

            // The query runs before the success writer is created, so if it fails, control goes
            // straight to the catch blocks.
            List<FunctionStatisticsAggregate> obsoleteInfo = statisticsService.getUsedActivationsDueToDie(deploymentId);

            try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse())) {

                writer.object();

                writer.key(JSON_KEY_DATA).array();

                for (FunctionStatisticsAggregate info : obsoleteInfo) {

                    // The last-used date is formatted for the caller's time zone and locale, then
                    // localized and passed as argument {1} of every description below.
                    String dateText = localize(DateUtil.formatFriendlyDate(info.getLastUsed(), tz, locale));

                    LocalizableMessage description;

                    // For web determinations, interviews are described by version and every other
                    // function type gets the JavaScript sessions text.
                    if (info.getProductType() == SessionProductType.WEB_DETERMINATIONS) {

                        if(info.getFunctionType() == SessionFunctionType.INTERVIEW) {

                            // The versions "12.2.7" and "11.0" have their own texts, and any other
                            // version falls to the default text, "12.2.5" and "12.2.11" included.
                            // For example, version "12.2.11" gives "Latest version Interviews
                            // version 12.2.11 (last updated ...)". A null version makes this
                            // string switch throw NullPointerException, which the generic catch
                            // handles.
                            switch(info.getFunctionVersion()) {

                                case "12.2.7":
                                    description = new LocalizableMessage("JavaScript Embedded Interviews API version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                    break;

                                case "11.0":
                                    description = new LocalizableMessage("August 2016 Interviews version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                    break;

                                case "12.2.5":
                                // Deliberate fall through
                                case "12.2.11":
                                // Deliberate fall through
                                default:
                                    description = new LocalizableMessage("Latest version Interviews version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                    break;
                            }
                        } else {

                            description = new LocalizableMessage("JavaScript sessions version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                        }

                    } else {

                        // Other products are described by function type. A type other than ANSWER,
                        // INTERVIEW, ASSESS or BATCH throws, which abandons the whole list instead
                        // of skipping one entry.
                        switch (info.getFunctionType()) {

                            case ANSWER:
                                description = new LocalizableMessage("Answer Service version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                break;

                            case INTERVIEW:
                                description = new LocalizableMessage("Interview Service version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                break;

                            case ASSESS:
                                description = new LocalizableMessage("Assess Service version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                break;

                            case BATCH:
                                description = new LocalizableMessage("Batch Service version {0} (last updated {1})", info.getFunctionVersion(), dateText);
                                break;

                            default:
                                throw new Exception("unrecognised session function type");
                        }
                    }

                    writer.value(localize(description));
                }

                writer.endArray();
                writer.endObject();
            }
        } catch (HubPermissionException ex) {

            // A permission failure is recorded on the audit before the shared handler responds.
            // Other exceptions are logged and passed to handleException; the try-with-resources
            // has already closed the writer.
            audit.setFail(ex);
            handlePermissionsException(ex);
        } catch (Exception ex) {

            LOGGER.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }
}
