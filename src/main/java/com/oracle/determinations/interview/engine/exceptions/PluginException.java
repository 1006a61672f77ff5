package com.oracle.determinations.interview.engine.exceptions;

import com.oracle.determinations.interview.engine.data.error.CodedMessage;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * if a plugin decides to return an error, it throws a <code>PluginException</code>
 *
 */
public class PluginException extends InterviewEngineException
        implements com.oracle.determinations.interview.engine.data.error.Error, CodedMessage {
    /**
     * These are kept separate from Throwable's own message, so that the no-argument and cause-only
     * forms report null.
     */
    protected final String message;
    protected final String messageCode;


    /** used for serializing/deserializing */
    private static final long serialVersionUID = 4537134206493519679L;

    /**
     * No message and no code: both getMessage() and getMessageCode() return null.
     */
    public PluginException() {
        message = null;
        messageCode = null;
    }

    /**
     * create an <code>PluginException</code> with an Error message, but no code
     * @param message
     */
    public PluginException(final String message) {
        super(message);
        this.message = message;
        this.messageCode = null;
    }
    /**
     * create an <code>PluginException</code> with an Error message and a code
     * @param message
     * @param messageCode
     */
    public PluginException(final String message, final String messageCode) {
        // The code travels alongside the text so that consumers can look up or match the error
        // without parsing the message.
        super(message);
        this.message = message;
        this.messageCode = messageCode;
    }
    /**
     * create an <code>PluginException</code> with an Error message, but no code and a <code>Throwable</code> as the cause
     * @param message
     * @param cause
     */
    public PluginException(final String message, final Throwable cause) {
        super(message, cause);
        this.message = message;
        this.messageCode = null;
    }

    /**
     * create an <code>PluginException</code> with an Error message, a code and a <code>Throwable</code> as the cause
     * @param message
     * @param messageCode
     * @param cause
     */
    public PluginException(final String message, final String messageCode, final Throwable cause) {
        super(message, cause);
        this.message = message;
        this.messageCode = messageCode;
    }

    /**
     * create an <code>PluginException</code> with a <code>Throwable</code> as the cause
     * @param cause
     */
    public PluginException(final Throwable cause) {
        // message stays null, so getMessage() returns null whatever text the cause carries.
        super(cause);
        this.message = null;
        this.messageCode = null;
    }

    /**
     * Returns the stored field rather than the superclass's message. This is the value the Error
     * and CodedMessage views expose.
     */
    @Override
    public String getMessage() {
        return message;
    }
    @Override
    public String getMessageCode() {
        return messageCode;
    }

    /**
     * A plugin error belongs to no control.
     */
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }
}
