/*
 * Turns a connection resource returned by the hub REST API into read-only fields. parseResponse
 * handles the outcome of an HTTP exchange. A success code with a JSON content type is streamed
 * through parseService, and an error code is handed to RESTClientErrorData. parseService walks the
 * top-level object key by key and hands each nested block (metadata, serviceCloud, webService,
 * integrationCloud, genericProvider) to its own parser. Several of those parsers write the same
 * fields (url, serviceUser, schemaVersion, certificate settings), so a block read later overwrites
 * values from an earlier one. Factory reuses parseService for a connection object that sits inside
 * a larger JSON stream.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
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

/**
 * @hidden
 */
public final class RESTClientConnectionData implements RESTClientResponse {
  
  private String connectionName;
  
  private DataServiceType serviceType;
  
  private java.util.Date lastUpdated;
  
  /**
   * Set only when the response contains a "collections" array; otherwise it stays null.
   */
  private List<String> collections;
  
  /**
   * Becomes true as soon as a "metadata" object is entered, even an empty one, and false when
   * "metadata" is JSON null.
   */
  private boolean metadataData;
  
  private String staticMetadata;
  
  /**
   * Filled by whichever of the serviceCloud, webService, integrationCloud or genericProvider
   * blocks is read last.
   */
  private String url;
  
  /**
   * Boxed so that a response without "useCustomRootCertificatesFlag" leaves it null, which is
   * distinct from false.
   */
  private Boolean useCustomRootCertificates;
  
  private String clientCertificateName;
  
  private String serviceUser;
  
  private boolean serviceCloud;
  
  private String cxSiteName;
  
  private boolean webService;
  
  private WebDataServiceVersion schemaVersion;
  
  private WSSecurityUseType useWSS;
  
  private Boolean useWSSTimestamp;
  
  private String bearerTokenName;
  
  private String soapActionPattern;
  
  private boolean integrationCloud;
  
  private boolean genericProvider;
  
  /**
   * Non-null only after parseResponse has seen an error status code; isError is derived from this
   * alone.
   */
  private RESTClientErrorData errorData;
  
  public String getConnectionName() {
    return connectionName;
  }
  
  public DataServiceType getServiceType() {
    return serviceType;
  }
  
  public java.util.Date getLastUpdated() {
    return lastUpdated;
  }
  
  public List<String> getCollections() {
    return collections;
  }
  
  public boolean isMetadataData() {
    return metadataData;
  }
  
  public String getStaticMetadata() {
    return staticMetadata;
  }
  
  public String getURL() {
    return url;
  }
  
  public Boolean getUseCustomRootCertificates() {
    return useCustomRootCertificates;
  }
  
  public String getClientCertificateName() {
    return clientCertificateName;
  }
  
  public String getServiceUser() {
    return serviceUser;
  }
  
  public boolean isServiceCloud() {
    return serviceCloud;
  }
  
  public String getCXSiteName() {
    return cxSiteName;
  }
  
  public boolean isWebService() {
    return webService;
  }
  
  public WebDataServiceVersion getSchemaVersion() {
    return schemaVersion;
  }
  
  public WSSecurityUseType getUseWSS() {
    return useWSS;
  }
  
  public Boolean getUseWSSTimestamp() {
    return useWSSTimestamp;
  }
  
  public String getBearerTokenName() {
    return bearerTokenName;
  }
  
  public String getSOAPActionPattern() {
    return soapActionPattern;
  }
  
  public boolean isError() {
    return errorData != null;
  }
  
  public RESTClientErrorData getErrorData() {
    return errorData;
  }
  
  public boolean isIntegrationCloud() {
    return integrationCloud;
  }

  public boolean isGenericProvider() {
    return genericProvider;
  }

