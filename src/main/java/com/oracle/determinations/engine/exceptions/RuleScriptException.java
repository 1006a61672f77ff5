package com.oracle.determinations.engine.exceptions;

import sun.org.mozilla.javascript.internal.RhinoException;

/**
 * RuleScriptException are thrown when a script fails during execution.
 *
 * <p>The exception carries a message and, where known, the script source and line number.
 *
 */
public class RuleScriptException extends DeterminationsEngineException {

	private static final long serialVersionUID = 3582095331239085208L;
	/**
	 * Public fields mirrored by the getters. line stays 0 and source stays null when only a
	 * message is given.
	 */
	public int line;
    public String source;
    
    /**
     * Constructor to create a RuleScriptException based on a RhinoException.
     * Copies the source and line number out of the RhinoException
     * and uses the RhinoException message as ours.
     * @param re
     */
    public RuleScriptException(RhinoException re) {
        // Copies the message, source name and line number, but does not keep the Rhino exception
        // as the cause, so its stack trace is lost.
        super(re.getMessage());
        source = re.sourceName();
        line = re.lineNumber();
    }

    /**
     * Constructor to create a RuleScriptException with the specified
     * message. This constructor does not have a source or line number.
     * 
     * @param mid
     */
    public RuleScriptException(String mid) {
        super(mid);
    }

    /**
     * Constructor to create a RuleScriptException with the specified
     * message, source and line number.
     * 
     * @param mid
     * @param src
     * @param lineno
     */
    public RuleScriptException(String mid, String src, int lineno) {
        super(mid);
        source = src;
        line = lineno;
    }
    public int getLine(){ return line; }
    public String getSource(){ return source; }
    
}
