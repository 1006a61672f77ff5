package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientArrayData;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * Class <CODE>RESTClientDeploymentData</CODE> provides a response to get a deployment.
 * <p>
 * Call method <CODE>isError()</CODE> to check if this response represents an error.
 * </p>
 */
public final class RESTClientDeploymentData implements RESTClientResponse
{
    /**
     * Every field stays null until its key appears in the response. An absent key and a JSON null
     * both leave null.
     */
    private String                              name;
    private String                              description;
    private CompatibilityType                   compatibilityMode;
    private EnumSet<DeploymentChannel>          services;
    private EnumMap<DeploymentChannel, String>  serviceURLs;
    private List<String>                        collections;
    
    private List<RESTClientDeploymentVersionData>   versionData;
    private List<RESTClientDeploymentLogData>       logData;

    /**
     * All three flags default to false, so a plain instance skips the "versions" and "logs"
     * objects and leaves versionData and logData null.
     */
    private boolean              parseVersions;
    /**
     * Read only inside the "versions" branch, so it has no effect unless parseVersions is also
     * set.
     */
    private boolean              parseSnapshot;
    private boolean              parseLogs;
    private RESTClientErrorData  errorData;

    /**
     * Gets the deployment name.
     *
     * @return the deployment name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets a brief description of the decision service that is exposed in the Hub.
     *
     * @return the decision service description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get the decision service compatibility mode.
     *
     * @return the decision service compatibility mode.
     */
    public CompatibilityType getCompatibilityMode()
    {
        return compatibilityMode;
    }

    /**
     * Gets the decision service deployment channels.
     *
     * @return the decision service deployment channels.
     */
    public EnumSet<DeploymentChannel> getServices()
    {
        return services;
    }
    
    /**
     * Gets the decision service deployment channel URLs.
     *
     * @return the decision service deployment channel URLs.
     */
    public EnumMap<DeploymentChannel, String> getServiceURLs()
    {
        return serviceURLs;
    }

    /**
     * Gets the decision service collections.
     *
     * @return the decision service collections.
     */
    public List<String> getCollections()
    {
        return collections;
    }

    /**
     * Gets the decision service versions.
     *
     * @return the decision service versions.
     */
    public List<RESTClientDeploymentVersionData> getVersionData()
    {
        return versionData;
    }

    /**
     * Gets the decision service logs.
     *
     * @return the decision service logs.
     */
    public List<RESTClientDeploymentLogData> getLogData()
    {
        return logData;
    }

    /**
     * Set whether to parse the deployment logs.
     *
     * @param parseLogs {@code true} to parse the deployment logs;
     *                  {@code false} to ignore any associated deployment logs.
     */
    public void setParseLogs(boolean parseLogs)
    {
        this.parseLogs = parseLogs;
    }

    /**
     * Set whether to parse the associated decision service version snapshots.
     *
     * @param parseSnapshot {@code true} to parse the decision service version snapshots;
     *                      {@code false} to ignore any associated snapshots.
     */
    public void setParseSnapshot(boolean parseSnapshot)
    {
        this.parseSnapshot = parseSnapshot;
    }

    /**
     * Set whether to parse the decision service versions.
     *
     * @param parseVersions {@code true} to parse the decision service versions;
     *                      {@code false} to ignore any associated decision service versions.
     */
    public void setParseVersions(boolean parseVersions)
    {
        this.parseVersions = parseVersions;
    }

    /**
     * Set all parsing options true to parse all the response data.
     */
    public void setParseAll()
    {
        parseVersions = true;
        parseSnapshot = true;
        parseLogs = true;
    }

    /**
     * Check whether this response represents an error.
     *
     * @return true if this response represents an error; false represents a successful response.
     */
    public boolean isError()
    {
        return (errorData != null);
    }

    /**
     * Get the error data when the response represents an error.
     *
     * @return the error data if this response represents an error; null if no error data.
     */
    public RESTClientErrorData getErrorData()
    {
        return errorData;
    }

