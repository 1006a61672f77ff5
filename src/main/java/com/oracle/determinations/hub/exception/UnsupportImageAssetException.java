/*
 * A runtime hub exception for an unsupported image asset that carries only a message.
 */
package com.oracle.determinations.hub.exception;

public class UnsupportImageAssetException extends HubRuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportImageAssetException(String message) {
        super(message);
    }

}
