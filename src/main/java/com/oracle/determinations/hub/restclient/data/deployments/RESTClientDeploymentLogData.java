package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;

/**
 * Class <CODE>RESTClientDeploymentLogData</CODE> provides a response to get a decision service deployment events.
 * <p>
 * Call method <CODE>isError()</CODE> to check if this response represents an error.
 * </p>
 */
public final class RESTClientDeploymentLogData implements RESTClientResponse
{
    private String                  description;
    private Date                    date;
    private String                  updatedBy;
    private EnumSet<DeploymentChannel> services;

    /**
     * Held as Integer so that a JSON null can be stored. An absent key and a null value both give
     * null.
     */
    private Integer                 activeVersion;
    private RESTClientErrorData     errorData;

    /**
     * Gets the decision service deployment event description.
     *
     * @return the decision service deployment event description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Gets the decision service deployment event date.
     *
     * @return the decision service deployment event date.
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * Gets the decision service deployment event user.
     *
     * @return the decision service deployment event user.
     */
    public String getUpdatedBy()
    {
        return updatedBy;
    }

    /**
     * Gets the decision service deployment event services.
     *
     * @return the decision service deployment event services.
     */
    public EnumSet<DeploymentChannel> getServices()
    {
        return services;
    }

    /**
     * Gets the active version involving the deployment event.
     *
     * @return the active version involving the deployment event.
     */
    public Integer getActiveVersion()
    {
        return activeVersion;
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
     * Parse the response for the decision service deployment log data.
     *
     * @param response the response of the request.
     * @throws RESTClientException any client specific type exceptions.
     */
    public void parseResponse(HttpResponse response)
    {
        try
        {
            String contentType = response.getHeader( "Content-Type" );

            // Only a success code with a JSON content type is parsed. Any other success, or a code
            // that is neither success nor error, leaves every field null and isError() false.
            if( HttpRESTClient.isSuccessCode( response.getResponseCode() ) && contentType != null && contentType.startsWith("application/json") )
            {
                JSONLimitStreamReader json = HttpRESTClient.createJSONStream( response );

                json.assertNextState( ParseState.DOCUMENT );

                json.assertNextState( ParseState.OBJECT );
                parseDeploymentLog( json );
                // The END_DOCUMENT assertion rejects any content after the single top-level
                // object.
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
     * Parse the information about the decision service deployment log.
     *
     * @param json an instance of JSON reader.
     */
    private void parseDeploymentLog(JSONLimitStreamReader json)
    {
        // Assert on the starting object.
        json.assertCurrentState( ParseState.OBJECT );

        // Keys are matched strictly. An unlisted property throws instead of being skipped.
        while( json.nextState() == ParseState.KEY )
        {
            String key = json.nextKey();

            switch( key )
            {
                case "description":
                    json.assertNextState( ParseState.VALUE );
                    description = json.nextStringValue();
                    break;
                case "updatedBy":
                    json.assertNextState( ParseState.VALUE );
                    updatedBy = json.nextStringValue();
                    break;
                case "date":
                    json.assertNextState( ParseState.VALUE );
                    // The date is read as a string and converted by DateTimeFormatter.parseISOGMT.
                    // Its accepted format and its failure behaviour are those of that method.
                    date = DateTimeFormatter.parseISOGMT( json.nextStringValue() );
                    break;
                case "activeVersion":
                    json.assertNextState(  ParseState.VALUE );
                    // activeVersion accepts a number or a JSON null. Any other type throws, and
                    // the message names the key.
                    switch( json.getValueType())
                    {
                        case NUMBER_VALUE:
                            activeVersion = json.nextIntValue();
                            break;
                        case NULL_VALUE:
                            activeVersion = null;
                            break;
                        default:
                            throw new RESTClientException( "Unexpected property type '" + key +
                                                           "' in response object" );
                    }
                    break;
                case "services":
                    parseServicesArray( json );
                    break;
                case "links":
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

        // A new set is made on each call. An empty array gives an empty set, not null.
        services = EnumSet.noneOf( DeploymentChannel.class );

        while( json.nextState() == ParseState.VALUE )
        {
            String serviceName = json.nextStringValue();

            // Unlike the deployment parser, there is no special case for "webservice" here. Every
            // name goes straight to fromString.
            services.add( DeploymentChannel.fromString( serviceName ) );
        }

        json.assertCurrentState( ParseState.END_ARRAY );
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder( "RESTClientDeploymentLogData { " );

        sb.append( "description = '" )   .append( description );
        sb.append( "', date = " )        .append( date );
        sb.append( ", updatedBy = '" )   .append( updatedBy );
        sb.append( "', services = " )    .append( services );
        sb.append( ", activeVersion = " ).append( activeVersion );

        if( errorData != null ) { sb.append( ", " ).append( errorData ); }

        sb.append( " }" );

        return sb.toString();
    }

    /**
     * Class <CODE>RESTClientDeploymentLogData.Factory</CODE> provides a factory for creating the decision
     * service deployment log data.
     */
    public static final class Factory implements RESTClientDataFactory<RESTClientDeploymentLogData> 
    {
        /**
         * Creates and populates an instance the decision service deployment log data.
         *
         * @param json an instance of JSON reader.
         * @return an instance of the decision service deployment log data.
         * @throws RESTClientException any client specific type I/O exceptions.
         */
        @Override
        public RESTClientDeploymentLogData parseData(JSONLimitStreamReader json)
        {
            RESTClientDeploymentLogData data = new RESTClientDeploymentLogData();

            // The reader must already be on the OBJECT state, because parseDeploymentLog asserts
            // it before reading any keys.
            data.parseDeploymentLog( json );

            return data;
        }
    }
}
