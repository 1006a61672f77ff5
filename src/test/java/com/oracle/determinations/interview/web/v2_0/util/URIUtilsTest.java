/*
 * Generates web interview URLs with URIUtils and parses them back with
 * URI.fromWebDeterminationsURL, checking that the action, namespace, session id, rulebase, locale
 * and extra parameters survive the round trip. Values containing spaces, '~' and '/' test that
 * encoding and decoding match. Start URLs must keep the secure flag and namespace of the request
 * they are built from.
 */
package com.oracle.determinations.interview.web.v2_0.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.URI;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The URLs the web interview writes must parse back, through the request filter's parser, into the
 * action and parameters they were made from.
 */
public class URIUtilsTest
{
    /**
     * Strips the context path, as the request filter sees the URL, and tells the parser which
     * first segments are namespaces; with none given, no segment is read as a namespace.
     */
    private static URI parse(String contextPath, String url, String... namespaces)
    {
        assertTrue(url.startsWith(contextPath), url);
        return URI.fromWebDeterminationsURL(url.substring(contextPath.length()), null,
                                            new HashSet<String>(java.util.Arrays.asList(namespaces)));
    }

    @Test
    public void investigateUrlOfASessionRoundTrips()
    {
        // a session's URLs start with its virtual context path: context, namespace and session id
        String url = URIUtils.generateInvestigateURI("/web-determinations/dev/7", "My Model", "en-US",
                                                     "order~1/2 and more", "screen 1");
        URI uri = parse("/web-determinations", url, "dev");
        assertEquals("investigate", uri.getAction());
        assertEquals("dev", uri.getNamespace());
        // The session id comes from the virtual context path, not from a parameter.
        assertEquals("7", uri.getSessionContextId());
        assertEquals("My Model", uri.getRulebase());
        assertEquals("en-US", uri.getLocale());
        assertEquals("order~1/2 and more", uri.getAdditionalParameter(0));
        assertEquals("screen 1", uri.getAdditionalParameter(1));
    }

    @Test
    public void startUrlKeepsSecureFlagAndNamespaceOfTheRequest()
    {
        // A request under the secure prefix in the dev namespace, for the resumesession action.
        URI request = URI.fromWebDeterminationsURL("/secure/dev/resumesession/Model/fr-FR", null, Collections.singleton("dev"));
        String url = URIUtils.generateStartSessionUri(request, "/ctx");
        URI uri = parse("/ctx", url, "dev");
        assertEquals("startsession", uri.getAction());
        assertTrue(uri.hasSecureParam());
        assertEquals("dev", uri.getNamespace());
        assertEquals("Model", uri.getRulebase());
        assertEquals("fr-FR", uri.getLocale());
    }

    @Test
    public void staticAndResourceUrlsNameTheirActions()
    {
        // A file name appended to the static base parses as a staticresource action.
        assertEquals("staticresource", parse("/ctx", URIUtils.generateStaticResourceBaseUri("/ctx") + "/interviews.js").getAction());
        // The resource base carries the rulebase and locale, so any path appended to it still
        // parses with that rulebase.
        URI res = parse("/ctx", URIUtils.generateResourceBaseUri("/ctx", "Model", "en-US") + "/images/a.png");
        assertEquals("resource", res.getAction());
        assertEquals("Model", res.getRulebase());
    }
}
