package com.oracle.determinations.server.security;

/**
 * Authentication outcome that shows a page (such as a login page) instead of the requested
 * resource: the content to write and its content type.
 */
public class DisplayResponse implements HTTPAuthenticationResponse {
    private final String content;
    private final String contentType;

    public DisplayResponse(String content, String contentType) {
        this.content = content;
        this.contentType = contentType;
    }

    public String getContent() {
        return this.content;
    }

    public String getContentType() {
        return this.contentType;
    }
}
