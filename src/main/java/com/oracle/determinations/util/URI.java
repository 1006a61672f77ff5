package com.oracle.determinations.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.w3c.encoding.URLUTF8Encoder;

/**
 * The parsed path of a request to one of the runtime web applications, relative to the context
 * path, with its query parameters. Path segments are URL-decoded one by one, so an encoded '/'
 * stays inside its segment.
 * <p>
 * Web interviews ({@link #fromWebDeterminationsURL}):
 * {@code [/secure][/<namespace>][/<session context id>]/<action>[/<rulebase>[/<locale>[/<additional>...]]]}.
 * A namespace segment is one of the known namespaces; a session context id is a number. The chat
 * actions (JSONChatStart, JSONChatInvestigate) carry an API version after the action
 * ({@code /JSONChatStart/<api version>/<rulebase>[/<locale>]}); the "project" action addresses a
 * project version instead of a deployment ({@code /project/<project>/<version>[/<locale>...]});
 * the resource-style actions (v3) keep every segment after the action as additional
 * parameters. An empty path has the empty action (the start page).
 * <p>
 * Determinations server ({@link #fromDeterminationsServerURL}): {@code [/<namespace>]/<action>/...}
 * where the SOAP services are
 * {@code /<assess|answer|interview|server>/soap[/generic|/specific]/<api version>[/<rulebase>[/<additional>...]]},
 * the batch REST service is {@code /batch[/<api version>]/<resource>[/<rulebase>[/...]]} (the
 * segment after "policy-models" is the rulebase), the OpenAPI service is
 * {@code /v2/<rulebase>[/<additional>...]}, the service page is {@code /display/<rulebase>} and
 * an empty path is the "index" action.
 */
public class URI
{
    /** Query parameter that names the user. */
    public static final String USER_ID_QUERY_PARAM = "user";

    /** Query parameter that names the case. */
    public static final String CASE_ID_QUERY_PARAM = "caseID";

    private static final String SECURE_SEGMENT = "secure";
    private static final String PROJECT_ACTION = "project";

    private String uriPath = "/";
    private boolean secure;
    private String namespace = "";
    private String sessionContextId;
    private String action = "";
    private String rulebase = "";
    private String locale = "";
    private String apiVersion = "";
    private String rulebaseProjectVersion = "";
    private String[] additionalParams = new String[0];
    private String resourcePath = "";
    private final Map<String, String> queryParams = new LinkedHashMap<String, String>();

    /**
     * Parses a web interview path (with an optional query after '?') with no known namespaces.
     *
     * @param uriPath the path relative to the context path, e.g. "/investigate/MyModel/en-US"
     */
    public URI( String uriPath )
    {
        if ( uriPath == null )
            throw new IllegalArgumentException("Cannot construct URI from null string.");
        String path = uriPath;
        String query = null;
        int q = uriPath.indexOf('?');
        if ( q >= 0 ) {
            path = uriPath.substring(0, q);
            query = uriPath.substring(q + 1);
        }
        parseQuery(query);
        parseWebPath(path, Collections.<String>emptySet());
    }

    /**
     * A web interview path made from its parts, e.g. ("investigate", "MyModel", "en-US",
     * {"goal", "screen"}) is "/investigate/MyModel/en-US/goal/screen".
     */
    public URI( String action, String rulebase, String locale, String[] additionalParams )
    {
        List<String> segs = new ArrayList<String>();
        segs.add(action);
        segs.add(rulebase);
        segs.add(locale);
        if ( additionalParams != null )
            segs.addAll(java.util.Arrays.asList(additionalParams));
        this.action = action == null ? "" : action;
        this.rulebase = rulebase == null ? "" : rulebase;
        this.locale = locale == null ? "" : locale;
        this.additionalParams = additionalParams == null ? new String[0] : additionalParams.clone();
        this.uriPath = getEncodedURIPath(segs.toArray(new String[0]));
        List<String> rest = new ArrayList<String>();
        for ( String seg : segs.subList(1, segs.size()) ) {
            if ( seg == null || seg.length() == 0 )
                break;
            rest.add(seg);
        }
        this.resourcePath = join(rest);
    }

    /** For the factory methods. */
    protected URI()
    {
    }

    // ---------------------------------------------------------------- factories

    /**
     * Parses a web interview request path (relative to the context path) and its query string.
     *
     * @param uriPath the path, e.g. "/secure/ns1/12/investigate/MyModel/en-US/goal"
     * @param queryString the query string without '?', or null
     * @param namespaces the namespaces a first segment may name
     */
    public static URI fromWebDeterminationsURL( String uriPath, String queryString, Collection<String> namespaces )
    {
        URI uri = new URI();
        uri.parseQuery(queryString);
        uri.parseWebPath(uriPath == null ? "" : uriPath, namespaces);
        return uri;
    }

