package com.oracle.determinations.web.platform.util;

import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.request.WebAppRequest;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a URI path, as defined by the OPA web application, that is used to
 * map HTTP requests onto resources in the web app. A URI is composed of,
 * 
 * <ul>
 * <li>A resource action name: Defines the action to be performed for the request.</li>
 * <li>The rulebase identifier. A null value for the rulebase is allowed.</li>
 * <li>The locale string. A null value for the locale is allowed.</li>
 * <li>An optional set of additional parameters that further qualify the
 * action. If specified, these will be "slash separated" and
 * appended to the path after the locale.</li>
 * <li>An optional redirect URI, passed as the "postredirect" query parameter.</li>
 * <li>An optional case ID and user ID, passed as the "caseID" and "user" query parameters.</li>
 * </ul>
 * 
 * <br>
 * <br>
 * The URI is the format,<br>
 * <br>
 * 
 * <pre>
 * URI = /&lt;action&gt;[/&lt;rulebase&gt;[/&lt;locale&gt;(/&lt;additional param 0&gt;..)(/&lt;additional param n&gt;)]][?queryParamName=queryParamValue.....]
 * </pre>
 * 
 * Query parameters are separated by "&amp;amp;" when encoded; "&amp;" is also accepted when parsing.
 * 
 */
public final class URI
{

    /**
     * Name of the URI query parameter that represents the post-redirect query
     * parameter.
     */
    static final public String POST_REDIRECT_QUERY_PARAM = "postredirect";
    
    /**
     * Name of the URI query parameter that represents the userID query
     * parameter.
     */
    static final public String USER_ID_QUERY_PARAM = "user";
    
    /**
     * Name of the URI query parameter that represents the caseID query
     * parameter.
     */
    static final public String CASE_ID_QUERY_PARAM = "caseID";
    
    /**
     * Seperator between QUERY PARAMETER key-value pairs.
     */
    static public final String AMP_HTML4ENCODED = "&amp;";
    
    /**
     * Normal seperator between QUERY PARAMETER key-value pairs.
     */
    static final public String AMP = "&";

    /**
     * Character substituted for '/' inside additional parameters so they survive
     * splitting of the path.
     */
    private static final String FORWARD_SLASH_SUBSTITUTE = "\u0153";

    /**
     * Resource action name for this URI.
     */
    private String action = null;

    /**
     * Rulebase identifier for this URI.
     */
    private String rulebase = null;

    /**
     * Locale string for this URI.
     */
    private String locale = null;

    /**
     * Redirect URI for this URI.
     */
    private URI redirect = null;

    /**
     * Case ID associated with the session dishing this URI.
     */
    private String caseID = null;

    /**
     * User ID allowing access to the resource represented by this URI.
     */
    private String userID = null;

    /**
     * The additional parameter list for this URI, may be empty.
     */
    private String[] additionalParams = null;

    /**
     * Map containing all the query parameters of the URI.
     */
    private Map queryParams = new HashMap();

    /**
     * Constructs a URI representation from the fields of a previously encoded
     * URI.
     * 
     * @param action String
     * @param rulebase String
     * @param locale String
     * @param userID String
     * @param caseID String
     * @param additionalParams String[]
     */
    public URI( final String action, final String rulebase, final String locale, final String userID,
            final String caseID, final String[] additionalParams )
    {
        // No redirect and no query map are passed, so this instance keeps its own empty map.
        this( action, rulebase, locale, userID, caseID, null, additionalParams, null );
    }

    /**
     * Constructs a URI using the session context that has been passed to the webapp engine.
     * 
     * @param action String The screen required.
     * @param ctx SessionContext Session context that has been passed to the webapp engine.
     * @param additionalParams String[] Any additional parameters.
     * @param queryParams Map List of URI query parameters.
     */
    public URI( final String action, final SessionContext ctx, final String[] additionalParams, final Map queryParams )
    {
        // Every getter in these chains must return non-null. The security token identifier becomes
        // the user ID.
        this( action, ctx.getInterviewSession().getRulebase().getIdentifier(), ctx.getInterviewSession().getLocale(), ctx
                .getSecurityToken().getIdentifier(), ctx.getCaseID(), null, additionalParams, queryParams );
    }

