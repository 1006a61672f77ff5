/*
 * Returns connection details as JSON in one of two modes. A request that is not a JSON post gets
 * every connection under "services". A JSON post gets the single connection named by "ServiceId"
 * under "dataservice". Both modes first require a logged-in caller who holds
 * VIEW_DATASERVICE_DETAIL, and both finish with "AllCollections", the collection names returned
 * for that operation. getJsonDataService renders one connection as an object whose keys depend on
 * its type. Both helpers write into a writer that submit has already positioned at a value.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSON resource for details on an individual data service, or on all data services.
 */
public class JsonGetDataServiceDetails extends JsonAction
{
   public static final String URI = "/dataservice";
   
   private static final Logger log = LogManager.getLogger(JsonGetDataServiceDetails.class);

   private final Audit audit = new Audit("Read connection", 
         "Cannot read connection", AuditObjectType.CONNECTION, AuditOperation.READ);

   public JsonGetDataServiceDetails()
   {
      setAudit(audit);
   }

   /**
    * @see com.oracle.determinations.hub.web.action.JsonAction#submit()
    */
   @Override
   public void submit() throws ServletException, IOException
   {
      log.debug("submit called for dataservice");
      final HttpServletResponse response = getResponse();
      // The messages are changed before the try block, so a failure in list mode is recorded with
      // the all-connections wording.
      if (!isJSONPost())
      {
         audit.overrideMessages("Read all connections", "Cannot read all connections");
      }
      final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
      audit.setAuthentication(ctx);
      try
      { 
         assertLoggedIn(ctx);
         final TimeZone tz = WebUtil.getTimezone(getRequest());
         final Locale locale = WebUtil.getLocale(getRequest());
         // This explicit permission check turns a missing permission into a
         // HubPermissionException, which the catch below records on the audit.
         if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, SecuredOperation.VIEW_DATASERVICE_DETAIL))
         {
            throw new HubPermissionException(new LocalizableMessage("You do not have permission to view connections"));
         }
         if (!isJSONPost())
         {
            final DataServiceService serviceService = ServiceLocator.getInstance().getDataServiceService();
            final List<DataService> services = serviceService.getAll(ctx, null);
            try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
            {
               writer.object();
               writer.key("services").array();
               for (final DataService s : services)
               {
                  getJsonDataService(writer, s, tz, locale);
               }
               writer.endArray();
               // The key is written here and its value, an array, is written by the helper. This
               // keeps exactly one value after each key.
               writer.key("AllCollections");
               writeAllCollectionsJson(writer,ctx);
               writer.endObject();
            }
            audit.setSuccess();
         }
         else
         {
            final JSONObject jsonData = getRequestData();
            // Unlike list mode, this mode reads the connection id from the request body.
            final int dataServiceId = jsonData.getInt("ServiceId");
            // The id is named in both messages first; the connection's name replaces it below only
            // if a connection is found.
            audit.overrideMessages(String.format("Read connection with id %d", dataServiceId), String.format("Cannot read connection with id %d", dataServiceId));
            final DataService dataService = ServiceLocator.getInstance().getDataServiceService().getById(dataServiceId, ctx);
            if (dataService != null)
            {
               audit.overrideMessages(String.format("Read connection '%s'", dataService.getName()), String.format("Cannot read connection '%s'", dataService.getName()));
               audit.setObjectID(dataService.getId());
               
               try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
               {
                  writer.object();
                  writer.key("dataservice");
                  getJsonDataService(writer, dataService, tz, locale);
                  writer.key("AllCollections");
                  writeAllCollectionsJson(writer,ctx);
                  writer.endObject();
               }
               audit.setSuccess();
               
            }
            else
            {
               // When no connection has the id, the response still uses the success writer but
               // contains only "AllCollections", with no "dataservice" key.
               try (final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
               {
                  writer.object();
                  writer.key("AllCollections");
                  writeAllCollectionsJson(writer,ctx);
                  writer.endObject();
               }
            }


         }
      }
      catch (final HubPermissionException e)
      {
         this.audit.setFail(e);
         handlePermissionsException(e);
      }
      catch (final Exception e)
      {
         handleException(e);
      }
   }

   /**
    * Writes the collection names from getCollectionsForNewObject for VIEW_DATASERVICE_DETAIL as
    * one JSON array. It must be called where the writer expects a value, such as right after a
    * key.
    */
   private void writeAllCollectionsJson(JSONWriter writer, PermissionContext ctx)
         throws HubPermissionException, HubRuntimeException
   {
      Set<String> allCollections = ServiceLocator.getInstance().getUserService().getCollectionsForNewObject(SecuredOperation.VIEW_DATASERVICE_DETAIL, ctx);
      writer.array().values(allCollections).endArray();
   }

   
   /**
    * Writes one connection as a JSON object. The common keys come first. isRightNowType
    * connections add cxSiteName, sharedSecret and hasRNSharedSecret. Web service and metadata-only
    * connections add the WS fields. passwordRequired is written in both branches of the last if,
    * so every object has it.
    */
   private void getJsonDataService(final JSONWriter writer, final DataService dataService, final TimeZone tz, final Locale locale) throws HubRuntimeException
   {
      writer.object();
      writer.key("id").value(dataService.getId());
      writer.key("name").value(dataService.getName());
      // Both the raw name and the name passed through TemplateUtil.html are sent, under "name" and
      // "encoded-name".
      writer.key("encoded-name").value(TemplateUtil.html(dataService.getName()));
      writer.key("type").value(dataService.getType().toString());
      writer.key("type-display").value(localize(dataService.getType().getDescription()));
      // A null service user is sent as an empty string.
      writer.key("serviceUser").value(dataService.getServiceUser() != null ? dataService.getServiceUser() : "");
      writer.key("url").value(dataService.getUrl());
      writer.key("isRN").value(dataService.isRightNowType());
      // True only for isRightNowType connections whose service user is not the default one.
      writer.key("hideRNCredentials").value(dataService.isRightNowType() && !dataService.isServiceUserRightNowDefault());
      writer.key("isWS").value(dataService.isWebServiceType());
      writer.key("isMdo").value(dataService.isMetadataOnlyType());
      // True when no encoded service password is stored.
      writer.key("noPassword").value(dataService.getEncodedServicePassword() == null);
      writer.key("collections").array().values(dataService.getCollectionNames()).endArray();
      writer.key("useTrustStore").value(dataService.useTrustStore());
      writer.key("privateKeyName").value(dataService.getSSLPrivateKeyName());
      final Date lastUpdated = dataService.getLastUpdated();
      // lastUpdatedOrder is always present as a number for sorting: epoch milliseconds, or 0 when
      // there is no date. So an undated connection sorts before any dated one in ascending order.
      // The friendly lastUpdated text is written only when a date exists.
      if (lastUpdated != null)
      {
         writer.key("lastUpdated").value(this.localize(DateUtil.formatFriendlyDate(lastUpdated, tz, locale)));
         writer.key("lastUpdatedOrder").value(lastUpdated.getTime());
      }
      else
      {
         writer.key("lastUpdatedOrder").value(0L);
      }
      if (dataService.isRightNowType())
      {
         writer.key("cxSiteName").value(dataService.getCxSiteName());
         writer.key("sharedSecret").value(dataService.getDecodedSharedSecret());
         writer.key("hasRNSharedSecret").value(dataService.hasRNSharedSecret());
      }
      if (dataService.isWebServiceType() || dataService.isMetadataOnlyType())
      {
         // A null version is sent as an empty string.
         writer.key("wsVersion").value(dataService.getVersion() != null ? dataService.getVersion().toString() : "");
         // useOAUTH is true when a bearer token parameter exists; bearerToken then carries that
         // parameter, otherwise an empty string.
         writer.key("useOAUTH").value(dataService.getBearerTokenParam() != null);
         writer.key("bearerToken").value(dataService.getBearerTokenParam()!=null?dataService.getBearerTokenParam():"");
         // useWSS is false only for WSSecurityUseType.NONE, and the raw type follows under
         // wssUseType.
         writer.key("useWSS").value(dataService.getWssUseType() != WSSecurityUseType.NONE);
         writer.key("passwordRequired").value(!dataService.hasServicePassword());
         writer.key("wssUseType").value(dataService.getWssUseType().getType());
         writer.key("useWSSTimestamp").value(dataService.isUseWSSTimestamp());
         writer.key("soapActionPattern").value(dataService.getSOAPActionPattern());
         writer.key("metadata").value(dataService.getMetadata());
      }
      else
      {
         // Connections that are neither web service nor metadata-only get only passwordRequired
         // from this block.
         writer.key("passwordRequired").value(!dataService.hasServicePassword());
      }
      writer.endObject();
   }   
}
