/*
 * Holds a user-facing message built from a Localizable. The pattern text and any String arguments
 * are passed through WebUtil.sanitiseText when the message is constructed. getMessage fills the
 * arguments into the pattern with MessageFormat each time it is called. The type marks the message
 * as information or an error.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.localization.Localizable;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A message to be displayed to the user.
 */
public class WebMessage implements Localizable, Serializable {

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message is an information message. E.g. task XYZ was started.
     */
    public static final int MESSAGE = 0;

    /**
     * The message describes an error. E.g. Unable to connect to server.
     */
    public static final int ERROR = 2;

    /**
     * Already sanitised, and used as the MessageFormat pattern when arguments exist.
     */
    private final String message;
    /**
     * May be null. getMessage then returns the pattern text unchanged.
     */
    private final Object[] messageArgs;
    /**
     * Only ERROR counts as an error. Any other value, including MESSAGE, does not.
     */
    private final int type;
    private final boolean localizedAndFormatted;

    public WebMessage(Localizable message) {
        this(message, MESSAGE);
    }

    public WebMessage(Localizable message, int type) {
        this.message = WebUtil.sanitiseText(message.getMessageUnformatted());
        this.localizedAndFormatted = message.isLocalizedAndFormatted();
        // String entries in this array are replaced in place with sanitised text. Other argument
        // types are kept as they are.
        this.messageArgs = message.getMessageArgs();
        if (this.messageArgs != null) {
            for (int i = 0; i < this.messageArgs.length; i++) {
                if (this.messageArgs[i] instanceof String) {
                    this.messageArgs[i] = WebUtil.sanitiseText((String) this.messageArgs[i]);
                }
            }
        }
        this.type = type;
    }

    public String getMessage() {
        if (messageArgs != null) {
            // For example, pattern "Saved {0}" with arguments ["rules"] gives "Saved rules".
            return MessageFormat.format(message, messageArgs);
        }

        return message;
    }

    public int getType() {
        return this.type;
    }

    public boolean isError() {
        return this.type == ERROR;
    }

    @Override
    public String getMessageUnformatted() {

        return message;
    }

    @Override
    public Object[] getMessageArgs() {

        return messageArgs;
    }

    @Override
    public boolean isLocalizedAndFormatted() {

        return localizedAndFormatted;
    }
}
