/*
 * Maps file extensions to MIME types using a fixed lowercase table that is built once when the
 * class loads. A null argument, or an extension missing from the table, gives
 * application/octet-stream. The class offers only this static lookup and cannot be instantiated.
 */
package com.oracle.determinations.util.io;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * {@code MimeTypeMapper} - the MIME type for a file extension or file name.
 */
public final class MimeTypeMapper {

    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        final String[][] types = {
            { "html", "text/html" }, { "htm", "text/html" }, { "css", "text/css" },
            { "js", "application/javascript" }, { "json", "application/json" }, { "xml", "text/xml" },
            { "txt", "text/plain" }, { "csv", "text/csv" }, { "vm", "text/plain" }, { "properties", "text/plain" },
            { "png", "image/png" }, { "gif", "image/gif" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
            { "bmp", "image/bmp" }, { "svg", "image/svg+xml" }, { "ico", "image/x-icon" },
            { "tif", "image/tiff" }, { "tiff", "image/tiff" }, { "wav", "audio/wav" }, { "mp3", "audio/mpeg" },
            { "mp4", "video/mp4" }, { "pdf", "application/pdf" }, { "rtf", "application/rtf" },
            { "doc", "application/msword" },
            { "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
            { "xls", "application/vnd.ms-excel" },
            { "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
            { "zip", "application/zip" }, { "woff", "font/woff" }, { "woff2", "font/woff2" },
            { "ttf", "font/ttf" }, { "otf", "font/otf" }, { "eot", "application/vnd.ms-fontobject" },
        };
        for (final String[] t : types) {
            TYPES.put(t[0], t[1]);
        }
    }

    private MimeTypeMapper() {
    }

    /**
     * The MIME type for an extension ("png" or ".png") or a file name ("logo.png");
     * application/octet-stream when the extension is not known.
     */
    public static String getMIMEFromExt(final String extOrFileName) {
        if (extOrFileName == null) {
            return DEFAULT_MIME_TYPE;
        }
        // Takes everything after the last dot, or the whole string when there is no dot because
        // lastIndexOf gives -1. For example, "Logo.PNG" gives "png", and "png" stays "png". A name
        // ending in a dot gives an empty extension, which is not in the table. Locale.ROOT keeps
        // the lowercasing independent of the default locale.
        final String ext = extOrFileName.substring(extOrFileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        final String type = TYPES.get(ext);
        return type == null ? DEFAULT_MIME_TYPE : type;
    }
}
