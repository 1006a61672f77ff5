/*
 * Loads properties and raw input streams from either the file system or this class's class loader,
 * chosen per call by a boolean flag. A missing file or resource raises MissingResourceError, and
 * other failures while opening or reading are wrapped in ResourceLoadError with the path.
 */
package com.oracle.determinations.web.platform.resources;

import com.oracle.determinations.web.platform.exceptions.error.MissingResourceError;
import com.oracle.determinations.web.platform.exceptions.error.ResourceLoadError;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultResourceLoader implements ResourceLoader {
    
    public HaleyExtendedProperties loadProperties(String path, boolean loadFromResourceStream) throws MissingResourceError, ResourceLoadError {
        HaleyExtendedProperties props = new HaleyExtendedProperties();
        
        // Opening fails with MissingResourceError before the try block, so the finally below only
        // runs once a stream is open.
        InputStream inStream = loadFromResourceStream ? loadFromResourceStream(path) : loadFromFile(path);
        
        try {
            props.load(inStream, "utf-8");
        } catch (IOException ex) {
            throw new ResourceLoadError("Could not load file or resource at '" + path + "'.", ex);
        } finally {
            try {
                inStream.close();
            } catch (IOException exx) {
            }
        }
        
        return props;
    }
    
    public boolean hasFile(String path, boolean loadFromResourceStream) {
        return loadFromResourceStream ? hasResourceStreamFile(path) : hasFileSystemFile(path);
    }
    private boolean hasResourceStreamFile(String path) {
        // Resource paths are resolved by the class loader of this class, so they are relative to
        // the classpath root.
        return getClass().getClassLoader().getResource(path) != null;
    }
    
    private boolean hasFileSystemFile(String path) {
        File f = new File(path);
        return f.exists();
    }

    public InputStream loadFromFile(String basePath, String fileName) throws MissingResourceError, ResourceLoadError {
        // The parts are joined by File and made absolute, so a relative basePath resolves against
        // the working directory.
        return loadFromFile(new File(basePath, fileName).getAbsolutePath());
    }

    public InputStream loadFromFile(String filePath) throws MissingResourceError, ResourceLoadError {
        File f = new File(filePath);
        if (!f.exists()) {
            throw new MissingResourceError(filePath);
        }
        
        try {
            return new FileInputStream(f);
        } catch (Exception ex) {
            throw new ResourceLoadError(filePath, ex);
        }
    }

    public InputStream loadFromResourceStream(String basePath, String fileName) throws MissingResourceError, ResourceLoadError {
        // Joins with a forward slash, the separator class loader resource names use on every
        // platform.
        return loadFromResourceStream(basePath + "/" + fileName);
    }

    public InputStream loadFromResourceStream(String filePath) throws MissingResourceError, ResourceLoadError {
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(filePath);
        } catch (Exception ex) {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception exx) {
            }
            throw new ResourceLoadError(filePath, ex);
        }
        // getResourceAsStream returns null rather than throwing when nothing is found, and that
        // becomes MissingResourceError here.
        if (is == null) {
            throw new MissingResourceError(filePath);
        }

        return is;
    }
}
