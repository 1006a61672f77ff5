package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientArrayData;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.ARRAY;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.KEY;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.VALUE;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ValueType.NULL_VALUE;

/**
 * One connection read from the 12.2.17 connections resource in a single pass over the streamed
 * JSON. Fields the response omits keep Java defaults: null for references and false for
 * primitives. The boxed Boolean fields stay null when their flag is absent, so "not sent" differs
 * from false.
 */
public final class RESTClientConnectionData
    implements RESTClientResponse
{
    private String connectionName;
    private DataServiceType serviceType;
    private Date lastUpdated;
    private List<String> workspaces;
    private Date lastStatusTimestamp;
    private boolean lastStatusOk;
    private String lastStatusSummary;
    private String lastStatusDetail;
    private boolean metadataData;
    private String staticMetadata;
    /**
     * url and serviceUser are written by the serviceCloud, webService, integrationCloud and
     * genericProvider sections alike. If more than one section is present, the last one read wins.
     */
    private String url;
    private Boolean useCustomRootCertificates;
    private String clientCertificateName;
    private String serviceUser;
    private boolean serviceCloud;
    private String cxSiteName;
    private boolean webService;
    /**
     * Set from either the metadata or the webService section, whichever comes last.
     * isObsoleteVersion follows the same rule.
     */
    private WebDataServiceVersion schemaVersion;
    private Boolean isObsoleteVersion;
    private WSSecurityUseType useWSS;
    private Boolean useWSSTimestamp;
    private String bearerTokenName;
    private String soapActionPattern;
    private String linkedApiClient;
    private boolean integrationCloud;
    private boolean genericProvider;
    private RESTClientErrorData errorData;

    public String getConnectionName()
    {
        return connectionName;
    }

    public DataServiceType getServiceType()
    {
        return serviceType;
    }

    public Date getLastUpdated()
    {
        return lastUpdated;
    }

    public List<String> getWorkspaces()
    {
        return workspaces;
    }

    public boolean isMetadataData()
    {
        return metadataData;
    }

    public String getStaticMetadata()
    {
        return staticMetadata;
    }

    public String getURL()
    {
        return url;
    }

    public Boolean getUseCustomRootCertificates()
    {
        return useCustomRootCertificates;
    }

    public String getClientCertificateName()
    {
        return clientCertificateName;
    }

    public String getServiceUser()
    {
        return serviceUser;
    }

    public boolean isServiceCloud()
    {
        return serviceCloud;
    }

    public String getCXSiteName()
    {
        return cxSiteName;
    }

    public boolean isWebService()
    {
        return webService;
    }

    public WebDataServiceVersion getSchemaVersion()
    {
        return schemaVersion;
    }

    public WSSecurityUseType getUseWSS()
    {
        return useWSS;
    }

    public boolean isObsoleteVersion()
    {
        return Boolean.TRUE.equals(isObsoleteVersion);
    }

    public Boolean getUseWSSTimestamp()
    {
        return useWSSTimestamp;
    }

    public String getBearerTokenName()
    {
        return bearerTokenName;
    }

    public String getSOAPActionPattern()
    {
        return soapActionPattern;
    }

    public String getLinkedApiClientName()
    {
        return linkedApiClient;
    }

    /**
     * Only an error status code creates errorData. A success code with a non-JSON content type
     * leaves errorData null, so this returns false with every field still unset.
     */
    public boolean isError()
    {
        return errorData != null;
    }

    public RESTClientErrorData getErrorData()
    {
        return errorData;
    }

    public boolean isIntegrationCloud()
    {
        return integrationCloud;
    }

    public boolean isGenericProvider()
    {
        return genericProvider;
    }

    public Date getLastStatusTimestamp()
    {
        return lastStatusTimestamp;
    }

    public boolean isLastStatusOk()
    {
        return lastStatusOk;
    }

    public String getLastStatusSummary()
    {
        return lastStatusSummary;
    }

    public String getLastStatusDetail()
    {
        return lastStatusDetail;
    }

    /**
     * Parses the body only for a success code with a JSON content type. The type is matched by
     * prefix, so "application/json; charset=UTF-8" is also accepted. Error codes hand the body to
     * RESTClientErrorData. Any other status leaves the object empty. IOExceptions are rethrown as
     * unchecked RESTClientException.
     */
    @Override
    public void parseResponse(HttpResponse response)
    {
        try
        {
            String contentType = response.getHeader("Content-Type");
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json"))
            {
                JSONLimitStreamReader jsonReader = HttpRESTClient.createJSONStream(response);
                // The body must be exactly one top-level object, because parseService expects the
                // reader to be positioned on OBJECT.
                jsonReader.assertNextState(DOCUMENT);
                jsonReader.assertNextState(OBJECT);
                parseService(jsonReader);
                // Requires the document to end right after the object's closing brace, so trailing
                // content fails.
                jsonReader.assertNextState(END_DOCUMENT);
            }
            else if (HttpRESTClient.isErrorCode(response.getResponseCode()) == true)
            {
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        }
        catch (IOException ioe)
        {
            throw new RESTClientException(ioe);
        }
        return;
    }

    /**
     * Expects the reader on an OBJECT. It consumes keys until the state is no longer KEY, and that
     * state must be END_OBJECT. Parsing is strict: an unrecognised key throws, so a new server
     * property fails the whole response until a case is added here. The Factory also calls this
     * for objects nested in a larger document, so it must not read DOCUMENT markers.
     */
    private void parseService(JSONLimitStreamReader jsonReader)
    {
        jsonReader.assertCurrentState(OBJECT);

        // Each pass must consume one key and all of its value, so the next nextState() lands on
        // either another KEY or END_OBJECT.
        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "serviceName" -> { jsonReader.assertNextState(VALUE); connectionName = jsonReader.nextStringValue(); }
                case "serviceType" -> { jsonReader.assertNextState(VALUE); serviceType = DataServiceType.fromJSONString(jsonReader.nextStringValue()); }
                case "lastUpdated" -> { jsonReader.assertNextState(VALUE); lastUpdated = DateTimeFormatter.parseISOGMT(jsonReader.nextStringValue()); }
                case "lastStatus" -> { jsonReader.assertNextState(OBJECT); parseLastStatus(jsonReader); }
                case "workspaces" -> { jsonReader.assertNextState(ARRAY); workspaces = RESTClientArrayData.parseStringArray(jsonReader); }
                // Each of the five connection-type sections is either null or an object. A null
                // value clears the matching flag. An object sets the flag inside its own parse
                // method.
                case "metadata" -> {
                    // a plain value here can only be null
                    jsonState = jsonReader.nextState();
                    if (jsonState == VALUE)
                    {
                        jsonReader.nextNullValue();

                        staticMetadata = null;
                        metadataData = false;
                    }
                    else if (jsonState == OBJECT)
                        parseMetadataObject(jsonReader);
                }
                case "serviceCloud" -> {
                    jsonState = jsonReader.nextState();
                    if (jsonState == VALUE)
                    {
                        jsonReader.nextNullValue();

                        serviceCloud = false;
                    }
                    else if (jsonState == OBJECT)
                        parseServiceCloudObject(jsonReader);
                }
                case "webService" -> {
                    jsonState = jsonReader.nextState();
                    if (jsonState == VALUE)
                    {
                        jsonReader.nextNullValue();

                        webService = false;
                    }
                    else if (jsonState == OBJECT)
                        parseWebServiceObject(jsonReader);
                }
                case "integrationCloud" -> {
                    jsonState = jsonReader.nextState();
                    if (jsonState == VALUE)
                    {
                        jsonReader.nextNullValue();

                        integrationCloud = false;
                    }
                    else if (jsonState == OBJECT)
                        parseIntegrationCloudObject(jsonReader);
                }
                case "genericProvider" -> {
                    jsonState = jsonReader.nextState();
                    if (jsonState == VALUE)
                    {
                        jsonReader.nextNullValue();

                        genericProvider = false;
                    }
                    else if (jsonState == OBJECT)
                        parseGenericProviderObject(jsonReader);
                }
                // status and links are read only to stay in step. skipToEndStructure consumes the
                // whole nested value so the loop can resume at the next key.
                case "status" -> { jsonReader.assertNextState(OBJECT); jsonReader.skipToEndStructure(); }
                case "links" -> { jsonReader.assertNextState(ARRAY); jsonReader.skipToEndStructure(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        // The loop stops on the first non-KEY state, and this confirms that state was the closing
        // brace of this object.
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * Called with the reader on the lastStatus OBJECT. If okFlag is absent, lastStatusOk stays
     * false.
     */
    private void parseLastStatus(JSONLimitStreamReader jsonReader)
    {
        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "timestamp" -> { jsonReader.assertNextState(VALUE); lastStatusTimestamp = DateTimeFormatter.parseISOGMT(jsonReader.nextStringValue()); }
                case "okFlag" -> { jsonReader.assertNextState(VALUE); lastStatusOk = jsonReader.nextBooleanValue(); }
                case "summary" -> { jsonReader.assertNextState(VALUE); lastStatusSummary = jsonReader.nextStringValue(); }
                case "detail" -> { jsonReader.assertNextState(VALUE); lastStatusDetail = jsonReader.nextStringValue(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response lastStatus object");
            }
        }
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * The flag is set before any key is read, so even an empty {} marks metadata as present.
     */
    private void parseMetadataObject(JSONLimitStreamReader jsonReader)
    {
        metadataData = true;

        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "staticMetadata" -> { jsonReader.assertNextState(VALUE); staticMetadata = jsonReader.nextStringValue(); }
                case "schemaVersion" -> { jsonReader.assertNextState(VALUE); schemaVersion = WebDataServiceVersion.fromString(jsonReader.nextStringValue()); }
                case "usesObsoleteVersion" -> { jsonReader.assertNextState(VALUE); isObsoleteVersion = jsonReader.nextBooleanValue(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * The flag is set before any key is read, so an empty object still marks a service cloud
     * connection. Only the listed keys are allowed.
     */
    private void parseServiceCloudObject(JSONLimitStreamReader jsonReader)
    {
        serviceCloud = true;

        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "url" -> { jsonReader.assertNextState(VALUE); url = jsonReader.nextStringValue(); }
                case "useCustomRootCertificatesFlag" -> { jsonReader.assertNextState(VALUE); useCustomRootCertificates = jsonReader.nextBooleanValue(); }
                case "clientCertificateName" -> { jsonReader.assertNextState(VALUE); clientCertificateName = jsonReader.nextStringValue(); }
                case "username" -> { jsonReader.assertNextState(VALUE); serviceUser = jsonReader.nextStringValue(); }
                // secrets are read past but not kept
                case "password" -> { jsonReader.assertNextState(VALUE); jsonReader.nextStringValue(); }
                case "sharedSecret" -> { jsonReader.assertNextState(VALUE); jsonReader.nextStringValue(); }
                case "cxSiteName" -> { jsonReader.assertNextState(VALUE); cxSiteName = jsonReader.nextStringValue(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * The flag is set before any key is read, so an empty object still counts. Only url, username
     * and password are allowed, and the password is consumed without being kept.
     */
    private void parseIntegrationCloudObject(JSONLimitStreamReader jsonReader)
    {
        integrationCloud = true;

        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "url" -> { jsonReader.assertNextState(VALUE); url = jsonReader.nextStringValue(); }
                case "username" -> { jsonReader.assertNextState(VALUE); serviceUser = jsonReader.nextStringValue(); }
                case "password" -> { jsonReader.assertNextState(VALUE); jsonReader.nextStringValue(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * The flag is set before any key is read, so an empty object still counts. Only url, username
     * and password are allowed, and the password is consumed without being kept.
     */
    private void parseGenericProviderObject(JSONLimitStreamReader jsonReader)
    {
        genericProvider = true;

        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "url" -> { jsonReader.assertNextState(VALUE); url = jsonReader.nextStringValue(); }
                case "username" -> { jsonReader.assertNextState(VALUE); serviceUser = jsonReader.nextStringValue(); }
                case "password" -> { jsonReader.assertNextState(VALUE); jsonReader.nextStringValue(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * The flag is set before any key is read, so an empty object still counts. bearerTokenName and
     * soapActionPattern accept an explicit null. Every other string here goes through
     * nextStringValue.
     */
    private void parseWebServiceObject(JSONLimitStreamReader jsonReader)
    {
        webService = true;

        for (ParseState jsonState = jsonReader.nextState(); jsonState == KEY; jsonState = jsonReader.nextState())
        {
            String key = jsonReader.nextKey();
            switch (key)
            {
                case "url" -> { jsonReader.assertNextState(VALUE); url = jsonReader.nextStringValue(); }
                case "useCustomRootCertificatesFlag" -> { jsonReader.assertNextState(VALUE); useCustomRootCertificates = jsonReader.nextBooleanValue(); }
                case "clientCertificateName" -> { jsonReader.assertNextState(VALUE); clientCertificateName = jsonReader.nextStringValue(); }
                case "username" -> { jsonReader.assertNextState(VALUE); serviceUser = jsonReader.nextStringValue(); }
                case "password" -> { jsonReader.assertNextState(VALUE); jsonReader.nextStringValue(); }
                case "schemaVersion" -> { jsonReader.assertNextState(VALUE); schemaVersion = WebDataServiceVersion.fromString(jsonReader.nextStringValue()); }
                case "useWSS" -> { jsonReader.assertNextState(VALUE); useWSS = WSSecurityUseType.fromString(jsonReader.nextStringValue()); }
                case "useWSSTimestampFlag" -> { jsonReader.assertNextState(VALUE); useWSSTimestamp = jsonReader.nextBooleanValue(); }
                case "bearerTokenName" -> {
                    jsonReader.assertNextState(VALUE);
                    // The value type is checked first because a null has to be read with
                    // nextNullValue. An explicit null also clears any value read earlier for this
                    // field.
                    if (jsonReader.getValueType() == NULL_VALUE)
                    {
                        jsonReader.nextNullValue();

                        bearerTokenName = null;
                    }
                    else
                        bearerTokenName = jsonReader.nextStringValue();
                }
                case "soapActionPattern" -> {
                    jsonReader.assertNextState(VALUE);
                    if (jsonReader.getValueType() == NULL_VALUE)
                    {
                        jsonReader.nextNullValue();

                        soapActionPattern = null;
                    }
                    else
                        soapActionPattern = jsonReader.nextStringValue();
                }
                case "usesObsoleteVersion" -> { jsonReader.assertNextState(VALUE); isObsoleteVersion = jsonReader.nextBooleanValue(); }
                case "linkedApiClient" -> { jsonReader.assertNextState(VALUE); linkedApiClient = jsonReader.nextStringValue(); }
                default -> throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        jsonReader.assertCurrentState(END_OBJECT);
    }

    /**
     * Secret values are never stored, so none can appear in this text.
     */
    @Override
    public String toString()
    {
        StringBuilder strBuilder = new StringBuilder("RESTClientConnectionData { ");
        strBuilder.append("serviceName = '").append(connectionName);
        strBuilder.append("', serviceType = ").append(serviceType);
        strBuilder.append(", lastUpdated = ").append(lastUpdated);
        strBuilder.append(", workspaces = ").append(workspaces);
        strBuilder.append(", staticMetadata = '").append(staticMetadata);
        strBuilder.append("', webService = ").append(webService);
        strBuilder.append(", serviceCloud = ").append(serviceCloud);
        strBuilder.append(", integrationCloud = ").append(integrationCloud);
        strBuilder.append(", genericProvider = ").append(genericProvider);
        strBuilder.append(", url = '").append(url);
        strBuilder.append("', useCustomRootCertificate = ").append(useCustomRootCertificates);
        strBuilder.append(", serviceUser = '").append(serviceUser);
        strBuilder.append(", cxSiteName = '").append(cxSiteName);
        strBuilder.append(", schemaVersion = '").append(schemaVersion);
        strBuilder.append("', useWSS = ").append(useWSS);
        strBuilder.append(", useWSSTimestamp = ").append(useWSSTimestamp);
        strBuilder.append(", bearerTokenName = '").append(bearerTokenName);
        strBuilder.append("', soapActionPattern = '").append(soapActionPattern);
        strBuilder.append("', errorData = ").append(errorData);
        strBuilder.append(" }");

        return strBuilder.toString();
    }

    /**
     * Builds one connection from a reader already positioned on its OBJECT, such as an element
     * inside a larger response. It reads no DOCUMENT markers and leaves the reader on that
     * object's END_OBJECT.
     */
    public static final class Factory
        implements RESTClientDataFactory<RESTClientConnectionData>
    {
        @Override
        public RESTClientConnectionData parseData(JSONLimitStreamReader jsonReader)
        {
            RESTClientConnectionData connectionData = new RESTClientConnectionData();
            connectionData.parseService(jsonReader);
            return connectionData;
        }
    }
}
