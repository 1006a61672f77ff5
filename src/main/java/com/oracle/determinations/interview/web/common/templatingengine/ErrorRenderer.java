/*
 * Builds the HTML error page returned for one or more failed requests. It first tries to find the
 * request's rulebase and settles a locale from the request, the rulebase and the application
 * default. It then takes that rulebase's resource manager and messages, or the application's when
 * no rulebase is found. Titles, localised error texts and a restart link go into the page
 * properties. ScreenRenderer.getHTMLPage merges these without a session context, so no session
 * events fire.
 */
package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders errors of the HTML interview as an error page (error-content.vm in the page template),
 * in the messages of the request's rulebase and locale where they can be found.
 */
public final class ErrorRenderer
{
    public static final String ERROR_TEMPLATE = "error-content.vm";

    private ErrorRenderer()
    {
    }

    public static Response renderError(URI requestURI, ApplicationContext appContext, String deploymentNamespace,
                                       String contextPath, Exception ex)
    {
        // Wraps the single exception so both overloads share one rendering path.
        return renderError(requestURI, appContext, deploymentNamespace, contextPath, Collections.singletonList(ex));
    }

    /**
     * The status is the first error's HTTP code, or 500. Each error's message is HTML-encoded.
     */
    public static Response renderError(URI requestURI, ApplicationContext appContext, String deploymentNamespace,
                                       String contextPath, List<?> errors)
    {
        InterviewRulebase rb = null;
        String locale = requestURI != null ? requestURI.getLocale() : null;
        try
        {
            // A null request URI, an unknown rulebase or any lookup failure all end in the catch
            // with rb left null, so the page still renders from the application's defaults.
            rb = appContext.getPolicyModelManager().getPolicyModel(deploymentNamespace, requestURI.getRulebase(),
                                                                   DeploymentService.INTERVIEW, false);
        }
        catch (Exception e)
        {
            rb = null;
        }
        // Locale choice, traced: if the request asks for "fr" and the rulebase does not support
        // it, the rulebase's default is used. With no rulebase the request's locale is kept. When
        // that is null or empty, the application default applies.
        if (rb != null && (locale == null || !rb.supportsLocale(locale)))
            locale = rb.getDefaultLocale();
        if (locale == null || locale.length() == 0)
            locale = appContext.getDefaultLocale();

        ResourceManager manager = rb != null ? appContext.getResourceManager(rb) : appContext.getDefaultResourceManager();
        MessageService messages = manager.getMessageService(locale);

        // Without a rulebase, the static resource root also serves as the resources root, and no
        // "rulebase" property is set.
        OPAExtendedProperties props = ResourceManager.getResourceProperties(contextPath,
                URIUtils.generateStaticResourceBaseUri(contextPath),
                rb != null ? URIUtils.generateResourceBaseUri(contextPath, rb.getName(), locale) : URIUtils.generateStaticResourceBaseUri(contextPath),
                rb != null ? rb.getName() : null, locale);
        props.put("title", messages.getMessage("error-screen-title"));
        int status = 500;
        List<String> texts = new ArrayList<String>();
        for (Object err : errors)
        {
            // Only the first error can set the status, because texts is empty only on the first
            // pass. For [GenericError, 404 HTTPResponseError] the status stays 500, since the 404
            // error comes second.
            if (texts.isEmpty() && err instanceof HTTPResponseError)
                status = ((HTTPResponseError)err).getResponseCode();
            // getMessage falls back to the error's own text when the messages have no template for
            // it. Either text is encoded before it reaches the page.
            texts.add(EncodingUtils.htmlEncode(messages.getMessage(err)));
        }
        props.put("errors", texts);
        // A restart link is offered only when a rulebase is known, because the start URI needs its
        // name.
        if (rb != null)
            props.put("restart-url", URIUtils.generateStartSessionUri(contextPath, rb.getName(), locale));

        // With a null session context, getHTMLPage fires no events and writes no next-uri.
        return new DisplayScreenResponse("text/html",
                ScreenRenderer.getHTMLPage(null, manager, locale, props, ERROR_TEMPLATE, null, requestURI), status);
    }
}