    /**
     * Parse the response for the decision service data.
     *
     * @param response the response of the request.
     * @throws RESTClientException any client specific type exceptions.
     */
    public void parseResponse(HttpResponse response)
    {
        try
        {
            String contentType = response.getHeader( "Content-Type" );

            // Only a success code with a JSON content type is parsed. A success with another
            // content type, or a code that is neither success nor error, leaves every field null
            // and isError() false.
            if( HttpRESTClient.isSuccessCode( response.getResponseCode() ) && contentType != null && contentType.startsWith("application/json") )
            {
                JSONLimitStreamReader json = HttpRESTClient.createJSONStream( response );

                // The body must be exactly one top-level object. The END_DOCUMENT assertion
                // rejects anything that follows it.
                json.assertNextState( ParseState.DOCUMENT );

                json.assertNextState( ParseState.OBJECT );
                // parseDeployment expects the reader to be already on the OBJECT state, so this
                // assertion must come first.
                parseDeployment( json );
                json.assertNextState( ParseState.END_DOCUMENT );
            }
            else if( HttpRESTClient.isErrorCode( response.getResponseCode() ) )
            {
                // Create the error response handler to parse the response.
                errorData = new RESTClientErrorData();
                errorData.parseResponse( response );
            }
        }
        catch(IOException e)
        {
            throw new RESTClientException( e );
        }
    }

    /**
     * Parse the information about a decision service.
     *
     * @param json an instance of JSON reader.
     */
    private void parseDeployment(JSONLimitStreamReader json)
    {
        // Assert on the starting object.
        json.assertCurrentState( ParseState.OBJECT );

        // The loop stops on the first state that is not a key. That state must be END_OBJECT, as
        // the assertion after the loop checks.
        while( json.nextState() == ParseState.KEY )
        {
            String key = json.nextKey();

            // Keys are matched strictly. Any property not listed here makes the whole parse throw
            // instead of being ignored.
            switch( key )
            {
                case "name":
                    json.assertNextState( ParseState.VALUE );
                    name = json.nextStringValue();
                    break;
                case "description":
                    json.assertNextState( ParseState.VALUE );
                    // A description may be a string or a JSON null. Any other value type throws,
                    // and the message names the key rather than the type.
                    switch( json.getValueType() )
                    {
                        case STRING_VALUE:
                            description = json.nextStringValue();
                            break;
                        case NULL_VALUE:
                            description = null;
                            break;
                        default:
                            throw new RESTClientException( "Unexpected property type '" + key + "' in response object" );
                    }
                    break;
                case "compatibilityMode":
                    json.assertNextState( ParseState.VALUE );
                    compatibilityMode = CompatibilityType.fromString( json.nextStringValue() );
                    break;
                case "services":
                    parseServicesArray( json );
                    break;
                case "serviceURLs":
                    parseServiceURLs( json );
                    break;
                case "collections":
                    json.assertNextState( ParseState.ARRAY );
                    collections = RESTClientArrayData.parseStringArray( json );
                    break;
                case "versions":
                    // "versions" arrives as an object, not a bare array, and parseResourceArray is
                    // given the reader positioned on that object.
                    json.assertNextState( ParseState.OBJECT );
                    if( parseVersions )
                    {
                        // Snapshot parsing is passed down as the version factory's expand value: 1
                        // when parseSnapshot is set, otherwise 0.
                        int expands = parseSnapshot ? RESTClientDeploymentVersionData.Factory.EXPAND_SNAPSHOT : 0;
                        RESTClientDataFactory<RESTClientDeploymentVersionData> factory =
                                new RESTClientDeploymentVersionData.Factory( expands );

                        versionData = RESTClientArrayData.parseResourceArray( factory, json );
                    }
                    else
                    {
                        // The nested object must be consumed in full before the next nextState()
                        // call. Otherwise its inner keys would be read as deployment keys and be
                        // rejected.
                        json.skipToEndStructure(); // Skip to the end of the object.
                    }
                    break;
                case "logs":
                    json.assertNextState( ParseState.OBJECT );
                    if( parseLogs )
                    {
                        RESTClientDataFactory<RESTClientDeploymentLogData> factory =
                                new RESTClientDeploymentLogData.Factory();

                        logData = RESTClientArrayData.parseResourceArray( factory, json );
                    }
                    else
                    {
                        json.skipToEndStructure(); // Skip to the end of the object.
                    }
                    break;
                case "links":
                    // Links must be an array. Its contents are discarded.
                    json.assertNextState( ParseState.ARRAY);
                    json.skipToEndStructure(); // Skip the links.
                    break;
                default:
                    throw new RESTClientException( "Unexpected property '" + key + "' in response object" );
            }
        }

        // Assert on the ending object.
        json.assertCurrentState( ParseState.END_OBJECT);
    }

