/*
 * Holds text content with its content type and a status code, 200 unless one is given; the MIME
 * type adds a UTF-8 charset when the type names none.
 */
package com.oracle.determinations.interview.web.v2_0.controller.responses;

/**
 * A response that sends a text page (HTML, XML or JSON text), written as UTF-8.
 */
public class DisplayScreenResponse extends Response
{
    private final String contentType;
    private final String content;

    public DisplayScreenResponse(String contentType, String content)
    {
        this(contentType, content, 200);
    }

    public DisplayScreenResponse(String contentType, String content, int responseCode)
    {
        super(responseCode);
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType()
    {
        return this.contentType;
    }

    public String getContent()
    {
        return this.content;
    }

    @Override
    public String getMimeType()
    {
        // Any "charset" substring counts, so "text/html" becomes "text/html;charset=UTF-8", while
        // "text/html; charset=ISO-8859-1" is kept unchanged.
        return contentType.contains("charset") ? contentType : contentType + ";charset=UTF-8";
    }
}
