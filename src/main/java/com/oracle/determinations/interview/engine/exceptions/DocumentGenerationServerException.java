/*
 * A document generation failure that keeps a server address for getServerUrl.
 */
package com.oracle.determinations.interview.engine.exceptions;

public class DocumentGenerationServerException extends DocumentGenerationException {

    String serverUrl;

    public DocumentGenerationServerException(final String serverUrl) {
        // The address becomes the parent's reason text, and the parent's documentId stays null.
        super(serverUrl);
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
