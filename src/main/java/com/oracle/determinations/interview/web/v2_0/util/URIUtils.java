package com.oracle.determinations.interview.web.v2_0.util;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.util.URI;
import com.w3c.encoding.URLUTF8Encoder;

/**
 * Builds the URLs of the web interview's actions. Each path segment is URL-encoded. URLs of an
 * interview start with its context's virtual context path; the others with the web application's
 * context path.
 */
public final class URIUtils
{
    public static final String START_SESSION = "startsession";
    public static final String RESUME_SESSION = "resumesession";
    public static final String INVESTIGATE = "investigate";
    public static final String STATIC_RESOURCE = "staticresource";
    public static final String RESOURCE = "resource";
    public static final String DOCUMENT = "document";
    public static final String ATTACHMENT = "attachment";
    public static final String CAPTCHA = "captcha";
    public static final String JSON_CHAT_INVESTIGATE = "JSONChatInvestigate";

    private URIUtils()
    {
    }

    /**
     * "/seg1/seg2..." with each segment URL-encoded; a null segment ends the path.
     */
    static String path(String... segments)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : segments)
        {
            if (s == null)
                break;
            sb.append('/').append(URLUTF8Encoder.encode(s));
        }
        return sb.toString();
    }

    /**
     * The start URL of the rulebase and locale of a request, keeping its secure flag and namespace.
     */
    public static String generateStartSessionUri(URI requestURI, String contextPath)
    {
        String prefix = contextPath + (requestURI.hasSecureParam() ? "/secure" : "");
        String ns = requestURI.getNamespace();
        if (ns != null && ns.length() > 0)
            prefix += path(ns);
        return generateStartSessionUri(prefix, requestURI.getRulebase(), requestURI.getLocale());
    }

    public static String generateStartSessionUri(String contextPath, String rulebase, String locale)
    {
        return contextPath + path(START_SESSION, rulebase, emptyToNull(locale));
    }

    public static String generateResumeSessionUri(String contextPath, String rulebase, String locale)
    {
        return contextPath + path(RESUME_SESSION, rulebase, emptyToNull(locale));
    }

    public static String generateStaticResourceBaseUri(String contextPath)
    {
        return contextPath + "/" + STATIC_RESOURCE;
    }

    public static String generateResourceBaseUri(String contextPath, String rulebase, String locale)
    {
        return contextPath + path(RESOURCE, rulebase, emptyToNull(locale));
    }

    /**
     * The URL of a resource of the context's rulebase and locale; the path keeps its slashes.
     */
    public static String generateResourceUri(SessionContext context, String resourcePath)
    {
        StringBuilder sb = new StringBuilder(generateResourceBaseUri(context.getVirtualContextPath(),
                context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale()));
        for (String s : resourcePath.split("/"))
        {
            if (s.length() > 0)
                sb.append('/').append(URLUTF8Encoder.encode(s));
        }
        return sb.toString();
    }

    public static String generateInvestigateURI(String contextPath, String rulebase, String locale, String goalState,
                                                String screenId)
    {
        return contextPath + path(INVESTIGATE, rulebase, locale, goalState, screenId);
    }

    /**
     * The investigate URL of the context's interview; a null screen id leaves the screen out.
     */
    public static String generateInvestigateURI(SessionContext context, String goalState, String screenId)
    {
        return generateInvestigateURI(context.getVirtualContextPath(),
                context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale(),
                goalState, screenId);
    }

    /**
     * The URL of an action of the context's interview: action, rulebase, locale, then the
     * parameters (a null parameter ends them).
     */
    private static String sessionActionUri(SessionContext context, String action, String... params)
    {
        String[] segments = new String[params.length + 3];
        segments[0] = action;
        segments[1] = context.getInterviewSession().getRulebase().getName();
        segments[2] = context.getInterviewSession().getLocale();
        System.arraycopy(params, 0, segments, 3, params.length);
        return context.getVirtualContextPath() + path(segments);
    }

    public static String generateCaptchaUri(SessionContext context, String type, String controlId)
    {
        return sessionActionUri(context, CAPTCHA, type, controlId);
    }

    public static String generateDocumentUri(SessionContext context, String documentId, String documentType,
                                             String disposition, String fileName, String entityInstanceName)
    {
        return sessionActionUri(context, DOCUMENT, documentId, documentType, disposition, fileName, entityInstanceName);
    }

    public static String generateAttachmentUri(SessionContext context, InterviewInstanceIdentifier instance,
                                               String uploadGroup, String fileId)
    {
        return sessionActionUri(context, ATTACHMENT, instance.getEntityId(), instance.getInstanceName(), uploadGroup, fileId);
    }

    public static String generateJSONChatInvestigateUri(SessionContext context)
    {
        return context.getVirtualContextPath() + path(JSON_CHAT_INVESTIGATE, context.getChatApiVersion(),
                context.getInterviewSession().getRulebase().getName(), context.getInterviewSession().getLocale());
    }

    /**
     * Parses a URL of the context's interview (one that starts with its context path).
     */
    public static com.oracle.determinations.interview.web.v2_0.util.URI parseURI(SessionContext context, String url)
    {
        String path = url.startsWith(context.getContextPath()) ? url.substring(context.getContextPath().length()) : url;
        return new com.oracle.determinations.interview.web.v2_0.util.URI(path);
    }

    private static String emptyToNull(String s)
    {
        return s == null || s.length() == 0 ? null : s;
    }
}
