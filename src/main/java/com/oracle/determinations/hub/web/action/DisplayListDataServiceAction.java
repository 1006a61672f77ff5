/*
 * Renders the connections page, which lists every data service together with the choices needed to
 * create or edit one. After the login and view-detail permission checks, submit gathers the
 * aliases of all stored private keys and all data services. It also gathers the web service
 * versions supported by the hub's feature set, the WS-Security use types and sample metadata
 * responses, and places all of these in the Velocity context for the template. The audit object
 * receives the caller before the checks and the failure cause when a permission exception occurs;
 * other exceptions surface as a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.hub.webservice.MetaDataOnlyMetaDataFactory;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayListDataServiceAction extends Action {

    private static final Logger log = LogManager.getLogger(DisplayListDataServiceAction.class);
    private static final String pageTemplate = "hub/templates/data_service.vm";
    public static final String URI = "/data_service/list";

    public static final String SECRET = "secret";

    /**
     * Audit record registered with the base class in the constructor and updated by submit.
     */
    private Audit audit = new Audit("", "Cannot display connections page", AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);

    public DisplayListDataServiceAction() {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("DisplayListDataServiceAction submit called");
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        audit.setAuthentication(ctx);
        try {
            assertLoggedIn(ctx);

            if (!ServiceLocator.getInstance().getPermissionService()
                    .hasPermission(ctx, SecuredOperation.VIEW_DATASERVICE_DETAIL)) {
                throw new HubPermissionException(new LocalizableMessage("You do not have permission to view connections"));
            }

            SSLPrivateKeyService pkService = ServiceLocator.getInstance().getSSLPrivateKeyService();
            List<SSLCertificateMetadata> sslMetadata = pkService.getAllPrivateKeyMetadata(ctx);
            // TreeSet keeps the key aliases sorted and drops duplicates, so aliases b, a, b reach
            // the template as a, b.
            Set<String> keyNames = new TreeSet<String>();
            for (SSLCertificateMetadata m : sslMetadata) {
                keyNames.add(m.getAlias());
            }

            DataServiceService serviceService = ServiceLocator.getInstance().getDataServiceService();

            List<DataService> services = serviceService.getAll(ctx, null);

            VelocityContext context = getTemplateEngine().initContext(getRequest());
            // Only these three connection types are offered on the page, in this order.
            context.put("allTypes", new DataServiceType[] { DataServiceType.RIGHT_NOW, DataServiceType.WEB_SERVICE, DataServiceType.METADATA_ONLY_SERVICE });
            context.put("services",services);
            // Supported versions are chosen from the hub feature set read from the config property
            // service, so the list shown depends on that configuration.
            context.put("wsVersions",WebDataServiceVersion.getAllSupported(ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet()));
            // Two WS-Security use types are offered: all, or metadata only.
            context.put("wssUseTypes",new WSSecurityUseType[]{ WSSecurityUseType.ALL,WSSecurityUseType.METADATA_ONLY });
            String oauthURL = WebUtil.getInterviewUrl(getRequest(), "");
            context.put("oauthTokenURL",oauthURL);
            context.put("metadataSamples",MetaDataOnlyMetaDataFactory.getGetMetadataResponseSamples());
            context.put("keyNames",keyNames);
            
            // Highlights the data sources item of the top menu, the same focus used by the
            // certificates and private keys pages.
            TemplateEngine.setTopMenuFocusDataSources(context);
            WebUtil.setWebResponseOK(getRequest(), getResponse());

            getTemplateEngine().evaluate(pageTemplate, context,getResponse());

        } catch (HubPermissionException e) {
            audit.setFail(e);
            handlePermissionsException(e);
        } catch (Exception e) {
            throw new ServletException("Error occurred trying to display the list data service page.", e);
        }
    }
}