    /**
     * Parses a determinations server request path (relative to the context path) and its query
     * string.
     *
     * @param uriPath the path, e.g. "/ns1/assess/soap/generic/12.2.1/MyModel"
     * @param queryString the query string without '?', or null
     * @param namespaces the namespaces a first segment may name
     */
    public static URI fromDeterminationsServerURL( String uriPath, String queryString, Collection<String> namespaces )
    {
        URI uri = new URI();
        uri.parseQuery(queryString);
        uri.parseServerPath(uriPath == null ? "" : uriPath, namespaces);
        return uri;
    }

    // ---------------------------------------------------------------- parsing

    private static List<String> segments( String path )
    {
        List<String> result = new ArrayList<String>();
        for ( String s : path.split("/") ) {
            if ( s.length() > 0 )
                result.add(URLUTF8Encoder.decode(s));
        }
        return result;
    }

    private void parseQuery( String queryString )
    {
        if ( queryString == null || queryString.length() == 0 )
            return;
        String separator = queryString.contains("&amp;") ? "&amp;" : "&";
        for ( String pair : queryString.split(java.util.regex.Pattern.quote(separator)) ) {
            if ( pair.length() == 0 )
                continue;
            int eq = pair.indexOf('=');
            String key = URLUTF8Encoder.decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : URLUTF8Encoder.decode(pair.substring(eq + 1));
            // the first value of a repeated parameter is kept
            if ( !queryParams.containsKey(key) )
                queryParams.put(key, value);
        }
    }

    private static boolean isNumber( String s )
    {
        if ( s.length() == 0 || s.length() > 18 )
            return false;
        for ( int i = 0; i < s.length(); i++ ) {
            if ( !Character.isDigit(s.charAt(i)) )
                return false;
        }
        return true;
    }

    private static boolean isVersion( String s )
    {
        return s.equals("latest") || s.matches("\\d+(\\.\\d+)*");
    }

    private static String join( List<String> parts )
    {
        StringBuilder sb = new StringBuilder();
        for ( String p : parts ) {
            if ( sb.length() > 0 )
                sb.append('/');
            sb.append(p);
        }
        return sb.toString();
    }

    private void parseWebPath( String path, Collection<String> namespaces )
    {
        uriPath = path.startsWith("/") ? path : "/" + path;
        List<String> segs = segments(path);
        int i = 0;
        if ( i < segs.size() && segs.get(i).equals(SECURE_SEGMENT) ) {
            secure = true;
            i++;
        }
        if ( i < segs.size() && namespaces != null && namespaces.contains(segs.get(i)) ) {
            namespace = segs.get(i);
            i++;
        }
        if ( i < segs.size() && isNumber(segs.get(i)) ) {
            sessionContextId = segs.get(i);
            i++;
        }
        if ( i >= segs.size() ) {
            // no action: the application's start page
            return;
        }
        action = segs.get(i++);
        resourcePath = join(segs.subList(i, segs.size()));
        if ( action.equals("v3") ) {
            additionalParams = segs.subList(i, segs.size()).toArray(new String[0]);
            return;
        }
        if ( action.equals("JSONChatStart") || action.equals("JSONChatInvestigate") ) {
            if ( i < segs.size() )
                apiVersion = segs.get(i++);
        }
        if ( i < segs.size() )
            rulebase = segs.get(i++);
        if ( action.equals(PROJECT_ACTION) ) {
            rulebaseProjectVersion = i < segs.size() ? segs.get(i++) : "latest";
        }
        if ( i < segs.size() )
            locale = segs.get(i++);
        additionalParams = segs.subList(i, segs.size()).toArray(new String[0]);
    }

