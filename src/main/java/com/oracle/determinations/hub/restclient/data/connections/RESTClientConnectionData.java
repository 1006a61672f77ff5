/*
 * Turns a JSON description of one data connection into a read-only bean. parseResponse handles a
 * whole HTTP response: a success code with a JSON content type is streamed through parseService,
 * an error code fills errorData instead, and any other response leaves every field at its default.
 * The nested Factory calls parseService directly for a reader already positioned on an object.
 * parseService hands the nested metadata, serviceCloud and webService objects to their own
 * parsers. Those parsers share the url, certificate, user and schemaVersion fields, so whichever
 * object is read later overwrites them.
 */
package com.oracle.determinations.hub.restclient.data.connections;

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

public final class RESTClientConnectionData
    implements RESTClientResponse
{
  /**
   * Builds an instance from a reader whose current state must already be OBJECT. parseService
   * asserts that and reads to the matching END_OBJECT; unlike parseResponse, it checks no document
   * boundaries and never sets errorData.
   */
  public static final class Factory
    implements RESTClientDataFactory <RESTClientConnectionData>
  {
    @Override
    public RESTClientConnectionData parseData (JSONLimitStreamReader reader)
    {
      RESTClientConnectionData data = new RESTClientConnectionData ();
      data.parseService (reader);
      return data;
    }
  }

  private String serviceName;
  private DataServiceType serviceType;
  private Date lastUpdated;
  private List <String> collections;
  /**
   * True only after a metadata object was read; a JSON null for metadata resets it to false.
   */
  private boolean metadataData;
  private String staticMetadata;
  private String url;
  /**
   * Boxed so that null means the flag never appeared; written by both the serviceCloud and the
   * webService objects.
   */
  private Boolean usePrivateCertificate;
  private String serviceUser;
  /**
   * True only after a serviceCloud object was read, even an empty one.
   */
  private boolean serviceCloud;
  private String cxSiteName;
  private boolean webService;
  private WebDataServiceVersion schemaVersion;
  private WSSecurityUseType useWSS;
  /**
   * Boxed like usePrivateCertificate, so an absent flag stays null rather than false.
   */
  private Boolean useWSSTimestamp;
  private String bearerTokenName;
  private String soapActionPattern;

  /**
   * Non-null only when parseResponse saw an error status code; isError tests exactly this.
   */
  private RESTClientErrorData errorData;

  public String getServiceName ()
  {
    return serviceName;
  }

  public DataServiceType getServiceType ()
  {
    return serviceType;
  }

  public Date getLastUpdated ()
  {
    return lastUpdated;
  }

  public List <String> getCollections ()
  {
    return collections;
  }

  public boolean isMetadataData ()
  {
    return metadataData;
  }

  public String getStaticMetadata ()
  {
    return staticMetadata;
  }

  public String getURL ()
  {
    return url;
  }

  public Boolean getUsePrivateCertificate ()
  {
    return usePrivateCertificate;
  }

  public String getServiceUser ()
  {
    return serviceUser;
  }

  public boolean isServiceCloud ()
  {
    return serviceCloud;
  }

  public String getCXSiteName ()
  {
    return cxSiteName;
  }

  public boolean isWebService ()
  {
    return webService;
  }

  public WebDataServiceVersion getSchemaVersion ()
  {
    return schemaVersion;
  }

  public WSSecurityUseType getUseWSS ()
  {
    return useWSS;
  }

  public Boolean getUseWSSTimestamp ()
  {
    return useWSSTimestamp;
  }

  public String getBearerTokenName ()
  {
    return bearerTokenName;
  }

  public String getSOAPActionPattern ()
  {
    return soapActionPattern;
  }

  public boolean isError ()
  {
    return errorData != null;
  }

  public RESTClientErrorData getErrorData ()
  {
    return errorData;
  }

  @Override
  public void parseResponse (HttpResponse response)
  {
    try
    {
      String contentType = response.getHeader ("Content-Type");
      // A success code alone is not enough: the Content-Type must also begin with
      // application/json, so "application/json; charset=UTF-8" passes. A success response with any
      // other content type falls through to the error-code test.
      if (HttpRESTClient.isSuccessCode (response.getResponseCode ())
          && contentType != null && contentType.startsWith ("application/json"))
      {
        JSONLimitStreamReader reader =
            HttpRESTClient.createJSONStream (response);

        // DOCUMENT and then OBJECT are required before parseService. END_DOCUMENT is asserted
        // afterwards, so trailing content after the object is rejected instead of ignored.
        reader.assertNextState (JSONStreamReader.ParseState.DOCUMENT);

        reader.assertNextState (JSONStreamReader.ParseState.OBJECT);
        parseService (reader);

        reader.assertNextState (JSONStreamReader.ParseState.END_DOCUMENT);
      }
      else if (HttpRESTClient.isErrorCode (response.getResponseCode ()))
      {
        this.errorData = new RESTClientErrorData ();
        this.errorData.parseResponse (response);
      }
    }
    catch (IOException e)
    {
      // Read failures from the stream reach callers as RESTClientException, the same type the
      // parsers throw for unexpected keys.
      throw new RESTClientException (e);
    }
  }

  /**
   * Reads keys until nextState returns something other than KEY, which must then be END_OBJECT.
   * Any key without a case throws, so a new property in the response breaks parsing until it is
   * handled here. Repeated keys are accepted, and the last value wins.
   */
  private void parseService (JSONLimitStreamReader reader)
  {
    reader.assertCurrentState (JSONStreamReader.ParseState.OBJECT);

    while (reader.nextState () == JSONStreamReader.ParseState.KEY)
    {
      String key = reader.nextKey ();

      switch (key)
      {
        case "serviceName" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.serviceName = reader.nextStringValue ();
          break;
        // An unknown type string makes dataServiceTypeFromString throw IllegalArgumentException,
        // which nothing in this class catches.
        case "serviceType" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.serviceType =
              dataServiceTypeFromString (reader.nextStringValue ());
          break;
        case "lastUpdated" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.lastUpdated =
              DateTimeFormatter.parseISOGMT (reader.nextStringValue ());
          break;
        case "collections" :
          reader.assertNextState (JSONStreamReader.ParseState.ARRAY);
          this.collections = RESTClientArrayData.parseStringArray (reader);
          break;
        // metadata may be a JSON null or an object. A null clears staticMetadata and metadataData;
        // an object sets metadataData through parseMetadataObject.
        case "metadata" :
        {
          JSONStreamReader.ParseState state = reader.nextState ();
          if (state == JSONStreamReader.ParseState.VALUE)
          {
            reader.nextNullValue ();
            this.staticMetadata = null;
            this.metadataData = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT)
            parseMetadataObject (reader);
        }
          break;
        // Same null-or-object handling as metadata: null resets serviceCloud, while an object sets
        // it and fills the connection fields.
        case "serviceCloud" :
        {
          JSONStreamReader.ParseState state = reader.nextState ();
          if (state == JSONStreamReader.ParseState.VALUE)
          {
            reader.nextNullValue ();
            this.serviceCloud = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT)
            parseServiceCloudObject (reader);
        }
          break;
        case "webService" :
        {
          JSONStreamReader.ParseState state = reader.nextState ();
          if (state == JSONStreamReader.ParseState.VALUE)
          {
            reader.nextNullValue ();
            this.webService = false;
          }
          else if (state == JSONStreamReader.ParseState.OBJECT)
            parseWebServiceObject (reader);
        }
          break;
        // status and links are consumed whole by skipToEndStructure, so their inner keys never
        // reach this switch, whose default would reject them.
        case "status" :
          reader.assertNextState (JSONStreamReader.ParseState.OBJECT);
          reader.skipToEndStructure (); // Ignored
          break;
        case "links" :
          reader.assertNextState (JSONStreamReader.ParseState.ARRAY);
          reader.skipToEndStructure (); // Ignored
          break;
        default :
          throw new RESTClientException ("Unexpected property '" + key
              + "' in response object");
      }
    }
    reader.assertCurrentState (JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * Sets metadataData before any key is read, so even an empty {} marks the connection as having
   * metadata. Its schemaVersion writes the same field as the webService object's schemaVersion.
   */
  private void parseMetadataObject (JSONLimitStreamReader reader)
  {
    this.metadataData = true;

    while (reader.nextState () == JSONStreamReader.ParseState.KEY)
    {
      String key = reader.nextKey ();

      switch (key)
      {
        case "staticMetadata" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.staticMetadata = reader.nextStringValue ();
          break;
        case "schemaVersion" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.schemaVersion =
              WebDataServiceVersion.fromString (reader.nextStringValue ());
          break;
        default :
          throw new RESTClientException ("Unexpected property '" + key
              + "' in response object");
      }
    }
    reader.assertCurrentState (JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * url, usePrivateCertificate and serviceUser are the same fields parseWebServiceObject fills, so
   * if a response carried both objects, the later one wins.
   */
  private void parseServiceCloudObject (JSONLimitStreamReader reader)
  {
    this.serviceCloud = true;

    while (reader.nextState () == JSONStreamReader.ParseState.KEY)
    {
      String key = reader.nextKey ();
      switch (key)
      {
        case "url" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.url = reader.nextStringValue ();
          break;
        case "usePrivateCertificateFlag" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.usePrivateCertificate = reader.nextBooleanValue ();
          break;
        case "username" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.serviceUser = reader.nextStringValue ();
          break;
        case "password" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          // Consuming the value keeps the reader aligned, so the next nextState call lands on the
          // following KEY or END_OBJECT.
          reader.nextStringValue (); // Read but not kept
          break;
        case "cxSiteName" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.cxSiteName = reader.nextStringValue ();
          break;
        default :
          throw new RESTClientException ("Unexpected property '" + key
              + "' in response object");
      }
    }
    reader.assertCurrentState (JSONStreamReader.ParseState.END_OBJECT);
  }

  /**
   * Sets webService up front, so an empty object still counts as a web service connection.
   */
  private void parseWebServiceObject (JSONLimitStreamReader reader)
  {
    this.webService = true;

    while (reader.nextState () == JSONStreamReader.ParseState.KEY)
    {
      String key = reader.nextKey ();
      switch (key)
      {
        case "url" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.url = reader.nextStringValue ();
          break;
        case "usePrivateCertificateFlag" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.usePrivateCertificate = reader.nextBooleanValue ();
          break;
        case "username" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.serviceUser = reader.nextStringValue ();
          break;
        case "password" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          reader.nextStringValue (); // Read but not kept
          break;
        case "schemaVersion" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.schemaVersion =
              WebDataServiceVersion.fromString (reader.nextStringValue ());
          break;
        case "useWSS" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.useWSS = WSSecurityUseType.fromString (reader.nextStringValue ());
          break;
        case "useWSSTimestampFlag" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          this.useWSSTimestamp = reader.nextBooleanValue ();
          break;
        case "bearerTokenName" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          // Unlike the other string fields, this checks getValueType first, so an explicit JSON
          // null is consumed with nextNullValue and stored as null.
          if (reader.getValueType () == JSONStreamReader.ValueType.NULL_VALUE)
          {
            reader.nextNullValue ();
            this.bearerTokenName = null;
          }
          else
          {
            this.bearerTokenName = reader.nextStringValue ();
          }
          break;
        case "soapActionPattern" :
          reader.assertNextState (JSONStreamReader.ParseState.VALUE);
          // Same explicit-null handling as bearerTokenName.
          if (reader.getValueType () == JSONStreamReader.ValueType.NULL_VALUE)
          {
            reader.nextNullValue ();
            this.soapActionPattern = null;
          }
          else
          {
            this.soapActionPattern = reader.nextStringValue ();
          }
          break;
        default :
          throw new RESTClientException ("Unexpected property '" + key
              + "' in response object");
      }
    }
    reader.assertCurrentState (JSONStreamReader.ParseState.END_OBJECT);
  }

  @Override
  public String toString ()
  {
    // Fields still null print as "null" through StringBuilder.append, and errorData is included,
    // so an error response prints with its error details.
    StringBuilder sb = new StringBuilder ("RESTClientConnectionData { ");

    sb.append ("serviceName = '").append (serviceName);
    sb.append ("', serviceType = ").append (serviceType);
    sb.append (", lastUpdated = ").append (lastUpdated);
    sb.append (", collections = ").append (collections);
    sb.append (", staticMetadata = '").append (staticMetadata);
    sb.append ("', webService = ").append (webService);
    sb.append ("', serviceCloud = ").append (serviceCloud);
    sb.append (", url = '").append (url);
    sb.append ("', usePrivateCertificate = ").append (usePrivateCertificate);
    sb.append (", serviceUser = '").append (serviceUser);
    sb.append (", cxSiteName = '").append (cxSiteName);
    sb.append (", schemaVersion = '").append (schemaVersion);
    sb.append ("', useWSS = ").append (useWSS);
    sb.append (", useWSSTimestamp = ").append (useWSSTimestamp);
    sb.append (", bearerTokenName = '").append (bearerTokenName);
    sb.append ("', soapActionPattern = '").append (soapActionPattern);
    sb.append ("', errorData = ").append (errorData);

    sb.append (" }");

    return sb.toString ();
  }

  /**
   * Maps wire names to enum constants; for example, "ServiceCloud" gives RIGHT_NOW. A null input
   * returns null. Any other string, including a different letter case such as "webservice", throws
   * IllegalArgumentException.
   */
  static DataServiceType dataServiceTypeFromString (String dst)
      throws IllegalArgumentException
  {
    if (dst == null)
      return null;

    switch (dst)
    {
      case "MetadataOnly" :
        return DataServiceType.METADATA_ONLY_SERVICE;
      case "ServiceCloud" :
        return DataServiceType.RIGHT_NOW;
      case "WebService" :
        return DataServiceType.WEB_SERVICE;
    }

    throw new IllegalArgumentException ("Unknown data service type " + dst);
  }

  /**
   * Inverse of dataServiceTypeFromString. It switches on the constant's toString rather than the
   * constant itself, so a constant whose toString is "RightNow" maps to "ServiceCloud". A constant
   * whose text matches none of the three cases throws.
   */
  static String dataServiceTypeToString (DataServiceType dst)
      throws IllegalArgumentException
  {
    if (dst == null)
      return null;

    switch (dst.toString ())
    {
      case "MetadataOnlyService" :
        return "MetadataOnly";
      case "RightNow" :
        return "ServiceCloud";
      case "WebService" :
        return "WebService";
    }

    throw new IllegalArgumentException ("Unknown data service type " + dst);
  }
}
