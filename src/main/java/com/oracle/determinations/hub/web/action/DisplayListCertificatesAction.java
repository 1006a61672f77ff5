/*
 * Renders the custom certificates page for a logged-in user who holds the
 * list-certificate-metadata permission, showing how many certificates exist and how many have
 * expired. submit builds a permission context from the request's authentication token and records
 * it on the audit object. It then checks login and permission, and only after both pass does it
 * load every certificate's metadata and count the expired entries. The two counts go into the
 * Velocity context before the template is written to the response. A permission failure is
 * recorded on the audit and passed to handlePermissionsException; any other exception is rethrown
 * as a ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

public class DisplayListCertificatesAction extends Action {

    private static final Logger log = LogManager.getLogger(DisplayListCertificatesAction.class);
    private static final String pageTemplate = "hub/templates/certificates.vm";
    public static final String URI = "/certificates/list";

    /**
     * Audit record handed to the base class in the constructor; submit fills in the caller and, on
     * a permission failure, the cause.
     */
    private Audit audit = new Audit("", "Cannot display custom certificates page", AuditObjectType.HUB_PAGE, AuditOperation.DISPLAY);

    public DisplayListCertificatesAction() {
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("DisplayListCertificatesAction submit called");
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        // Set before the checks so that a login or permission failure is audited with the caller's
        // identity.
        audit.setAuthentication(ctx);
        try {
            assertLoggedIn(ctx);

            if (!ServiceLocator.getInstance().getPermissionService()
                    .hasPermission(ctx, SecuredOperation.LIST_CERTIFICATE_METADATA)) {
                throw new HubPermissionException(new LocalizableMessage("You do not have permission to view certificates"));
            }

            VelocityContext context = getTemplateEngine().initContext(getRequest());
            X509CertificateService service = ServiceLocator.getInstance().getCertificateService();
            List<SSLCertificateMetadata> metadata = service.getAllCertificateMetadata(ctx);
            
            Date currDate = new Date();
            // A certificate counts as expired only when its valid-to date is strictly before now;
            // for example, three certificates of which one ended yesterday give certCount 3 and
            // certExpired 1.
            int afterEnd = 0;
            for (SSLCertificateMetadata md : metadata) {
                if (md.getValidTo().before(currDate)) {
                    afterEnd++;
                }
            }
            
            context.put("certCount", metadata.size());
            context.put("certExpired", afterEnd);

            TemplateEngine.setTopMenuFocusDataSources(context);
            WebUtil.setWebResponseOK(getRequest(), getResponse());
            getTemplateEngine().evaluate(pageTemplate, context,getResponse());
        } catch (HubPermissionException e) {
            audit.setFail(e);
            handlePermissionsException(e);
        } catch (Exception e) {
            throw new ServletException("Error occurred trying to display the list certificates page.", e);
        }
    }

}
