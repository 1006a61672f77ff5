/*
 * Filters paths down to directories that hold at least one entry; plain files are rejected.
 */
package com.oracle.determinations.interview.engine.local;

import java.io.File;
import java.io.FileFilter;

public class NonEmptyDirectoryFileFilter implements FileFilter {

    public NonEmptyDirectoryFileFilter() {
    }

    @Override
    public boolean accept(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        // list() returns null if the directory cannot be read
        String[] children = file.list();
        // Empty and unreadable directories are both rejected here.
        return children != null && children.length > 0;
    }
}