    /**
     * Constructs a URI representation from the fields of a previously encoded
     * URI.
     * 
     * @param action String
     * @param rulebase String
     * @param locale String
     * @param userID String
     * @param caseID String
     * @param redirectURI URI
     * @param additionalParams String[]
     * @param queryParams Map
     */
    public URI( final String action, final String rulebase, final String locale, final String userID,
            final String caseID, final URI redirectURI, final String[] additionalParams, final Map queryParams)
    {
        this.action = action;
        this.rulebase = rulebase;
        this.locale = locale;
        this.additionalParams = additionalParams;
        this.userID = userID;
        this.caseID = caseID;
        redirect = redirectURI;

        if ( queryParams != null )
        {
            // The caller's map is stored as given, not copied, so later setQueryParam and
            // removeQueryParam calls here also change the caller's map.
            this.queryParams = queryParams;
        }
    }

    /**
     * Constructs a URI from the parameters of a request.
     * 
     * @param request WebAppRequest Request whose parameters are parsed into a URI. 
     * 
     */
    public URI( final WebAppRequest request )
    {
        // These request parameter names have to stay in step with the values of ACTION_TYPE,
        // ADDITIONAL, REDIRECT and QUERY_PARAM in WebConstants.
        action = request.getParameter( "processAction" );
        rulebase = request.getParameter( "rulebase" );
        locale = request.getParameter( "locale" );
        userID = request.getParameter( "user-id" );
        caseID = request.getParameter( "case-id" );

        // At most two additional parameters are read. If additional_1 is present without
        // additional_0, the array's first element is null, which hasAdditionalParameter reports as
        // absent.
        if ( request.getParameter( "additional_1" ) != null )
        {
            additionalParams = new String[]{request.getParameter( "additional_0" ), request.getParameter( "additional_1" )};
        }
        else if ( request.getParameter( "additional_0" ) != null )
        {
            additionalParams = new String[]{request.getParameter( "additional_0" )};
        }

        if ( request.getParameter( "redirectUri" ) != null )
        {
            // The redirect keeps whatever user and case IDs its own string carries, because
            // nothing copies them from this request.
            redirect = new URI( request.getParameter( "redirectUri" ) );
        }

        for ( final Object key : request.getParameterMap().keySet() )
        {
            // Keys are decoded before the prefix test. Only the first "queryParam_" is removed,
            // and the value is still looked up under the undecoded key.
            if ( URLUTF8Encoder.decode( (String)key ).startsWith( "queryParam_" ) )
            {
                queryParams.put( URLUTF8Encoder.decode( (String)key ).replaceFirst( "queryParam_", "" )
                        , request.getParameter( (String)key ) );
            }
        }
    }

