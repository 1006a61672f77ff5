/*
 * Writes, as JSON, one localized description for each used activation of a deployment that the
 * statistics service reports as due to stop running. The deployment id is fixed at construction,
 * where the audit's failure message and object id are also set. submit builds a permission context
 * and requires a logged-in user. It then formats each aggregate's last-used date in the request's
 * time zone and locale and picks a description text. WEB_DETERMINATIONS interview aggregates are
 * described by function version, other WEB_DETERMINATIONS aggregates as JavaScript sessions, and
 * all remaining product types by function type. Permission errors are recorded on the audit and
 * sent to the permission handler; other errors are logged and passed to handleException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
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

/**
 * JSON data source describing the used activations of a deployment that are due to stop running.
 */
public class JsonGetDeploymentActivationsDueToDie extends JsonAction
{
   private static final Logger LOGGER = LogManager.getLogger(JsonGetDeploymentActivationsDueToDie.class);

   /**
    * Key of the single array in the response object, giving a shape like {"data":["...","..."]}.
    */
   private static final String JSON_KEY_DATA = "data";
   
   private final int deploymentId;
   
   private final StatisticsService statisticsService;
   
   private final Audit audit;
   
   /**
    * Constructs a {@link JsonGetDeploymentActivationsDueToDie} action for the specified deployment ID.
    */
   public JsonGetDeploymentActivationsDueToDie(final int deploymentId)
   {
      this.statisticsService = ServiceLocator.getInstance().getStatisticsService();
      this.deploymentId = deploymentId;
      // The success message is empty and only the failure text names the deployment; for example,
      // id 42 gives "Cannot read obsolete activations for deployment with id 42".
      audit = new Audit("", String.format("Cannot read obsolete activations for deployment with id %d", deploymentId), 
         AuditObjectType.DEPLOYMENT, AuditOperation.READ);
      audit.setObjectID(deploymentId);
      setAudit(audit);
   }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void submit() throws ServletException, IOException
   {
      LOGGER.debug("Handling request to retrieve activations due to die for deployment");
      try
      {
         final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
         audit.setAuthentication(ctx);
         // Checked before any statistics are read or any response is written.
         assertLoggedIn(ctx);
         final TimeZone tz = WebUtil.getTimezone(getRequest());
         final Locale locale = WebUtil.getLocale(getRequest());
         final List<FunctionStatisticsAggregate> obsoleteInfo = this.statisticsService.getUsedActivationsDueToDie(this.deploymentId);
         try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse()))
         {
            writer.object();
            writer.key(JSON_KEY_DATA).array();
            for (final FunctionStatisticsAggregate info : obsoleteInfo)
            {
               LocalizableMessage description;
               // The friendly date is localized once per aggregate and becomes placeholder {1} in
               // whichever description is chosen below; the function version is always placeholder
               // {0}.
               final String dateText = this.localize(DateUtil.formatFriendlyDate(info.getLastUsed(), tz, locale));
               if (info.getProductType() == SessionProductType.WEB_DETERMINATIONS)
               {
                  if (info.getFunctionType() == SessionFunctionType.INTERVIEW)
                  {
                     // Only "11.0" and "12.2.7" get their own texts. "12.2.5", "12.2.11" and any
                     // other version string fall through to the default text. A null version would
                     // make the string switch throw NullPointerException, which the general catch
                     // below handles.
                     switch (info.getFunctionVersion())
                     {
                     case "11.0":
                        description = new LocalizableMessage("August 2016 Interviews version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                       break;
                     case "12.2.7":
                        description = new LocalizableMessage("JavaScript Embedded Interviews API version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                       break;
                     case "12.2.5":
                     case "12.2.11":
                     default:
                        // This is the last case in the switch, so no break is needed.
                        description = new LocalizableMessage("Latest version Interviews version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                     }
                  }
                  else
                  {
                    // Any WEB_DETERMINATIONS function type other than INTERVIEW gets the
                    // JavaScript sessions text.
                    description = new LocalizableMessage("JavaScript sessions version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                  }
               }
               else
               {
                  // For every other product type, only ANSWER, INTERVIEW, ASSESS and BATCH have
                  // texts. Any other function type throws here, so one unrecognised aggregate ends
                  // the whole response through the general catch below.
                  switch (info.getFunctionType())
                  {
                  case ANSWER:
                    description = new LocalizableMessage("Answer Service version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                    break;
                  case INTERVIEW:
                    description = new LocalizableMessage("Interview Service version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                    break;
                  case ASSESS:
                    description = new LocalizableMessage("Assess Service version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                    break;
                  case BATCH:
                    description = new LocalizableMessage("Batch Service version {0} (last updated {1})", new Object[]{info.getFunctionVersion(), dateText});
                    break;
                  default:
                     throw new Exception("unrecognised session function type");
                  }
               }
               // The chosen message is localized as a whole, so the "data" array holds plain
               // strings.
               writer.value(this.localize(description));
            }
            writer.endArray();
            writer.endObject();
         }
         
      }
      catch (final HubPermissionException ex)
      {
         audit.setFail(ex);
         this.handlePermissionsException(ex);
      }
      catch (final Exception ex)
      {
         // The exception's own message is used as the log text, with the exception attached for
         // its stack trace.
         LOGGER.error(ex.getMessage(), ex);
         handleException(ex);
      }
   }

}
