/*
 * Builds and reads SOAP 1.1 messages for the web service connector. openSoapBody writes the
 * envelope start and a Header holding optional WS-Security username and timestamp elements, then
 * opens Body. The caller writes its payload into the same writer and must finish with
 * closeSoapBody, which closes Body and Envelope. buildConnWithSOAP wraps the finished request
 * string in a POST request builder configured from the connector properties, and parseError turns
 * a SOAP fault reply into readable text. Each writer helper saves the writer's current prefix and
 * restores it before returning, so callers keep their own prefix.
 */
package com.oracle.determinations.connector.plugin.webservice.service;

import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.webservice.util.WSDLUtils;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.security.PrivateKeyStoreCache;
import com.oracle.determinations.util.security.TrustStoreCache;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLAttributes;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class SoapUtilities {


    public static final String           HEADER_AUTH    = "Authorization";

    private static final int READ_TIMEOUT = 300000; // 5 m
    private static final int CONNECT_TIMEOUT = 60000; // 1 m

    private SoapUtilities() {
    }

    /**
     * Returns an unsent POST builder with soapRequest as its body. The SOAP action is first
     * expanded through the configured SOAP action pattern. The trust store comes from the shared
     * cache only when the properties ask for it, and a client key store only when an SSL private
     * key name is set; otherwise both stay null.
     */
    public static HttpClientRequestBuilder buildConnWithSOAP(AdapterContext context, String soapMethod, String soapRequest) {
        RuntimeDataService connectorProperties = context == null ? null : context.getConnectorProperties();

        KeyStore trustStore = null;
        KeyStore.Builder privateKeyStore = null;

        if (connectorProperties != null) {
            String soapPattern = connectorProperties.getSOAPActionPattern();
            soapMethod = WSDLUtils.getTemplatedSOAPAction(soapPattern, soapMethod);
            trustStore = connectorProperties.isUseTrustStore() ? TrustStoreCache.getCache().getTrustStore() : null;
            privateKeyStore = connectorProperties.getSSLPrivateKeyName() != null ? PrivateKeyStoreCache.getCache().getPrivateKeyBuilder(connectorProperties.getSSLPrivateKeyName()) : null;
        }

        try{
            HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
            String userAgent = "WSC-Plugin/12.2.19.436";
            builder.withLocation(connectorProperties.getUrl())
                    .withMethod(HttpMethod.POST)
                    .withTrustStore(trustStore)
                    .withKeyStore(privateKeyStore)
                    .withConnectTimeout(CONNECT_TIMEOUT)
                    .withReadTimeout(READ_TIMEOUT)
                    .withUserAgent(userAgent)
                    .withContentType(HttpContentType.XML_UTF8)
                    .withSOAPAction(soapMethod);


            // The bearer token parameter names an entry in the request context. When that entry
            // has a value, it becomes an "Authorization: Bearer" header; when it is missing, no
            // header is sent. ServiceXmlHandler12.writeRequestContext leaves the same entry out of
            // the SOAP body.
            if (connectorProperties.getBearerTokenParam() != null) {
                String bearerToken = context.getRequestContext().get(connectorProperties.getBearerTokenParam());
                if (bearerToken != null) {
                    builder.withHeader("Authorization", "Bearer " + bearerToken);
                }
            }

            builder.withInputString(soapRequest);
            return builder;
        }
        catch(IOException e){
            // An IOException from the builder calls is rethrown as an unchecked DataAdapterError
            // tagged with the versioned rulebase name.
            throw new DataAdapterError("OPA-DATA-110", e.getMessage(), context.getVersionedRulebaseName(), e);
        }
    }

    public static void openSoapBody(AdapterContext context, Map<String, String> namespaces, XMLStringBufferWriter writer) {
        // The capacity is the caller's namespace count plus the three fixed declarations for the
        // s, wsse and wsu prefixes.
        XMLAttributes attrs = new XMLAttributes(namespaces.size() + 3);
        attrs.add("xmlns:s", "http://schemas.xmlsoap.org/soap/envelope/");
        attrs.add("xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        attrs.add("xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        for (Map.Entry<String, String> entry : namespaces.entrySet()) {
            // A null or empty key declares the default namespace. For example, the 12.0 handler's
            // single "" entry becomes a plain xmlns attribute, so unprefixed payload elements fall
            // into that namespace.
            String attr = (entry.getKey() != null && entry.getKey().length() > 0
                            ? "xmlns:" + entry.getKey()
                            : "xmlns");
            attrs.add(attr, entry.getValue());
        }
        String prefix = writer.getCurrentPrefix();
        // Envelope and Body take the s prefix declared just above. The caller's prefix is restored
        // only after Body is open, so the payload is written with the caller's own prefix.
        writer.setCurrentPrefix("s");
        writer.openElement("Envelope", attrs);
        // The Header must sit between the Envelope start and Body, and it is opened while the s
        // prefix is still current.
        writeSoapHeader(context, writer);
        writer.openElement("Body");
        writer.setCurrentPrefix(prefix);
    }

    public static void writeSoapHeader(AdapterContext context, XMLStringBufferWriter writer) {
        writer.openElement("Header");
        String parentPrefix = writer.getCurrentPrefix();
        // The h prefix is current only while writeSecurity runs, and writeSecurity replaces it
        // with wsse whenever it writes anything. Restoring the parent prefix afterwards makes
        // Header close with the prefix it was opened with.
        writer.setCurrentPrefix("h");
        writeSecurity(context, writer);
        writer.setCurrentPrefix(parentPrefix);
        writer.closeElement("Header");
    }

    /**
     * Returns null when no service password is configured; otherwise returns the password decoded
     * with the PBE decoder. Either decoding exception becomes a ServiceCloudConnectorError, and
     * the cause is not kept.
     */
    public static String getDecodedPassword(AdapterContext context) {
        try {
            if (context.getConnectorProperties().getServicePassword() == null) {
                return null;
            }

            return EncoderFactory.getDecodingEncoderPBE().decode(context.getConnectorProperties().getServicePassword());
        } catch (HubEncodingException
                | HubIncorrectKeyEncodingException e) {
            throw new ServiceCloudConnectorError("OPA-RN-101", "Could not decode service password");
        }
    }
    /**
     * Writes nothing unless WS-Security is enabled. Otherwise it emits a Security element with
     * s:mustUnderstand="1", holding a UsernameToken with the service user and the decoded password
     * typed as PasswordText, and optionally a Timestamp.
     */
    private static void writeSecurity(AdapterContext context, XMLStringBufferWriter writer) {
        if (context.getConnectorProperties().isUseWSSecurity()) {
            String parentPrefix = writer.getCurrentPrefix();
            writer.setCurrentPrefix("wsse");
            writer.openElement("Security", new String[]{
                    "s:mustUnderstand"
                }, new String[]{
                    "1"
                });
            writer.openElement("UsernameToken");
            writer.writeElement("Username", context.getConnectorProperties().getServiceUser());
            writer.writeElement("Password", new String[]{
                    "Type"
                }, new String[]{
                    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText"
                }, getDecodedPassword(context));
            writer.closeElement("UsernameToken");


            if (context.getConnectorProperties().isUseWSSTimestamp()) {
                // The timestamp window is computed in GMT: Created is the current time and Expires
                // is 5 minutes later, so Created at 10:00:00 gives Expires at 10:05:00.
                Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                writer.setCurrentPrefix("wsu");
                writer.openElement("Timestamp");
                writer.writeElement("Created", DateTimeFormatter.formatISOGMT(c.getTime()));
                c.add(Calendar.MINUTE, 5);
                writer.writeElement("Expires", DateTimeFormatter.formatISOGMT(c.getTime()));
                writer.closeElement("Timestamp");
                // Switching back to wsse lets Security close with the prefix it was opened with.
                writer.setCurrentPrefix("wsse");
            }

            writer.closeElement("Security");
            writer.setCurrentPrefix(parentPrefix);
        }
    }


    /**
     * Closes in the reverse order of openSoapBody, Body then Envelope, under the s prefix. It must
     * follow openSoapBody on the same writer, with every payload element already closed.
     */
    public static void closeSoapBody(XMLStringBufferWriter writer) {
        String prefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix("s");
        writer.closeElement("Body");
        writer.closeElement("Envelope");
        writer.setCurrentPrefix(prefix);
    }

    /**
     * Reads a SOAP fault and returns a multi-line summary. Envelope, Body, Fault, faultcode and
     * faultstring are required, and any Header is skipped. Fault Actor and Message lines are added
     * only when faultactor or detail/request-fault/message are present. Try-with-resources closes
     * the walker whether or not parsing succeeds.
     */
    public static String parseError(InputStream errorStream) {
        try (XMLWalker walker = new XMLWalker(errorStream)) {
            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }

            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("Fault");
            walker.enterRequiredElement("faultcode");
            String code = walker.getString();
            // Drops a namespace prefix from the code, so "s:Client" becomes "Client"; a code
            // without a colon is kept as it is.
            if (code.indexOf(':') > -1) {
                code = code.substring(code.indexOf(':') + 1);
            }

            String error = "Fault code: " + code;
            walker.leaveElement();
            walker.enterRequiredElement("faultstring");
            error += "\nFault String: " + walker.getString();
            walker.leaveElement();

            if (walker.enterElement("faultactor")) {
                error += "\nFault Actor: " + walker.getString();
                walker.leaveElement();
            }

            if (walker.enterElement("detail")) {
                walker.enterRequiredElement("request-fault");
                if (walker.enterElement("message")) {
                    error += "\nMessage: " + walker.getString();
                    walker.leaveElement();
                }

                // These two leaves close request-fault and detail; the three after the block close
                // Fault, Body and Envelope.
                walker.leaveElement();
                walker.leaveElement();
            }

            walker.leaveElement();
            walker.leaveElement();
            walker.leaveElement();
            return error;
        }
    }

}
