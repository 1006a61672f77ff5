/*
 * Holds one client certificate read from the server. It is filled either from a whole HTTP
 * response through parseResponse, or through the nested Factory from a reader already positioned
 * on a JSON object. parseResponse reads a JSON body only for a success code with a JSON content
 * type. For an error code it fills errorData instead, which isError then reports. In every other
 * case all fields stay null. parseClientCertificate walks the object's keys and stores the known
 * ones, skips the links array, and throws on any other key, so one unexpected property fails the
 * whole parse.
 */
package com.oracle.determinations.hub.restclient.data.clientcertificates;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientResponse;
import com.oracle.determinations.hub.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.hub.restclient.data.RESTClientErrorData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.IOException;
import java.util.Date;

public final class RESTClientCertificateData
  implements RESTClientResponse {

  private String name;
  private Date validFrom;
  private Date validTo;
  private String fingerprintSHA256;
  private String fingerprintSHA1;
  private String issuer;
  private String subject;
  /**
   * Boxed so that a missing "references" key stays null instead of reading as zero.
   */
  private Integer references;

  /**
   * Set only when the response carried an error code; it stays null after a successful parse.
   */
  private RESTClientErrorData errorData;

  public String getName() {
    return name;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public Date getValidTo() {
    return validTo;
  }

  public String getFingerprintSHA256() {
    return fingerprintSHA256;
  }

  public String getFingerprintSHA1() {
    return fingerprintSHA1;
  }

  public String getIssuer() {
    return issuer;
  }

  public String getSubject() {
    return subject;
  }

  public Integer getReferences() {
    return references;
  }

  public boolean isError() {
    return errorData != null;
  }

  public RESTClientErrorData getErrorData() {
    return errorData;
  }

  @Override
  public void parseResponse(HttpResponse response) {
    try {
      String contentType = response.getHeader("Content-Type");
      // startsWith lets a header such as "application/json; charset=UTF-8" still match. A success
      // code with another content type falls through to the error-code test, and if that test also
      // fails, nothing is parsed.
      if(HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
        JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

        // The expected order is DOCUMENT, then OBJECT, then the keys, then END_DOCUMENT. A
        // top-level array, or anything after the object, fails one of these assertions.
        reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);

        reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
        parseClientCertificate(reader);

        reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
      } else if(HttpRESTClient.isErrorCode(response.getResponseCode())) {
        errorData = new RESTClientErrorData();
        errorData.parseResponse(response);
      }
    } catch(IOException e) {
      throw new RESTClientException(e);
    }
  }

  /**
   * The caller must already have consumed the OBJECT state. Each nextState call in the loop
   * advances the reader, and the loop stops at the first state that is not KEY.
   */
  private void parseClientCertificate(JSONLimitStreamReader reader) {
    reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

    while(reader.nextState() == JSONStreamReader.ParseState.KEY) {
      String key = reader.nextKey();

      switch(key) {
        case "name": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);

          this.name = reader.nextStringValue();
        }
        break;
        case "validFrom": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);

          // Both date fields expect ISO text in GMT, read through DateTimeFormatter.parseISOGMT.
          this.validFrom = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
        }
        break;
        case "validTo": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);

          this.validTo = DateTimeFormatter.parseISOGMT(reader.nextStringValue());
        }
        break;
        case "fingerprintSHA256": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          this.fingerprintSHA256 = reader.nextStringValue();
        }
        break;
        case "fingerprintSHA1": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          this.fingerprintSHA1 = reader.nextStringValue();
        }
        break;
        case "issuer": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          this.issuer = reader.nextStringValue();
        }
        break;
        case "subject": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);
          this.subject = reader.nextStringValue();
        }
        break;
        case "references": {
          reader.assertNextState(JSONStreamReader.ParseState.VALUE);

          this.references = reader.nextIntValue();
        }
        break;
        // links must be an array. skipToEndStructure discards its contents so the next loop turn
        // reads the following key.
        case "links": {
          reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
          reader.skipToEndStructure();
        }
        break;
        default:
          // Strict parsing: a new key sent by the server, for example "owner", makes the entire
          // response fail.
          throw new RESTClientException("Unexpected property '" + key + "' in response object");
      }
    }

    // Confirms that the state which ended the loop is END_OBJECT and not some other token.
    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RESTClientCertificateData { ");
      sb.append("name='").append(name);
      sb.append("', validFrom=").append(validFrom);
      sb.append(", validTo=").append(validTo);
      sb.append(", fingerprintSHA256='").append(fingerprintSHA256);
      sb.append("', fingerprintSHA1='").append(fingerprintSHA1);
      sb.append("', issuer='").append(issuer);
      sb.append("', subject='").append(subject);
      // The label printed here is referenceCount, although the field and getter are named
      // references.
      sb.append("', referenceCount=").append(references);
      sb.append(", errorData=").append(errorData);
    sb.append(" }");
    return sb.toString();
  }

  /**
   * Lets other code parse a certificate object nested in a larger JSON document. The reader must
   * already sit on that object's OBJECT state, just as parseClientCertificate requires.
   */
  public static final class Factory
    implements RESTClientDataFactory<RESTClientCertificateData> {

    @Override
    public RESTClientCertificateData parseData(JSONLimitStreamReader reader) {
      RESTClientCertificateData data = new RESTClientCertificateData();
      data.parseClientCertificate(reader);
      return data;
    }
  }
}
