/*
 * An unchecked exception that keeps a LocalizableMessage for display. Its plain message is that
 * message's pattern formatted with its arguments by MessageFormat. The second constructor also
 * records an underlying cause.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.MessageFormat;

public class DeploymentUnsupportedException extends RuntimeException implements DisplayableMessageException {
    private final LocalizableMessage msg;

    public DeploymentUnsupportedException(LocalizableMessage msg) {
        super(MessageFormat.format(msg.getMessageUnformatted(), msg.getMessageArgs()));
        this.msg = msg;
    }

    public DeploymentUnsupportedException(LocalizableMessage msg, Throwable cause) {
        super(MessageFormat.format(msg.getMessageUnformatted(), msg.getMessageArgs()), cause);
        this.msg = msg;
    }

    @Override
    public LocalizableMessage getDisplayableMessage() {
        return msg;
    }

}
