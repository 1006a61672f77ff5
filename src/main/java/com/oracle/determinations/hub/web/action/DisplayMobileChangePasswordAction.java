package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Displays the mobile password change form.
 *
 */
public class DisplayMobileChangePasswordAction extends Action {

    /** Log4j Logger. */
    private static final Logger log = LogManager.getLogger(DisplayChangePasswordAction.class);

    /** Change Password template name. */
    private static final String pageTemplate = "hub/templates/mobile-change-password.vm";

   /** Resource access name. */
    public static final String URI = "/mobilechangepassword";


    /**
     * Servlet action.
     *
     * @throws ServletException
     *            WIll be thrown if any servlet error occurs.
     * @throws IOException
     *            WIll be thrown if any IO error occurs.
     */
    @Override
    public void submit() throws ServletException, IOException {
        log.debug("change password called");

        // Refused for externally managed identities before anything is rendered; the failure
        // surfaces as a ServletException.
        try {
            ServiceLocator.getInstance().getIdentityManagementService().checkNotExternallyManagedIdentity();
        } catch (HubRuntimeException e) {
            throw new ServletException("This page should not be called for externally managed identities", e);
        }

        HttpServletRequest request = getRequest();
        // Cleared before the context is built, so initContext finds no message and the form shows
        // nothing carried over from an earlier page.
        WebUtil.clearSessionPageMessage(request);
        VelocityContext context = getTemplateEngine().initContext(getRequest());
        // Form redirect target, built under the application's context path.
        context.put("redirect", request.getContextPath() + "/authenticate/mobile");
        WebUtil.setWebResponseOK(getResponse());
        getTemplateEngine().evaluate(pageTemplate, context, getResponse());
    }
}
