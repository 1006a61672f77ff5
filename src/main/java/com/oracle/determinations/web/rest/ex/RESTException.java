/*
 * Subclasses map an error to an HTTP status and implement writeServletResponse by handing
 * writeJSONError their status, title, detail and internal code. writeJSONError sets the content
 * type, encoding and status, then streams one JSON object and closes the stream, so any header
 * must be added before calling it.
 */
package com.oracle.determinations.web.rest.ex;

import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * The base REST exception for errors that are written to the client
 * response as JSON.
 *
 * All RESTExceptions have an 'internalCode' or representative string
 * optionally provided for mapping out a 'more well-known' internal error.
 *
 */
public abstract class RESTException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned directly by subclass constructors; both stay null unless a subclass sets them.
     */
    protected String internalCode;
    protected String[] internalDetailList;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    RESTException(String message, Throwable t) {
        super(message,t);
    }
    RESTException(String description) {
        super(description);
    }
    public String getInternalCode() {
        return internalCode;
    }

    public String[] getInternalDetailList() {
        return internalDetailList;
    }

    public abstract void writeServletResponse(HttpServletResponse response) throws IOException;

    public static void writeJSONError(HttpServletResponse response, int errorCode,
                                      String errorURI, String errorTitle, String errorDetail, String internalCode)
                       throws IOException {
        // Passes a null detail list, so the body omits internal-detail-list.
        writeJSONError(response, errorCode, errorURI, errorTitle, errorDetail, internalCode, null);
    }

    public static void writeJSONError(HttpServletResponse response, int errorCode,
                                      String errorURI, String errorTitle, String errorDetail, String internalCode,
                                      String[] internalDetailList)
                       throws IOException {
        // Headers and status go first because they cannot change once the body commits the
        // response.
        response.setContentType("application/json");
        response.setCharacterEncoding("utf-8");
        response.setStatus(errorCode);
        OutputStream out = null;
        OutputStreamWriter osw = null;
        JSONWriter writer = null;
        try {
            out = response.getOutputStream();
            osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            writer = new JSONWriter(osw);
            writer.object();
            writer.key("type").value(errorURI);
            writer.key("title").value(errorTitle);
            writer.key("detail").value(errorDetail);
            // Example: the not-found default yields {"type":uri,"title":"Not
            // Found","detail":"Resource not found","internal-code":""}, so internal-code is always
            // present even when no code was set.
            writer.key("internal-code").value((internalCode != null) ? internalCode : "");
            if (internalDetailList != null)
                writer.key("internal-detail-list").value(internalDetailList);
            writer.endObject();
        } finally {
            // Closing runs from the JSON writer outward to the raw stream; a close failure is
            // ignored so it cannot replace an exception thrown while writing.
            try {
                if (writer != null)
                    writer.close();
                if (osw != null)
                    osw.close();
                if (out != null)
                    out.close();
            } catch (Exception ex) {
                /* Ignore */
            }
        }
    }
}
