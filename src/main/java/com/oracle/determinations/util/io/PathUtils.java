/*
 * Joins two path strings with a slash, and walks from a directory up through its parents to find
 * the first that holds a given file name.
 */
package com.oracle.determinations.util.io;

import com.oracle.determinations.util.text.StringUtils;

import java.io.File;

public final class PathUtils {

    public static String combine(final String path1, final String path2) {

        if (StringUtils.isEmpty(path1)) return path2;
        if (StringUtils.isEmpty(path2)) return path1;

        // Adds a slash only when path1 lacks a trailing one: "a" and "b" give "a/b", as do "a/"
        // and "b".
        return  path1 + (path1.endsWith("/") ? "" : "/") + path2;
    }

    public static String findRelativeFilePath(final String directory, final String filename) {

        File theDirectory = new File(directory);
        String filePath = null;

        // Stops at the root, where getParentFile returns null, or at a missing directory; the
        // method then returns null.
        while (theDirectory != null && theDirectory.exists()) {
            String testFilePath = PathUtils.combine(theDirectory.getAbsolutePath(), filename);

            if ((new File(testFilePath)).exists()) {
                filePath = testFilePath;
                break;
            }

            theDirectory = theDirectory.getParentFile();
        }

        return filePath;
    }


}
