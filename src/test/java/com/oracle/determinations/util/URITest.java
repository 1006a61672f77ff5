/*
 * Tests URI parsing for web interview paths and determinations server paths. Web paths split into
 * a secure flag, namespace, session context, action, percent-decoded rulebase and locale, and any
 * remaining segments become additional parameters. Server paths in SOAP, batch and v2 forms are
 * mapped onto action, API version and rulebase. getEncodedURIPath is checked by parsing its output
 * back with the URI constructor.
 */
package com.oracle.determinations.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class URITest {

    /**
     * Namespaces given to the parser; "ns1" in a path is checked as the namespace with this list
     * passed in.
     */
    private static final List<String> NAMESPACES = Arrays.asList("ns1");

    @Test
    void webInterviewPaths() {
        // The segments trace as secure, then ns1 as namespace, 12 as session context, investigate
        // as action, the decoded "My Model", the locale, and finally goal and "a/b" as extra
        // parameters; %2F decodes inside its segment and does not split the path.
        URI uri = URI.fromWebDeterminationsURL("/secure/ns1/12/investigate/My%20Model/en-US/goal/a%2Fb",
                                               "user=u1&x=1", NAMESPACES);
        assertTrue(uri.hasSecureParam());
        assertEquals("ns1", uri.getNamespace());
        assertEquals("12", uri.getSessionContextId());
        assertEquals("investigate", uri.getAction());
        assertEquals("My Model", uri.getRulebase());
        assertEquals("en-US", uri.getLocale());
        assertArrayEquals(new String[] { "goal", "a/b" }, uri.getAdditionalParams());
        // An index past the two extra parameters returns null rather than throwing.
        assertNull(uri.getAdditionalParameter(2));
        // The user ID comes from the "user" query parameter.
        assertEquals("u1", uri.getUserID());
        assertEquals("1", uri.getQueryParam("x"));

        // In a path without namespace or session context, the missing namespace and locale read as
        // empty strings, but the session context reads as null.
        URI plain = new URI("/startsession/Model");
        assertEquals("", plain.getNamespace());
        assertNull(plain.getSessionContextId());
        assertEquals("Model", plain.getRulebase());
        assertEquals("", plain.getLocale());
        assertEquals(0, plain.getAdditionalParams().length);

        assertEquals("", URI.fromWebDeterminationsURL("/", null, NAMESPACES).getAction());
        // Everything after staticresource becomes the resource path, inner slash included.
        assertEquals("css/a.css", URI.fromWebDeterminationsURL("/staticresource/css/a.css", null, NAMESPACES).getResourcePath());
        // In a chat start path, the segment after the action is read as the API version rather
        // than a session context.
        URI chat = URI.fromWebDeterminationsURL("/JSONChatStart/12.2.15/Model/fr", null, NAMESPACES);
        assertEquals("12.2.15", chat.getApiVersion());
        assertEquals("Model", chat.getRulebase());
        assertEquals("fr", chat.getLocale());

        Map<String, String> q = new LinkedHashMap<>();
        q.put("a b", "c&d");
        String path = URI.getEncodedURIPath(q, new String[] { "investigate", "My Model", "en-US" });
        // Spaces encode as "+" and "&" as %26, in keys as well as values, so an ampersand in a
        // value cannot split the query.
        assertEquals("/investigate/My+Model/en-US?a+b=c%26d", path);
        URI back = new URI(path);
        assertEquals("My Model", back.getRulebase());
        assertEquals("c&d", back.getQueryParam("a b"));
    }

    @Test
    void determinationsServerPaths() {
        // The query "wsdl" has no value, yet it is still reported as present.
        URI soap = URI.fromDeterminationsServerURL("/ns1/assess/soap/generic/12.2.1/My_Model", "wsdl", NAMESPACES);
        assertEquals("ns1", soap.getNamespace());
        assertEquals("assess", soap.getAction());
        assertEquals("12.2.1", soap.getApiVersion());
        assertEquals("My_Model", soap.getRulebase());
        assertTrue(soap.hasQueryParam("wsdl"));

        // A server path that names no model gives an empty rulebase, not null.
        URI server = URI.fromDeterminationsServerURL("/server/soap/12.2", null, NAMESPACES);
        assertEquals("12.2", server.getApiVersion());
        assertEquals("", server.getRulebase());

        // With an empty namespace set, the rulebase is taken from the middle of the path, and the
        // segments on either side of it remain as extra parameters, in order.
        URI batch = URI.fromDeterminationsServerURL("/batch/12.2.7/policy-models/Model/assessor", null, Collections.<String>emptySet());
        assertEquals("Model", batch.getRulebase());
        assertArrayEquals(new String[] { "policy-models", "assessor" }, batch.getAdditionalParams());
        // Without a model name the rulebase is empty, and the collection segment stays as extra
        // parameter zero.
        URI list = URI.fromDeterminationsServerURL("/batch/12.2.7/policy-models", null, NAMESPACES);
        assertEquals("", list.getRulebase());
        assertEquals("policy-models", list.getAdditionalParameter(0));

        URI swagger = URI.fromDeterminationsServerURL("/v2/Model/contract/batch", null, NAMESPACES);
        assertEquals("Model", swagger.getRulebase());
        assertArrayEquals(new String[] { "contract", "batch" }, swagger.getAdditionalParams());
        // An empty path falls back to the index action.
        assertEquals("index", URI.fromDeterminationsServerURL("", null, NAMESPACES).getAction());
    }
}