    /**
     * Constructs a URI representation from an already encoded URI.
     * 
     * @param uriPath String Encoded URI.
     * 
     */
    public URI( final String uriPath )
    {
        // The URI path is expected in its encoded state.
        final boolean isEncoded = true;

        // An empty string is accepted and leaves every field null with no query parameters.
        if( uriPath == null )
        {
            throw new IllegalArgumentException( "Cannot construct URI from null string." );
        }

        if ( uriPath.length() > 0 )
        {
            // Only one leading slash is dropped, so "//a" gives an empty action and a rulebase of
            // "a".
            final int pos = uriPath.startsWith( "/" ) ? 1 : 0;

            final String p = uriPath.substring( pos );

            if ( p.length() > 0 )
            {
                // The query half is split off before anything is decoded, so an encoded '?' inside
                // a segment stays in that segment. A trailing "?" with nothing after it leaves one
                // half, which means no parameters.
                final String[] requestHalves = p.split( "\\?" );

                if ( requestHalves.length > 2 )
                {
                    throw new IllegalArgumentException( "Invalid URI string '" + uriPath + "'." );
                }

                if ( requestHalves.length == 2 )
                {
                    buildQueryParams( requestHalves[1], isEncoded );
                }

                // Decoding the whole path before it is split turns an encoded '/' into a
                // separator. That is why additional parameters carry the substitute character in
                // place of '/'.
                String path = isEncoded ? URLUTF8Encoder.decode( requestHalves[0] ) : requestHalves[0];

                // Strip a trailing slash.
                path = path.endsWith( "/" ) ? path.substring( 0, path.length() - 1 ) : path;

                // Empty segments still fill a field, so "a//en" gives an empty rulebase and a
                // locale of "en". Trailing empty segments are dropped by split.
                parseRequestPath( path );
            }
        }
    }

    /**
     * Build any query parameters from the URI.
     * 
     * @param queryParamsString String Collection of query parameters from the URI.
     * @param isEncoded boolean Whether parameters are encoded.
     */
    private void buildQueryParams( final String queryParamsString, final boolean isEncoded )
    {
        final String[] paramPairs;
        
        // If "&amp;" occurs anywhere, it is the only separator used. In "a=1&amp;b=2&c=3" the pair
        // "b=2&c=3" holds two '=' and throws.
        if( queryParamsString.contains( AMP_HTML4ENCODED ) )
        {
            paramPairs = queryParamsString.split( AMP_HTML4ENCODED );
        }
        else
        {
            paramPairs = queryParamsString.split( AMP );
        }
        
        for ( final String currPair : paramPairs )
        {
            // Exactly one '=' must remain after splitting. "a=" splits to a single element and
            // throws, so an empty value cannot be carried. "=x" yields an empty key.
            final String[] pair = currPair.split( "=" );

            if ( pair.length != 2 )
            {
                throw new IllegalArgumentException( "Invalid query parameter pair '" + currPair + "'." + " Expected <param name>=<param value> pair." );
            }
            
            final String key = isEncoded ? URLUTF8Encoder.decode( pair[0] ) : pair[0];
            
            final String val = isEncoded ? URLUTF8Encoder.decode( pair[1] ) : pair[1];

            // The reserved names fill fields instead of queryParams. A repeated name overwrites
            // the earlier value.
            if( key.equals( POST_REDIRECT_QUERY_PARAM ) )
            {
                // The value has already been decoded once here, and the nested constructor decodes
                // it again. This matches getURIPath, which encodes the redirect's already encoded
                // path a second time.
                redirect = new URI( val );
            }
            else if( key.equals( USER_ID_QUERY_PARAM ) )
            {
                userID = val;
            }
            else if( key.equals( CASE_ID_QUERY_PARAM ) )
            {
                caseID = val;
            }
            else
            {
                queryParams.put( key, val );
            }
        }
        
        // This runs after every pair has been read. It overwrites the redirect's own user and case
        // IDs, even with null.
        if( redirect != null )
        {
            redirect.userID = userID;
            redirect.caseID = caseID;
        }
    }

    /**
     * Parse the request path for screen name and additional parameters.
     * 
     * @param requestPath String Path of request.
     */
    private void parseRequestPath( final String requestPath )
    {
        final ArrayList additionalParamsList = new ArrayList();
        final String[] requestPathFragments = requestPath.split( "/" );

        for ( final String fragment : requestPathFragments )
        {
            if ( action == null )
            {
                action = fragment;
            }
            else if ( rulebase == null )
            {
                rulebase = fragment;
            }
            else if ( locale == null )
            {
                locale = fragment;
            }
            else
            {                
                String requestFragment = fragment;

                // The substitute character is turned back into '/' only for additional parameters.
                // Action, rulebase and locale keep it as is.
                if( requestFragment.contains( FORWARD_SLASH_SUBSTITUTE ) )
                {                   
                    requestFragment = requestFragment.replace( FORWARD_SLASH_SUBSTITUTE, "/" );
                }

                additionalParamsList.add( requestFragment );
            }
        }

        // When there are no extra segments, additionalParams stays null rather than becoming an
        // empty array.
        if ( additionalParamsList.size() > 0 )
        {
            additionalParams = (String[])additionalParamsList.toArray( new String[0] );
        }
    }

