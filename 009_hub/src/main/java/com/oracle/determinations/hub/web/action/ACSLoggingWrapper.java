/*
 * Wraps another Action and passes init, authorization, feature requirements, the mobile flag and
 * permission handling through to it. submit runs the wrapped action, commits its audit, and then
 * logs the request under the given verb through ACSLoggerImpl. Logging happens only if the wrapped
 * submit returned normally and the logger is non-null and enabled. init must run first, because
 * authorize and the logging step read the wrapped action's request.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.TemplateEngine;
import com.oracle.determinations.hub.web.rest.mobile.ACSLoggerImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Invokes the nested action, followed by invocation of the ACSLogger to log the action (if
 * successful)
 */
public class ACSLoggingWrapper extends JsonAction
{
    private static final Logger log = LogManager.getLogger(ACSLoggingWrapper.class);

    private final Action action;
    private final ActionLogger actionLogger;
    private final Encoder encoder;
    private final String verb;

    public ACSLoggingWrapper(Action action, ActionLogger actionLogger, Encoder encoder, String verb)
    {
        this.action = action;
        this.actionLogger = actionLogger;
        this.encoder = encoder;
        this.verb = verb;
    }

    @Override
    public void init(HttpServletRequest request, HttpServletResponse response, TemplateEngine templateEngine)
            throws ServletException, IOException
    {
        action.init(request, response, templateEngine);
    }

    @Override
    public boolean authorize() throws HubPermissionException
    {
        // A wrapped JsonAction keeps its own authorization rule. Any other action is authorized
        // only when its request carries an authentication token.
        if (action instanceof JsonAction)
        {
            return ((JsonAction) action).authorize();
        }
        return WebUtil.getAuthenticationToken(action.getRequest()) != null;
    }

    @Override
    public void submit() throws ServletException, IOException
    {
        try
        {
            action.submit();
        }
        finally
        {
            // The commit sits in finally so the audit is saved even when submit throws. That
            // exception still propagates and skips the logging below.
            Action.commitAudit(action);
        }

        // With a null or disabled logger nothing is logged, and the action's own work and audit
        // are unaffected.
        if (actionLogger == null || !actionLogger.isEnabled())
        {
            return;
        }

        HttpServletRequest request = action.getRequest();
        new ACSLoggerImpl(actionLogger, encoder).logAction(request, verb);
    }

    @Override
    public byte requiresFeatures()
    {
        return action.requiresFeatures();
    }

    @Override
    public boolean isMobileContext()
    {
        return action.isMobileContext();
    }

    @Override
    public void setMobileContext(boolean mobileContext)
    {
        action.setMobileContext(mobileContext);
    }

    @Override
    protected void handlePermissionsException(HubPermissionException e, String redirect) throws IOException
    {
        action.handlePermissionsException(e, redirect);
    }

    @Override
    protected void handlePermissionsException(HubPermissionException e)
    {
        // This override declares no checked exception, so an IOException from the wrapped handler
        // is logged as a warning and swallowed.
        try
        {
            action.handlePermissionsException(e);
        }
        catch (IOException ex)
        {
            log.warn("error handling json permissions fault. Error logged but ignored", ex);
        }
    }
}
