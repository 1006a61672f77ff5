/*
 * Stand-in for the Oracle mobile application framework (MAF) host, which is not rebuilt: the device
 * container the mobile client runs in.
 */
package oracle.adfmf.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class Utility {
    private Utility() {
    }

    /** The bundle's string for the key, formatted with the arguments when there are any. */
    public static String getResourceString(ResourceBundle bundle, String key, Object[] args) {
        String text = bundle.getString(key);
        return args == null ? text : MessageFormat.format(text, args);
    }
}