    /**
     * Obtains an encoded URI path string for screens. The action,
     * rulebase and locale are encoded. The redirect URI, if supplied, is also
     * recursively encoded and appended to the base URI.
     * 
     * @return The encoded URI as a string.
     */
    public String getEncodedURIPath( )
    {
        return getURIPath( action, rulebase, locale, caseID, userID, redirect, additionalParams, queryParams, true );
    }
    
    /**
     * Obtains an encoded URI path string (excluding rulebase and locale) for screens.
     * The action and query parameters are encoded.
     * 
     * @param action String Screen action.
     * @param additionalParams String[] Additional parameters.
     * @param queryParams Map Associative array of query parameter key value pairs.
     * 
     * @return String The encoded URI as a string.
     */
    public static String getEncodedURIPath( final String action, final String[] additionalParams, final Map queryParams )
    {
        return getURIPath( action, null, null, null, null, null, additionalParams, queryParams, true );
    }

    /**
     * Obtains a URI path string for screens. The action,
     * rulebase and locale are encoded if specified. The redirect URI, if supplied, is also
     * recursively encoded and appended to the base URI.
     * 
     * @param action String Screen action.
     * @param rulebase String Rulebase to retrieve screen from.
     * @param locale String Locale for screen.
     * @param caseID String Case ID of current session.
     * @param userID String User ID allowing retrieval of screen.
     * @param redirectURI URI Redirect URI.
     * @param additionalParams String[] Additional parameters.
     * @param queryParams Map Associative array of query parameter key value pairs.
     * @param encode boolean Whether to encode URI or just return simple string representation.
     * 
     * @return String The URI as a string.
     */
    private static String getURIPath( final String action, final String rulebase, final String locale, final String caseID, final String userID,
                                      final URI redirectURI, final String[] additionalParams, final Map queryParams, final boolean encode )
    {
        // Each part is emitted only when the one before it is non-empty. With action "a", a null
        // rulebase and locale "en", the path is just "/a". A null or empty action gives "/"
        // followed by any parameters.
        String path = "/";
        String params = "?";

        if ( ( action != null ) && ( action.length() > 0 ) )
        {
            path += encode ? URLUTF8Encoder.encode( action ) : action;

            if ( ( rulebase != null ) && ( rulebase.length() > 0 ) )
            {
                path += ( "/" + ( encode ? URLUTF8Encoder.encode( rulebase ) : rulebase ) );

                if ( ( locale != null ) && ( locale.length() > 0 ) )
                {
                    path += ( "/" + ( encode ? URLUTF8Encoder.encode( locale ) : locale ) );

                    if ( additionalParams != null )
                    {
                        for ( final String additionalParam : additionalParams )
                        {
                            String rawparam = additionalParam;
                            
                            // The '/' is replaced so the parameter survives the split on parsing.
                            // A null element throws NullPointerException here.
                            if( rawparam.contains( "/" ) )
                            {
                                rawparam = rawparam.replace( "/", FORWARD_SLASH_SUBSTITUTE );
                            }
                            
                            path += ( "/" + ( encode ? URLUTF8Encoder.encode( rawparam ) : rawparam ) );
                        }
                    }
                }
            }
        }

        
        // Parameters are written in a fixed order: caseID, user, postredirect, then the map's
        // entries in its own iteration order. Each one is followed by "&amp;", which is trimmed
        // below.
        if( caseID != null )
        {
            params += getParamString( CASE_ID_QUERY_PARAM, caseID, encode ) + AMP_HTML4ENCODED;
        }
        if( userID != null )
        {
            params += getParamString( USER_ID_QUERY_PARAM, userID, encode ) + AMP_HTML4ENCODED;
        }
        if ( redirectURI != null  )
        {
            params += getParamString( POST_REDIRECT_QUERY_PARAM, redirectURI.getEncodedURIPath(), encode ) + AMP_HTML4ENCODED;
        }
        if ( queryParams != null )
        {
            final Iterator itr = queryParams.keySet().iterator();
            
            while( itr.hasNext() )
            {
                final String key = (String)itr.next();
                // A null value in the map throws NullPointerException from toString.
                params += getParamString( key, queryParams.get( key ).toString(), encode ) + AMP_HTML4ENCODED;
            }
        }

        // The trailing separator is removed first, then a lone "?". For example, action "start"
        // with case "7" and nothing else gives "/start?caseID=7".
        if( params.endsWith( AMP_HTML4ENCODED ) )
        {
            params = params.substring( 0, params.length() - AMP_HTML4ENCODED.length() );
        }

        if( params.endsWith( "?" ) )
        {
            params = params.substring( 0, params.length() - "?".length() );
        }

        if( params.length() > 0 )
        {
            path += params;
        }
        
        return path;
    }

