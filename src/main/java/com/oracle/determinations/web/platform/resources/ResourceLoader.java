/*
 * Abstracts where properties and input streams come from, with file-system and classpath variants
 * and a boolean flag on loadProperties and hasFile choosing between them. Missing targets are
 * reported as MissingResourceError and other load failures as ResourceLoadError.
 */
package com.oracle.determinations.web.platform.resources;

import com.oracle.determinations.web.platform.exceptions.error.MissingResourceError;
import com.oracle.determinations.web.platform.exceptions.error.ResourceLoadError;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.io.InputStream;

public interface ResourceLoader {
    
    public HaleyExtendedProperties loadProperties(String path, boolean loadFromResourceStream) throws MissingResourceError, ResourceLoadError;

    public InputStream loadFromFile(String basePath, String fileName) throws MissingResourceError, ResourceLoadError; 
    public InputStream loadFromFile(String filePath) 
            throws MissingResourceError, ResourceLoadError; 

    public InputStream loadFromResourceStream(String basePath, String fileName) throws MissingResourceError, ResourceLoadError;
    public InputStream loadFromResourceStream(String filePath) throws MissingResourceError, ResourceLoadError;
    
    /**
     * Checks existence only, so callers can pick a fallback before a load would throw.
     */
    public boolean hasFile(String path, boolean loadFromResourceStream);

}
