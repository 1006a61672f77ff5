/*
 * Builds a SOAP envelope that asks the web service for the metadata of one named class,
 * authenticated with a WS-Security username token, and reads back SOAP fault responses. Either
 * constructor captures the credentials, endpoint URL, trust-store flag and private-key name once.
 * The caller then takes the envelope from getRequest and the connection settings from
 * getHTTPParameters. On failure, parseError fills the isError, error and faultCode fields, so
 * isError and getErrorText report a fault only after parseError has run.
 */
package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.rightnow.APIVersion;
import com.oracle.determinations.hub.service.ServiceHttpParams;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.io.InputStream;
import java.util.Objects;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class GetMetaDataForClassRequest implements ServiceRequest, ServiceResponseParser {
    public static final String SERVICE_NAME = "GetMetaDataForClass";

    private final String applicationName;
    private final String userName;
    private final String password;

    private final String url;
    private final APIVersion apiVersion;
    private final String clazz;
    private final boolean useTrustStore;
    private final String privateKeyName;

    /**
     * Set only by parseError; they stay false and null until a fault body has been handed to it.
     */
    private boolean isError;
    private String error;

    /**
     * Holds the text of the last faultcode element seen; it stays null when the fault has none,
     * which changes the shape of getErrorText.
     */
    private String faultCode;

    /**
     * Positional format: %1$s is the API version and fills both the header and the body namespace,
     * %2$s the application id, %3$s the user name, %4$s the password sent as PasswordText, and
     * %5$s the class name.
     */
    private static final String TEMPLATE =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soapenv:Header>" +
            "<ns7:ClientInfoHeader soapenv:mustUnderstand=\"0\" xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\">" +
            "<ns7:AppID>%2$s</ns7:AppID>" +
            "</ns7:ClientInfoHeader>" +
            "<wsse:Security mustUnderstand=\"1\" " +
            "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" +
            "<wsse:UsernameToken>" +
            "<wsse:Username>%3$s</wsse:Username>" +
            "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">" +
            "%4$s</wsse:Password>" +
            "</wsse:UsernameToken>" +
            "</wsse:Security>" +
            "</soapenv:Header>" +
            "<soapenv:Body>" +
            "<ns7:GetMetaDataForClass xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\">" +
            "<ns7:ClassName>%5$s</ns7:ClassName>" +
            "</ns7:GetMetaDataForClass>" +
            "</soapenv:Body>" +
            "</soapenv:Envelope>";

    /**
     * Creates request
     *
     * @param applicationName the application name
     * @param dataService     dataService that is used to access service
     * @param apiVersion      Rightnow API version.
     * @param mdClass         the MetaData link.
     * @throws HubRuntimeException
     * @throws DataServiceAccessException
     */
    public GetMetaDataForClassRequest(String applicationName, DataService dataService, APIVersion apiVersion,
                                      String mdClass)
            throws HubRuntimeException, DataServiceAccessException {
        this.applicationName = applicationName;
        this.userName = dataService.getServiceUser();
        this.password = dataService.getDecodedServicePassword();
        // Fails construction with DataServiceAccessException instead of building an envelope with
        // no password; the other constructor makes no such check.
        if (password == null) {
            throw new DataServiceAccessException("Password cannot be null");
        }

        this.url = dataService.getUrl();
        this.useTrustStore = dataService.useTrustStore();
        this.privateKeyName = dataService.getSSLPrivateKeyName();
        // Fails fast with NullPointerException, because getRequest calls apiVersion.getVersion()
        // and embeds the class name in the body.
        this.apiVersion = Objects.requireNonNull(apiVersion);
        this.clazz = Objects.requireNonNull(mdClass);
    }

    /**
     * Creates request
     *
     * @param applicationName   the application name
     * @param userName          the service user name
     * @param password          the service user password
     * @param url               the url which needs to be invoked
     * @param useTrustStore     whether or not to use the trust store
     * @param sslPrivateKeyName the name of the ssl private key to use
     * @param apiVersion        Rightnow API version.
     * @param mdClass           the MetaData link.
     */
    public GetMetaDataForClassRequest(String applicationName, String userName, String password, String url,
                                      boolean useTrustStore, String sslPrivateKeyName, APIVersion apiVersion,
                                      String mdClass) {
        this.applicationName = applicationName;
        this.userName = userName;
        this.password = password;
        this.url = url;
        this.useTrustStore = useTrustStore;
        this.privateKeyName = sslPrivateKeyName;
        this.apiVersion = Objects.requireNonNull(apiVersion);
        this.clazz = Objects.requireNonNull(mdClass);
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public String getRequest() {
        // Each caller-supplied value is XML-escaped so that a character such as < or & in a
        // password or class name cannot break the envelope; the version string is inserted as it
        // stands.
        return String.format(TEMPLATE, apiVersion.getVersion(), XMLStringUtils.escapeXML(applicationName),
                XMLStringUtils.escapeXML(userName), XMLStringUtils.escapeXML(password),
                XMLStringUtils.escapeXML(clazz));
    }

    @Override
    public boolean logRequestOnError() {
        // Declines logging of the request on error; the envelope returned by getRequest carries
        // the password in plain text.
        return false;
    }

    @Override
    public void parseResponse(InputStream response) {
    }

    @Override
    public void parseError(InputStream errorStream, int code) {
    	// Flags the error and sets a generic message before parsing, so a body with no
    	// faultstring, or one that cannot be read, still leaves isError true and gives a readable
    	// message.
    	isError = true;
        error = "Fault response was not well formed.";
        
        // Determine the error and error text
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // Turns off external entity resolution for the fault body read from the server.
        xif.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
        XMLStreamReader reader = null;
        try {
            reader = xif.createXMLStreamReader(errorStream, "UTF-8");
            while (reader.hasNext()) {
                int event = reader.next();

                switch (event) {
                    case XMLStreamConstants.START_ELEMENT:
                        String elementName = reader.getLocalName();
                        // Local names are compared ignoring case and prefix; getElementText
                        // consumes the text up to the end tag, and if the element repeats, the
                        // last value wins.
                        if (elementName.equalsIgnoreCase("faultcode")) {
                            faultCode = reader.getElementText();
                        } else if (elementName.equalsIgnoreCase("faultstring")) {
                            error = reader.getElementText();
                            // The hint is appended for "access denied" in any letter case.
                            if (error.equalsIgnoreCase("access denied")) {
                                error = error + ". Ensure the password is correct, the account is not locked and https"
                                        + " is used.";
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (XMLStreamException ex) {
            // Reader failures surface as DataServiceAccessException carrying the parser's message,
            // and the partially set error fields stay in place.
            throw new DataServiceAccessException("Error parsing response: " + ex.getMessage(), ex);
        } finally {
            try {
                // Close failures are swallowed so they cannot replace the result or an exception
                // already propagating from the try block.
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception logByIgnore) {
            	// Ignore
            }
        }

     }
 

    @Override
    public ServiceHttpParams getHTTPParameters() {
        // A new parameter object is built on each call from the URL, trust-store flag and
        // private-key name captured at construction.
        return ServiceHttpParams.builder().withURL(url).withTrustStore(useTrustStore)
                .withPrivateKeyStore(privateKeyName).build();
    }

    @Override
    public boolean isError() {
        return isError;
    }

    @Override
    public String getErrorText() {
        // For example, faultCode "A" and error "B" yield "A: B"; with no faultcode element, only
        // the error text is returned.
        return faultCode != null ? faultCode + ": " + error : error;
    }
}