    /**
     * Create an encoded/non-encoded parameter string.
     * 
     * @param key String Parameter Key
     * @param value String Parameter Value
     * @param encode boolean Encoded?
     * 
     * @return String The encoded string.
     */
    private static String getParamString( final String key, final String value, final boolean encode )
    {
        return ( encode ? URLUTF8Encoder.encode( key ) : key ) + "=" + ( encode ? URLUTF8Encoder.encode( value ) : value );
    }

    /**
     * @return String Resource action name for this URI.
     */
    public String getAction( )
    {
        // A null action reads as "". Use isActionNull to tell null apart from empty.
        if( action == null )
        {
            return "";
        }

        return action;
    }

    /**
     * @return boolean If action is null.
     */
    public boolean isActionNull( )
    {
        return action == null;
    }

    /**
     * @return String Rulebase identifier for this URI.
     */
    public String getRulebase( )
    {
        if( this.rulebase == null )
        {
            return "";
        }
        return this.rulebase;
    }

    /**
     * @return String Locale string for this URI.
     */
    public String getLocale( )
    {
        if( locale == null )
        {
            return "";
        }
        
        return locale;
    }

    /**
     * @return URI Redirect URI for this URI.
     */
    public URI getRedirect()
    {
        return redirect;
    }
    
    /**
     * Set Redirect URI for this URI.
     * 
     * @param redirectURI URI
     */
    public void setRedirect( final URI redirectURI )
    {
        redirect = redirectURI;
        // The given URI is changed in place to take this URI's current case and user IDs. Later
        // changes to these IDs are not passed on, and a null argument throws after redirect has
        // already been set.
        redirectURI.caseID = caseID;
        redirectURI.userID = userID;
    }

    /**
     * @return String Case ID associated with the session dishing this URI.
     */
    public String getCaseID( )
    {
        return caseID;
    }

    /**
     * @return String User ID allowing access to the resource represented by
     * this URI.
     */
    public String getUserID( )
    {
        return userID;
    }

    /**
     * @return Map Map containing all the query parameters of the URI.
     */
    public Map getQueryParams( )
    {
        // This returns the live map, so callers' changes to it alter this URI.
        return queryParams;
    }

    /**
     * Get the query parameter for the specified key.
     * 
     * @param paramName String Query Parameter Key
     * 
     * @return String Query Parameter Value
     */
    public String getQueryParam( final String paramName )
    {
        // A missing key throws rather than returning null, so check with hasQueryParam first. A
        // value that is not a String throws ClassCastException.
        if ( queryParams.containsKey( paramName ) )
        {
            return (String) queryParams.get( paramName );
        }
        
        throw new IllegalArgumentException( "No query parameter named '" + paramName
                + "' exists." );
    }

