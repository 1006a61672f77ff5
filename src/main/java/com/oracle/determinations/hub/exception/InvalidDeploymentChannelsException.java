/*
 * Runtime exception that keeps the LocalizableMessage for localized display, while handing the
 * superclass that same message's MessageFormat-filled text as its plain message.
 */
package com.oracle.determinations.hub.exception;

import com.oracle.determinations.util.localization.LocalizableMessage;

import java.text.MessageFormat;

public class InvalidDeploymentChannelsException extends HubRuntimeException implements DisplayableMessageException {

    LocalizableMessage message;

    public InvalidDeploymentChannelsException(LocalizableMessage msg) {
        super(MessageFormat.format(msg.getMessageUnformatted(), msg.getMessageArgs()));
        this.message = msg;
    }

    @Override
    public LocalizableMessage getDisplayableMessage() {
        return this.message;
    }

}
