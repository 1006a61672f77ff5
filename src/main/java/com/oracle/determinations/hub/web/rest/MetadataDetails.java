/*
 * Validates a static get-metadata response and pairs it with the web data service version whose
 * namespace it uses. The single static factory accepts either a SOAP envelope that wraps the
 * response or the bare response element. It picks the version by namespace and runs that version's
 * metadata parser over the content as a check. Only after that check does it build an immutable
 * holder of the extracted XML and the matched version.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.webservice.GetMetaDataRequestParserFactory;
import com.oracle.determinations.hub.webservice.GetMetaDataResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNamespaceManager;

public class MetadataDetails {
    /**
     * Either the outer XML of the response element cut out of an envelope, or the whole input
     * string when the input was already the bare element.
     */
    private final String metadataResponse;
    private final WebDataServiceVersion version;

    private MetadataDetails(String metadataResponse, WebDataServiceVersion version) {
        super();
        this.metadataResponse = metadataResponse;
        this.version = version;
    }

    public String getMetadataResponse() {
        return this.metadataResponse;
    }

    public WebDataServiceVersion getVersion() {
        return this.version;
    }

    /**
     * Returns a holder or throws IllegalArgumentException. Every failure is wrapped as "Static
     * Metadata is invalid", including the missing-element exception thrown below, so callers see
     * one exception type.
     */
    static MetadataDetails parseResponse(String staticMetadataResponse) {
        try {
            // Accepted response formats:
            // 1. <Envelope><Body><get-metadata-response ...>
            // 2. <get-metadata-response ...>

            XmlDocument xd = new XmlDocument();
            xd.loadXml(staticMetadataResponse);
            String content = null;
            WebDataServiceVersion version = null;
            String rootElName = xd.getDocumentElement().getLocalName();
            if (rootElName.equals("Envelope")) {
                XmlNamespaceManager nsMgr = new XmlNamespaceManager(xd);
                nsMgr.addNamespace("s", "http://schemas.xmlsoap.org/soap/envelope/");
                // Binds prefix m to each known version's namespace in turn and tries the path. The
                // first version that matches wins, so the order of the returned list decides which
                // version is chosen.
                for (WebDataServiceVersion v : ServiceLocator.getInstance().getDataServiceService()._getAllWebDataServiceVersions()) {
                    nsMgr.addNamespace("m", v.getNamespace());
                    XmlElement el = xd.selectSingleElement("/s:Envelope/s:Body/m:get-metadata-response", nsMgr);
                    if (el != null) {
                        content = el.getOuterXml();
                        version = v;
                        break;
                    }
                }
            } else if (rootElName.equals("get-metadata-response")) {
                String ns = xd.getDocumentElement().getNamespaceURI();
                for (WebDataServiceVersion v : ServiceLocator.getInstance().getDataServiceService()._getAllWebDataServiceVersions()) {
                    // A bare element whose namespace matches no known version leaves content null.
                    // The same happens with any other root element name, and both cases fail
                    // below.
                    if (v.getNamespace().equals(ns)) {
                        content = staticMetadataResponse;
                        version = v;
                        break;
                    }
                }
            }
            if (content == null) {
                throw new IllegalArgumentException("Can not find get-metadata-response element");
            }

            // The parser is run only to validate the content. Its result is not kept, and the
            // holder stores the unparsed XML string.
            GetMetaDataResponseParser parser = GetMetaDataRequestParserFactory.getParser("", version, true, Version.COMPATIBLE_VERSION);

            try (XMLWalker xr = new XMLWalker(content)) {
                parser.parseMetadataContent(xr);
            }

            return new MetadataDetails(content, version);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Static Metadata is invalid", ex);
        }
    }
}