  /**
   * Neither branch runs for a success code without a JSON content type, or for a code that is
   * neither success nor error. In that case every field keeps its default and isError returns
   * false.
   */
  @Override
  public void parseResponse(HttpResponse response) {
    try {
      String contentType = response.getHeader("Content-Type");
      
      // startsWith is used rather than equals, so a header such as "application/json;
      // charset=UTF-8" still matches.
      if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
        
        JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
        
        // The stream starts before the document. Stepping through DOCUMENT and then OBJECT leaves
        // the reader on the top-level object, which parseService asserts as its precondition.
        reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
        reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
        
        parseService(reader);
        
        // Makes parsing fail if anything follows the single top-level object.
        reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
      }
      else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
        
        // The error body is parsed by RESTClientErrorData itself. The connection fields stay at
        // their defaults, so callers should check isError first.
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    }
    catch (IOException e) {
      // Only IOException is wrapped here. Exceptions thrown during parsing, such as the
      // IllegalArgumentException from dataServiceTypeFromString, propagate as they are.
      throw new RESTClientException(e);
    }
  }
  
  /**
   * Requires the reader to be positioned on an OBJECT state. Each loop pass consumes one key
   * together with its whole value, and the loop ends when the next state is not KEY. That state
   * must then be END_OBJECT.
   */
  private void parseService(JSONLimitStreamReader reader) {
    reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
    
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      
      String key = reader.nextKey();
      
      switch (key) {
        case "serviceName":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          connectionName = reader.nextStringValue();
          break;
        case "serviceType":
        {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // An unrecognised type string throws IllegalArgumentException. A value of "WebService",
          // for example, becomes DataServiceType.WEB_SERVICE.
          serviceType = dataServiceTypeFromString(reader.nextStringValue());
          break;
        }
        case "lastUpdated":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // The timestamp is parsed as an ISO date in GMT by DateTimeFormatter.parseISOGMT.
          lastUpdated = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
          break;
        case "collections":
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          // parseStringArray is entered with the reader already on ARRAY, which the preceding
          // assert guarantees.
          collections = RESTClientArrayData.parseStringArray(reader);
          break;
        // The value may be JSON null, which clears the metadata fields, or an object, which
        // parseMetadataObject reads. The state is peeked with nextState instead of asserted
        // because either form is accepted.
        case "metadata":
        {
          JSONStreamReader.ParseState state = reader.nextState();
          if (state == JSONStreamReader.ParseState.VALUE) {
            // nextNullValue consumes the null so the next loop pass starts at the following key.
            reader.nextNullValue();
            staticMetadata = null;
            metadataData = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT) {
            parseMetadataObject(reader);
          }
          break;
        }
        // Same null-or-object handling as "metadata". Null sets the flag false, and an object sets
        // it true inside parseServiceCloudObject.
        case "serviceCloud":
        {
          JSONStreamReader.ParseState state = reader.nextState();
          if (state == JSONStreamReader.ParseState.VALUE) {
            reader.nextNullValue();
            serviceCloud = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT) {
            parseServiceCloudObject(reader);
          }
          break;
        }
        case "webService":
        {
          // Same null-or-object handling; an object sets the flag and the web service settings in
          // parseWebServiceObject.
          JSONStreamReader.ParseState state = reader.nextState();
          if (state == JSONStreamReader.ParseState.VALUE) {
            reader.nextNullValue();
            webService = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT) {
            parseWebServiceObject(reader);
          }
          break;
        }
        case "integrationCloud":
        {
          // Same null-or-object handling, with parseIntegrationCloudObject for the object form.
          JSONStreamReader.ParseState state = reader.nextState();
          if (state == JSONStreamReader.ParseState.VALUE) {
            reader.nextNullValue();
            integrationCloud = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT) {
            parseIntegrationCloudObject(reader);
          }
          break;
        }
        case "genericProvider":
        {
          // Same null-or-object handling, with parseGenericProviderObject for the object form.
          JSONStreamReader.ParseState state = reader.nextState();
          if (state == JSONStreamReader.ParseState.VALUE) {
            reader.nextNullValue();
            genericProvider = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT) {
            parseGenericProviderObject(reader);
          }
          break;
        }
        case "status":
        {
          reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
          // The status object is consumed without inspection, so any keys inside it are accepted.
          reader.skipToEndStructure();
          break;
        }
        case "links":
        {
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          // The links array is skipped as a whole structure in the same way.
          reader.skipToEndStructure();
          break;
        }
        default:
          // Unknown top-level keys are rejected. A new property added to the server response makes
          // the whole parse fail until a case is added here.
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }
    
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }
  
  /**
   * Entered with the reader just past the metadata OBJECT state. The flag is set before the loop,
   * so an empty object still counts as metadata present.
   */
  private void parseMetadataObject(JSONLimitStreamReader reader) {
    metadataData = true;
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();
      
      switch (key) {
        case "staticMetadata":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          staticMetadata = reader.nextStringValue();
          break;
        case "schemaVersion":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // Also written by parseWebServiceObject; the value from the block that appears later in
          // the response wins.
          schemaVersion = WebDataServiceVersion.fromString(reader.nextStringValue());
          break;
        default:
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }
    
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }
  
  /**
   * Sets serviceCloud before reading the keys. Its url, serviceUser and certificate settings go
   * into fields shared with the other provider blocks.
   */
  private void parseServiceCloudObject(JSONLimitStreamReader reader) {
    serviceCloud = true;
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();
      
      switch (key) {
        case "url":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          url = reader.nextStringValue();
          break;
        case "useCustomRootCertificatesFlag":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // Stores the parsed boolean in the boxed field, so once this key has been read the value
          // is no longer the null that marks it absent.
          useCustomRootCertificates = reader.nextBooleanValue();
          break;
        case "clientCertificateName":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          clientCertificateName = reader.nextStringValue();
          break;
        case "username":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // The JSON key "username" is stored as serviceUser, the same field used by every
          // provider block.
          serviceUser = reader.nextStringValue();
          break;
        case "password":
        {
          // The password is read and discarded.
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          reader.nextStringValue();
          break;
        }
        case "cxSiteName":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // cxSiteName is only read from this block.
          cxSiteName = reader.nextStringValue();
          break;
        default:
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }
    
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * Accepts a smaller key set than the service cloud block: url, username and password only. Any
   * certificate key here throws.
   */
  private void parseIntegrationCloudObject(JSONLimitStreamReader reader) {
    integrationCloud = true;
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();

      switch (key) {
        case "url":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          url = reader.nextStringValue();
          break;
        case "username":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          serviceUser = reader.nextStringValue();
          break;
        case "password":
        {
          // The password is read and discarded.
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          reader.nextStringValue();
          break;
        }
        default:
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * Same key set and shared fields as parseIntegrationCloudObject, but it sets genericProvider
   * instead.
   */
  private void parseGenericProviderObject(JSONLimitStreamReader reader) {
    genericProvider = true;
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();

      switch (key) {
        case "url":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          url = reader.nextStringValue();
          break;
        case "username":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          serviceUser = reader.nextStringValue();
          break;
        case "password":
        {
          // The password is read and discarded.
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          reader.nextStringValue();
          break;
        }
        default:
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * Accepts the widest key set of the provider blocks, adding schema version and WS-Security
   * settings to the shared url, credential and certificate keys.
   */
  private void parseWebServiceObject(JSONLimitStreamReader reader) {
    webService = true;
    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();
      
      switch (key) {
        case "url":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          url = reader.nextStringValue();
          break;
        case "useCustomRootCertificatesFlag":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          useCustomRootCertificates = reader.nextBooleanValue();
          break;
        case "clientCertificateName":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          clientCertificateName = reader.nextStringValue();
          break;
        case "username":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          serviceUser = reader.nextStringValue();
          break;
        case "password":
        {
          // The password is read and discarded.
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          reader.nextStringValue();
          break;
        }
        case "schemaVersion":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          schemaVersion = WebDataServiceVersion.fromString(reader.nextStringValue());
          break;
        case "useWSS":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // The string is converted by WSSecurityUseType.fromString.
          useWSS = WSSecurityUseType.fromString(reader.nextStringValue());
          break;
        case "useWSSTimestampFlag":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          useWSSTimestamp = reader.nextBooleanValue();
          break;
        case "bearerTokenName":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // The value type is checked before reading, so an explicit JSON null clears the field
          // through nextNullValue and is not read as a string.
          if (reader.getValueType() == JSONStreamReader.ValueType.NULL_VALUE) {
            reader.nextNullValue();
            bearerTokenName = null;
          }
          else {
            bearerTokenName = reader.nextStringValue();
          }
          break;
        case "soapActionPattern":
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          // Same explicit-null handling as bearerTokenName.
          if (reader.getValueType() == JSONStreamReader.ValueType.NULL_VALUE) {
            reader.nextNullValue();
            soapActionPattern = null;
          }
          else {
            soapActionPattern = reader.nextStringValue();
          }
          break;
        default:
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }
    
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }
  
  @Override
  public String toString() {
    // Output covers the parsed fields and errorData but not metadataData or clientCertificateName.
    StringBuilder sb = new StringBuilder("RESTClientConnectionData { ");
    sb.append("serviceName = '").append(connectionName);
    sb.append("', serviceType = ").append(serviceType);
    sb.append(", lastUpdated = ").append(lastUpdated);
    sb.append(", collections = ").append(collections);
    sb.append(", staticMetadata = '").append(staticMetadata);
    sb.append("', webService = ").append(webService);
    sb.append(", serviceCloud = ").append(serviceCloud);
    sb.append(", integrationCloud = ").append(integrationCloud);
    sb.append(", genericProvider = ").append(genericProvider);
    sb.append(", url = '").append(url);
    sb.append("', useCustomRootCertificate = ").append(useCustomRootCertificates);
    sb.append(", serviceUser = '").append(serviceUser);
    sb.append(", cxSiteName = '").append(cxSiteName);
    sb.append(", schemaVersion = '").append(schemaVersion);
    sb.append("', useWSS = ").append(useWSS);
    sb.append(", useWSSTimestamp = ").append(useWSSTimestamp);
    sb.append(", bearerTokenName = '").append(bearerTokenName);
    sb.append("', soapActionPattern = '").append(soapActionPattern);
    sb.append("', errorData = ").append(errorData);
    sb.append(" }");
    return sb.toString();
  }
  
  /**
   * Converts the wire name of a service type to the enum. A null input returns null, and any name
   * not listed throws IllegalArgumentException. For example, "ServiceCloud" maps to RIGHT_NOW and
   * "MetadataOnly" to METADATA_ONLY_SERVICE.
   */
  static DataServiceType dataServiceTypeFromString(String dst) throws IllegalArgumentException {
    if (dst == null) {
      return null;
    }
    else {
      switch (dst) {
        case "ServiceCloud":
          return DataServiceType.RIGHT_NOW;
          
        case "WebService":
          return DataServiceType.WEB_SERVICE;
          
        case "MetadataOnly":
          return DataServiceType.METADATA_ONLY_SERVICE;

        case "IntegrationCloud":
          return DataServiceType.INTEGRATION_CLOUD;

        case "GenericProvider":
          return DataServiceType.GENERIC_PROVIDER;

        case "EngagementCloud":
          return DataServiceType.ENGAGEMENT_CLOUD;
          
        default:
          throw new IllegalArgumentException("Unknown data service type " + dst);
      }
    }
  }
  
  /**
   * Reverse of dataServiceTypeFromString. It matches on the text of dst.toString() rather than on
   * the constant, so if that text changes for a constant, the constant reaches the default branch
   * and throws.
   */
  static String dataServiceTypeToString(DataServiceType dst) throws IllegalArgumentException {
    if (dst == null) {
      return null;
    }
    else {
      switch (dst.toString()) {
        // The enum text "RightNow" is sent as "ServiceCloud", the same wire name that
        // dataServiceTypeFromString reads back as RIGHT_NOW.
        case "RightNow":
          return "ServiceCloud";
          
        case "WebService":
          return "WebService";
          
        case "MetadataOnlyService":
          return "MetadataOnly";

        case "IntegrationCloud":
          return "IntegrationCloud";

        case "GenericProvider":
          return "GenericProvider";

        case "EngagementCloud":
          return "EngagementCloud";

        default:
          throw new IllegalArgumentException("Unknown data service type " + dst);
      }
    }
  }
  
  /**
   * Builds one connection from a reader that a caller has already positioned on the connection's
   * OBJECT state. No DOCUMENT or END_DOCUMENT checks are made here, which lets it read an object
   * nested inside a larger stream.
   */
  public static final class Factory implements RESTClientDataFactory<RESTClientConnectionData> {
    
    @Override
    public RESTClientConnectionData parseData(JSONLimitStreamReader reader) {
      
      // A fresh instance per call keeps connections parsed from one stream from sharing fields.
      RESTClientConnectionData data = new RESTClientConnectionData();
      
      data.parseService(reader);
      
      return data;
    }
    
  }

}