    private void parseServerPath( String path, Collection<String> namespaces )
    {
        uriPath = path.startsWith("/") ? path : "/" + path;
        List<String> segs = segments(path);
        int i = 0;
        if ( i < segs.size() && namespaces != null && namespaces.contains(segs.get(i)) ) {
            namespace = segs.get(i);
            i++;
        }
        if ( i >= segs.size() ) {
            action = "index";
            return;
        }
        action = segs.get(i++);
        resourcePath = join(segs.subList(i, segs.size()));
        List<String> rest = new ArrayList<String>(segs.subList(i, segs.size()));
        if ( action.equals("assess") || action.equals("answer") || action.equals("interview") || action.equals("server") ) {
            if ( !rest.isEmpty() && rest.get(0).equals("soap") )
                rest.remove(0);
            if ( !rest.isEmpty() && (rest.get(0).equals("generic") || rest.get(0).equals("specific")) )
                rest.remove(0);
            if ( !rest.isEmpty() && isVersion(rest.get(0)) )
                apiVersion = rest.remove(0);
            if ( !rest.isEmpty() )
                rulebase = rest.remove(0);
        }
        else if ( action.equals("batch") ) {
            if ( !rest.isEmpty() && isVersion(rest.get(0)) )
                apiVersion = rest.remove(0);
            int models = rest.indexOf("policy-models");
            if ( models >= 0 && models + 1 < rest.size() )
                rulebase = rest.remove(models + 1);
        }
        else if ( !rest.isEmpty() ) {
            rulebase = rest.remove(0);
        }
        additionalParams = rest.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- paths

    /**
     * The URL-encoded path "/seg1/seg2/..." of the segments (null and empty segments end it).
     */
    public static String getEncodedURIPath( String[] segments )
    {
        return getEncodedURIPath(null, segments);
    }

    /**
     * The URL-encoded path "/seg1/seg2/...", followed by "?k=v&..." for the query parameters if
     * there are any. A null or empty segment ends the path.
     */
    public static String getEncodedURIPath( Map<String, ?> queryParams, String[] segments )
    {
        StringBuilder sb = new StringBuilder();
        if ( segments != null ) {
            for ( String s : segments ) {
                if ( s == null || s.length() == 0 )
                    break;
                sb.append('/').append(URLUTF8Encoder.encode(s));
            }
        }
        if ( sb.length() == 0 )
            sb.append('/');
        if ( queryParams != null && !queryParams.isEmpty() ) {
            char sep = '?';
            for ( Map.Entry<String, ?> e : queryParams.entrySet() ) {
                sb.append(sep).append(URLUTF8Encoder.encode(e.getKey())).append('=');
                Object v = e.getValue();
                if ( v instanceof String[] )
                    v = ((String[]) v).length > 0 ? ((String[]) v)[0] : "";
                sb.append(URLUTF8Encoder.encode(v == null ? "" : v.toString()));
                sep = '&';
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- accessors

    /** The whole path as parsed, starting with "/". */
    public String getUriPath()
    {
        return uriPath;
    }

    public String getAction()
    {
        return action;
    }

    /** The rulebase (deployment or project) name, "" if none. */
    public String getRulebase()
    {
        return rulebase;
    }

    /** The locale, "" if none. */
    public String getLocale()
    {
        return locale;
    }

    /** The namespace named by the path, "" if none. */
    public String getNamespace()
    {
        return namespace;
    }

    /** Whether the path starts with the "secure" segment. */
    public boolean hasSecureParam()
    {
        return secure;
    }

    /** The session context id, or null if the path names none. */
    public String getSessionContextId()
    {
        return sessionContextId;
    }

    /** The API version named by the path, "" if none. */
    public String getApiVersion()
    {
        return apiVersion;
    }

    /** For the project action: the project version ("latest" if not given). */
    public String getRulebaseProjectVersion()
    {
        return rulebaseProjectVersion;
    }

    /** Whether the path addresses a project version rather than a deployment. */
    public boolean isProjectAction()
    {
        return PROJECT_ACTION.equals(action);
    }

    /** The segments after the rulebase and locale; never null. */
    public String[] getAdditionalParams()
    {
        return additionalParams.clone();
    }

    public boolean hasAdditionalParameter( int index )
    {
        return index >= 0 && index < additionalParams.length;
    }

    /** The additional parameter at the index, or null if there is none. */
    public String getAdditionalParameter( int index )
    {
        return hasAdditionalParameter(index) ? additionalParams[index] : null;
    }

    /** Everything after the action, joined with "/" (for resource actions). */
    public String getResourcePath()
    {
        return resourcePath;
    }

    /** The query parameters, decoded, in order (the first value of a repeated name). */
    public Map<String, String> getQueryParams()
    {
        return Collections.unmodifiableMap(queryParams);
    }

    /** The decoded value of a query parameter, or null. */
    public String getQueryParam( String name )
    {
        return queryParams.get(name);
    }

    public boolean hasQueryParam( String name )
    {
        return queryParams.containsKey(name);
    }

    public String getUserID()
    {
        return queryParams.get(USER_ID_QUERY_PARAM);
    }

    public String getCaseID()
    {
        return queryParams.get(CASE_ID_QUERY_PARAM);
    }

    /** The path as parsed, with the query parameters. */
    @Override
    public String toString()
    {
        if ( queryParams.isEmpty() )
            return uriPath;
        StringBuilder sb = new StringBuilder(uriPath);
        char sep = '?';
        for ( Map.Entry<String, String> e : queryParams.entrySet() ) {
            sb.append(sep).append(URLUTF8Encoder.encode(e.getKey())).append('=').append(URLUTF8Encoder.encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }
}