    private void parseServicesArray(JSONLimitStreamReader json)
    {
        json.assertNextState( ParseState.ARRAY );

        // A new set is made on each call. An empty array gives an empty set rather than null, and
        // a repeated "services" key replaces the earlier set.
        services = EnumSet.noneOf( DeploymentChannel.class );

        while( json.nextState() == ParseState.VALUE )
        {
            String serviceName = json.nextStringValue();
            // "webservice" is mapped to ASSESS_SERVICES before fromString is tried. All other
            // names go through fromString, and duplicate names collapse into one set entry.
            if ( "webservice".equals( serviceName ) )
                services.add( DeploymentChannel.ASSESS_SERVICES );
            else
                services.add( DeploymentChannel.fromString( serviceName ) );
        }

        json.assertCurrentState( ParseState.END_ARRAY );
    }
    
    private void parseServiceURLs(JSONLimitStreamReader json)
    {
        json.assertNextState( ParseState.OBJECT );

        // A new map is made on each call. Keys that resolve to the same channel, such as
        // "webservice" and the name fromString maps to ASSESS_SERVICES, overwrite each other and
        // the later value wins.
        serviceURLs = new EnumMap<>( DeploymentChannel.class );

        while( json.nextState() == ParseState.KEY )
        {
            String key   = json.nextKey();
            
            json.assertNextState( ParseState.VALUE );
            
            String value = json.nextStringValue();
            
            if ( "webservice".equals( key ) )
                serviceURLs.put( DeploymentChannel.ASSESS_SERVICES, value );
            else
                serviceURLs.put( DeploymentChannel.fromString( key ), value );
        }

        json.assertCurrentState( ParseState.END_OBJECT );
    }
    
    @Override
    public String toString()
    {
        // Null fields print as the text null, inside the quotes for name and description.
        StringBuilder sb = new StringBuilder( "RESTClientDeploymentData { " );

        sb.append( "name = '" )                 .append( name );
        sb.append( "', description = '" )        .append( description );
        sb.append( "', compatibilityMode = " )   .append( compatibilityMode );
        sb.append( ", services = " )            .append( services );
        sb.append( ", serviceURLs = " )         .append( serviceURLs );
        sb.append( ", collections = " )         .append( collections );

        // Versions, logs and error data are appended only when present, so output for an
        // unexpanded response omits them.
        if( versionData != null )   { sb.append( ", " ).append( versionData ); }
        if( logData != null )       { sb.append( ", " ).append( logData ); }
        if( errorData != null )     { sb.append( ", " ).append( errorData ); }

        sb.append( " }" );

        return sb.toString();
    }

    /**
     * Class <CODE>RESTClientDeploymentData.Factory</CODE> provides a factory for creating the decision
     * service data.
     */
    public static final class Factory implements RESTClientDataFactory<RESTClientDeploymentData> 
    {
        /** Should parse assessment data snapshot. */
        public static final int EXPAND_SNAPSHOT = 0x01;

        /** Should parse all decision service versions. */
        public static final int EXPAND_VERSION = 0x02;

        /** Should parse all decision service logs. */
        public static final int EXPAND_LOGS = 0x04;

        /** Should parse everything. */
        public static final int EXPAND_ALL = 0xFF;

        /**
         * Bit flags that may be OR-ed together. For example, EXPAND_VERSION | EXPAND_SNAPSHOT =
         * 0x03 parses versions with their snapshots but skips logs. EXPAND_SNAPSHOT alone (0x01)
         * changes nothing, because versions are skipped. EXPAND_ALL (0xFF) sets every bit,
         * including unused ones.
         */
        private final int expands;

        /**
         * Creates an instance of the factory.
         */
        public Factory() 
        {
            // Zero expands: only the top-level deployment fields are parsed, and versions and logs
            // are skipped.
            this.expands = 0;
        }

        /**
         * Creates an instance of the factory.
         *
         * @param expands how much of the decision service data should be parsed when creating instances.
         */
        public Factory(int expands) 
        {
            this.expands = expands;
        }
        
        /**
         * Creates and populates an instance the decision service data.
         *
         * @param json an instance of JSON reader.
         * @return an instance of the decision service data.
         * @throws RESTClientException any client specific type I/O exceptions.
         */
        @Override
        public RESTClientDeploymentData parseData(JSONLimitStreamReader json)
        {
            RESTClientDeploymentData data = new RESTClientDeploymentData();

            data.setParseLogs( (expands & EXPAND_LOGS) != 0 );
            data.setParseVersions( (expands & EXPAND_VERSION) != 0 );
            data.setParseSnapshot( (expands & EXPAND_SNAPSHOT) != 0 );

            // The reader must already be on the OBJECT state. The factory does not read DOCUMENT
            // or END_DOCUMENT, which suits elements of an enclosing array.
            data.parseDeployment( json );

            return data;
        }
    }
}
