package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Reads a web service connection's get-metadata response (for one version of the protocol)
 * into the hub's end point metadata.
 */
public interface GetMetaDataResponseParser extends ServiceResponseParser
{
    /** The end point read from the response. */
    public XMLObject getXmlObject();

    /** Reads the get-metadata-response element (of a SOAP body or of stored metadata). */
    public void parseMetadataContent(XMLWalker xr);
}