    /**
     * Remove query parameter with supplied key.
     * 
     * @param paramName String Query Parameter Key
     * 
     * @return String Query Parameter Value
     */
    public String removeQueryParam( final String paramName )
    {
        if ( queryParams.containsKey( paramName ) )
        {
            return (String) queryParams.remove( paramName );
        }
        
        throw new IllegalArgumentException( "No query parameter named '" + paramName
                + "' exists." );
    }
    
    /**
     * Chek if a particular query param exists.
     * 
     * @param paramName String Query Parameter key.
     * 
     * @return boolean If the query parameter exists.
     */
    public boolean hasQueryParam( final String paramName )
    {
        return queryParams.containsKey( paramName );
    }
    
    /**
     * Set the query parameter for the specified key.
     * 
     * @param paramName String Query Parameter Key
     * @param paramValue String Query Parameter Value
     */
    public void setQueryParam( final String paramName, final String paramValue )
    {
        queryParams.put( paramName, paramValue );
    }

    /**
     * @return String[] The additional parameter list for this URI, may be null.
     */
    public String[] getAdditionalParams( )
    {
        return additionalParams;
    }

    /**
     * Does a non-null additional parameter exist at the specified index
     * 
     * @param index int Index in to the parameter array.
     * 
     * @return boolean Whether additional parameter exists
     */
    public boolean hasAdditionalParameter( final int index )
    {
        // A null element at the index counts as absent. Out-of-range indexes give false instead of
        // throwing.
        return (additionalParams != null) && (index >= 0) && (index < additionalParams.length) && (additionalParams[index] != null);
    }

    /**
     * Get the additional parameter for the specified index
     * 
     * @param index int Index in to the parameter array.
     * 
     * @return String Parameter value.
     */
    public String getAdditionalParameter( final int index )
    {
        if ( additionalParams == null )
        {
            throw new IllegalArgumentException( "This does not contain any additional parameters" );
        }
        
        if ( (index >= 0) && (index < additionalParams.length) )
        {
            return additionalParams[index];
        }
        
        throw new IndexOutOfBoundsException( "Index '" + index
                + "' out of bounds for additional parameters array of length "
                + additionalParams.length );
    }

    /**
     * Get's the resources path of a URI consisting of the rulebase, locale and any additional parameter.
     * 
     * @return String Get the resources path
     */
    public String getResourcePath( )
    {
        // The result is neither encoded nor substituted, so a '/' inside an additional parameter
        // appears as is. A rulebase with no locale gives the rulebase alone.
        String path = "";

        if ( rulebase != null )
        {
            path += rulebase;

            if ( locale != null )
            {
                path += "/" + locale;

                if ( additionalParams != null )
                {
                    for ( int i = 0; i < additionalParams.length; i++ )
                    {
                        path += ( "/" + additionalParams[i] );
                    }
                }
            }
        }

        return path;
    }

    /**
     * Has no effect.
     * 
     * @param fakeRedirect boolean If a fake redirect should be created.
     */
    public void setCreateFakeRedirect( final boolean fakeRedirect )
    {

    }

    /**
     * @return boolean Always false.
     */
    public boolean getCreateFakeRedirect( )
    {
        return false;
    }

    // ================= OVERRIDDEN METHODS =================

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString( )
    {
        // User ID, case ID and redirect are left out of this text.
        return "URI { action=" + getAction( ) + ", rulebase=" + getRulebase( )
                + ", locale=" + getLocale( ) + ", additionalParameters="
                + Arrays.toString( getAdditionalParams( ) ) + ", queryParams="
                + queryParams.toString( ) + " } ";
    }
}
