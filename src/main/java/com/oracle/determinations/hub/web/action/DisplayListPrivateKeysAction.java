/*
 * Renders the private keys page with the number of stored private keys and how many of them have
 * expired. submit first checks that the caller is logged in and holds the
 * list-private-key-metadata permission. It then loads metadata through the key service held in a
 * field, counts entries whose valid-to date has passed, and writes both counts into the template.
 * Permission exceptions go to handlePermissionsException; any other exception is wrapped in a
 * ServletException.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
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

public final class DisplayListPrivateKeysAction extends Action {

    private static final Logger log = LogManager.getLogger(DisplayListPrivateKeysAction.class);
    private static final String pageTemplate = "hub/templates/private_keys.vm";
    public static final String URI = "/privatekeys/list";

    /**
     * Looked up once when the action is constructed and reused by each submit on this instance.
     */
    private final SSLPrivateKeyService service = ServiceLocator.getInstance().getSSLPrivateKeyService();

    @Override
    public void submit() throws ServletException, IOException {
        log.debug("DisplayListPrivateKeysAction submit called");
        PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        try {
            assertLoggedIn(ctx);

            if (!ServiceLocator.getInstance().getPermissionService()
                    .hasPermission(ctx, SecuredOperation.LIST_PRIVATE_KEY_METADATA)) {
                throw new HubPermissionException(new LocalizableMessage("You do not have permission to view private keys"));
            }

            VelocityContext context = getTemplateEngine().initContext(getRequest());
            List<SSLCertificateMetadata> metadata = service.getAllPrivateKeyMetadata(ctx);
            
            Date currDate = new Date();
            // The comparison is strict, so a key whose valid-to equals the current instant is not
            // counted; for example, four keys of which two ended last month give keyCount 4 and
            // keyExpired 2.
            int afterEnd = 0;
            for (SSLCertificateMetadata md : metadata) {
                if (md.getValidTo().before(currDate)) {
                    afterEnd++;
                }
            }
            
            context.put("keyCount", metadata.size());
            context.put("keyExpired", afterEnd);

            // Shares the data sources menu focus with the certificates and connections pages.
            TemplateEngine.setTopMenuFocusDataSources(context);
            WebUtil.setWebResponseOK(getRequest(), getResponse());
            getTemplateEngine().evaluate(pageTemplate, context, getResponse());
        } catch (HubPermissionException e) {
            handlePermissionsException(e);
        } catch (Exception e) {
            throw new ServletException("Error occurred trying to display the list private keys page.", e);
        }
    }
}
