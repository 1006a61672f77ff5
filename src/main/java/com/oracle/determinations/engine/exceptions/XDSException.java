/*
 * Engine exception whose four constructors mirror the base class: no arguments, a message, a
 * message with a cause, or a cause alone.
 */
package com.oracle.determinations.engine.exceptions;

public class XDSException extends DeterminationsEngineException {
	private static final long serialVersionUID = -1108217944572789564L;
	
	public XDSException(){
		super();		
	}
	public XDSException(String msg){
		super(msg);		
	}
	public XDSException(String msg,Throwable t){
		super(msg,t);		
	}
	public XDSException(Throwable t){
		super(t);		
	}

}
