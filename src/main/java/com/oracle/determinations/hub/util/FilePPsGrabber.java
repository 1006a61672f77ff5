/*
 * Supplies the pwned password list by opening a stream on a fixed file path, which is checked for
 * null at construction. Each call opens a new stream that the caller must close.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.hub.exception.HubServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

/**
 * Reads the pwned password list from a file.
 */
final class FilePPsGrabber implements PwnedPasswordsGrabber {

    private final File path;

    public FilePPsGrabber(String path) {
        this.path = new File(Objects.requireNonNull(path));
    }

    public FilePPsGrabber(File path) {
        this.path = Objects.requireNonNull(path);
    }

    @Override
    public InputStream getResourceAsStream() throws HubServiceException {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            // A missing, unreadable or directory path is reported as HubServiceException, and only
            // the message text is passed on.
            throw new HubServiceException(e.getMessage());
        }
    }


}
