/*
 * Serves application files from the class path to the base loader, which calls getFile to read a
 * file and getLastModified to date it. Both go through find, so they resolve a path the same way.
 * find tries the current thread's context class loader first, then the loader of this class. A
 * path that is absent, or that names a directory in an unpacked file tree, raises
 * MissingResourceError before any stream is opened.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads the application's files from the class path; the roots are resource names such as
 * "owd/resources". Files are cached once read.
 */
public class ClasspathResourceLoader extends ApplicationResourceLoader
{
    public ClasspathResourceLoader(String resourcesPath, String templatesPath, String configPath)
    {
        // Passes true as the caching flag.
        this(true, resourcesPath, templatesPath, configPath);
    }

    public ClasspathResourceLoader(boolean isCacheResources, String resourcesPath, String templatesPath, String configPath)
    {
        super(isCacheResources, resourcesPath, templatesPath, configPath);
    }

    private URL find(String path)
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL url = cl != null ? cl.getResource(path) : null;
        // Falls back to this class's own loader when the thread has no context loader or that
        // loader finds nothing.
        if (url == null)
            url = ClasspathResourceLoader.class.getClassLoader().getResource(path);
        // a directory is no resource
        if (url == null || ("file".equals(url.getProtocol()) && new File(url.getPath()).isDirectory()))
            throw new MissingResourceError(path);
        return url;
    }

    @Override
    protected InputStream getFile(String path)
    {
        URL url = find(path);
        try
        {
            return url.openStream();
        }
        catch (IOException ex)
        {
            throw new ResourceLoadError(path, ex);
        }
    }

    @Override
    protected long getLastModified(String path)
    {
        URL url = find(path);
        try
        {
            URLConnection conn = url.openConnection();
            // URLConnection gives 0 when the date is not known, so such a file reports 0 rather
            // than failing.
            long modified = conn.getLastModified();
            // The connection's input stream is opened and closed here only so that the date lookup
            // leaves nothing open.
            conn.getInputStream().close();
            return modified;
        }
        catch (IOException ex)
        {
            // The IOException is wrapped in an unchecked error, because neither overriding method
            // declares a checked exception.
            throw new ResourceLoadError(path, ex);
        }
    }
}
