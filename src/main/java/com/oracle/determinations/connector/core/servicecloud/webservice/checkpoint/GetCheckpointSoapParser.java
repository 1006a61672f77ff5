/*
 * Reads a SOAP GetFileData response stream and returns the text of its FileData element. The
 * private helper enters Envelope, skips the whole Header, then steps into Body and
 * GetFileDataResponse, handing the positioned walker back to parse. parse then requires FileData
 * and reads its string. The walker is closed on every path: by the helper if navigation throws,
 * and by parse's finally block otherwise.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapConstants;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parser class for Service Cloud get Attachment responses. 
 */
public class GetCheckpointSoapParser extends ResponseParser {

    protected ConnectorContext context;

    public GetCheckpointSoapParser(ConnectorContext context) {
        this.context = context;
        // Each parser instance starts with its own empty errors list.
        errors = new ArrayList<String>();
    }

    /**
     * Parse the GetFile request and get the FileData Base64 content string.
     * @param   inStream    Input Stream containing HTTP Response
     * @return              FileData Base64 content string
     */
    public String parse(InputStream inStream) {
        String data = null;
        XMLWalker walker = enterGetFileDataResponse(inStream);

        try {
            // A missing FileData element throws instead of returning null; the finally block still
            // closes the walker.
            walker.enterRequiredElement(SoapConstants.FILE_DATA);
            data = walker.getString();
        } finally {
            walker.close();
        }

        return data;
    }

    private XMLWalker enterGetFileDataResponse(InputStream stream) {
        XMLWalker walker = new XMLWalker(stream);
        try {
            walker.enterRequiredElement(SoapConstants.ENVELOPE);
            walker.enterRequiredElement(SoapConstants.HEADER);
            // Header content is skipped whatever it holds, so changes to response headers do not
            // affect parsing.
            walker.skip();
            walker.leaveElement();

            walker.enterRequiredElement(SoapConstants.BODY);
            walker.enterRequiredElement(SoapConstants.GET_FILE_DATA_RESPONSE);
        } catch (RuntimeException e) {
            // The walker is closed here only on failure; on success the open walker passes to
            // parse, which must close it.
            walker.close();
            throw e;
        }
        return walker;
    }
}
