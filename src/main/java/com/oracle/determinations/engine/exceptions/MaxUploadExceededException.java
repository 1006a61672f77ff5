/*
 * Signals that an upload limit was exceeded, passing the caller's text through as the message.
 */
package com.oracle.determinations.engine.exceptions;

public class MaxUploadExceededException extends DeterminationsEngineException {

	private static final long serialVersionUID = 524558296251979428L;

	public MaxUploadExceededException(String msg){
        super(msg);
    }
}
