package com.oracle.determinations.engine;

/**
 * Makes substituted values safe inside a file name: characters that file systems do not allow
 * (path separators, : * ? " &lt; &gt; | and control characters) become '_'.
 */
public final class FilenameSanitiser
{
    private static final FilenameSanitiser INSTANCE = new FilenameSanitiser();

    private FilenameSanitiser()
    {
    }

    public static FilenameSanitiser getInstance()
    {
        return INSTANCE;
    }

    public String sanitise(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder(value.length());
        for (int idx = 0; idx < value.length(); idx++)
        {
            char c = value.charAt(idx);
            result.append((c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) ? '_' : c);
        }
        return result.toString();
    }
}
