package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.interview.web.common.eventmodel.events.OnApplyTemplatesEvent;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;

/**
 * Renders the HTML pages of the web interview: a content template inside the page template.
 */
public final class ScreenRenderer
{
    public static final String PAGE_TEMPLATE = "page.vm";

    private ScreenRenderer()
    {
    }

    /**
     * Evaluates the content template, then the page template with the content as "page-content".
     * The properties also get the locale's messages under "messages", the next URI under
     * "next-uri" and the request URI under "request-uri". The session's event handlers may change
     * the template path (OnApplyTemplatesEvent) and the HTML (OnRenderScreenEvent).
     */
    public static String getHTMLPage(SessionContext context, ResourceManager resourceManager, String locale,
                                     OPAExtendedProperties properties, String contentTemplate, URI nextURI,
                                     URI requestURI)
    {
        TemplatingEngine engine = resourceManager.getTemplateEngine();
        properties.put("messages", resourceManager.getMessageService(locale).getAllMessageProperties());
        if (locale != null)
            properties.put("locale", locale);
        if (properties.get("static-resources-root") == null && context != null)
            properties.put("static-resources-root", context.getStaticResourcesRoot());
        if (nextURI != null)
            properties.put("next-uri", (context != null ? context.getContextPath() : "") + nextURI.getUriPath());
        if (requestURI != null)
            properties.put("request-uri", requestURI.getUriPath());

        OnApplyTemplatesEvent applyEvent = new OnApplyTemplatesEvent(properties, contentTemplate);
        if (context != null)
            EventUtils.fireEvent(context, applyEvent);

        properties.put("page-content", engine.mergeTemplate(applyEvent.getTemplatePath(), properties));
        String html = engine.mergeTemplate(PAGE_TEMPLATE, properties);

        if (context != null)
        {
            OnRenderScreenEvent renderEvent = new OnRenderScreenEvent(html);
            EventUtils.fireEvent(context, renderEvent);
            html = renderEvent.getScreenHTML();
        }
        return html;
    }
}
