/*
 * Unchecked exception for custom component failures, built from a message, a wrapped exception, or
 * both.
 */
package com.oracle.determinations.engine.local;

public class CustomComponentException extends RuntimeException{
    public CustomComponentException ( String message ) {
        super ( message );
    }

    public CustomComponentException ( Exception innerException ) {
        super ( innerException );
    }

    public CustomComponentException ( String message, Exception innerException ) {
        super ( message, innerException );
    }

}
