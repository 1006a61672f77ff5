package com.oracle.determinations.server;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.MissingResourceException;
import com.oracle.determinations.server.exceptions.ResourceLoadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Loads resources based on a root path. This path can be a absolute or relative to
 * an application context path (working directory, typically application server's).
 */
public final class ResourceLoader {

	private static final Logger log = Logger.getLogger(ResourceLoader.class);
	/**
	 * Application context path (typically application server's working directory).
	 */
	private String contextRootPath;
	
	/**
	 * Creates a resource loader with a specific context path.
	 *  
	 * @param contextRootPath Context path
	 */
	ResourceLoader(String contextRootPath) {
		this.contextRootPath = contextRootPath;
	}
	
	/**
	 * Returns the context root path
	 * 
	 * @return Context root path
	 */
	public String getContextRootPath() { 
		// A null root means the container gave no real path for the application. makeAbsolute
		// still accepts null and then resolves relative paths as plain relative files.
		if (this.contextRootPath == null) throw new DeterminationsServerException(
				"This application container does not support loading files relative to the context path.");
		
		return this.contextRootPath; 		
	}
	
	/**
	 * Returns an input stream for the requested resource, trying first the classloader
	 * and then, if the classloader fails, the file system.
	 * 
	 * @param pathRoot String containing the first part of the path
	 * @param resourceRelativePath String containing the remaining part of the path
	 * @return The requested resource, or null if not found.
	 */
	public InputStream loadFile(String pathRoot, String resourceRelativePath) {
		// Joins with "/"; ("config", "application.properties") becomes
		// "config/application.properties".
		return this.loadFile(pathRoot + "/" + resourceRelativePath);
	}

	/**
	 * Returns an input stream for the requested resource, trying first the classloader
	 * and then, if the classloader fails, the file system.
	 * 
	 * @param resourcePath String containing the full path to the resource.
	 * @return The requested resource, or null if not found.
	 */
	public InputStream loadFile(String resourcePath) {
		InputStream is = null;
		try
        {
            is = getClass().getClassLoader().getResourceAsStream(resourcePath);
            // A non-null classloader result is returned as is. The stream belongs to the caller, who must
            // close it.
            if ( is != null ) return is;

        } catch ( Exception ex )
        {
        	try { if ( is!=null ) is.close(); } catch (Exception iex ) {}
        }

        java.io.File f = makeAbsolute(resourcePath);
        if ( !f.exists() )
        {
            // Reaching the file system, a missing file raises MissingResourceException, while a
            // file that exists but cannot be opened raises ResourceLoadException.
            throw new MissingResourceException(resourcePath);
        }

		FileInputStream fs = null;
		try
        {
			fs = new FileInputStream(f);

            return fs;

        } catch ( Exception ex )
        {
        	try { if ( fs!=null ) fs.close(); } catch (Exception iex ) { log.log(Level.INFO, iex); }
            
            throw new ResourceLoadException(resourcePath, ex);
        }
	}

	/**
	 * Tests the presence of a given file using the class loader and file system successively.
	 * 
	 * @param resourcePath Resource path
	 * @return True if resource is found, false otherwise
	 */
	public boolean hasFile(String resourcePath) {
		
		try
        {
            // Exceptions from the classpath lookup are ignored, so the file system is still
            // checked.
            if ( getClass().getClassLoader().getResource(resourcePath) != null )
            {
            	return true;
            }
        } catch ( Exception ex )
        { }

        return makeAbsolute(resourcePath).exists();
	}

	/**
	 * Returns a File descriptor corresponding to the resourcePath parameter. If
	 * the parameter is an absolute path, the File descriptor retains the absolute
	 * path. Otherwise, the method resolves the parameter into an absolute path
	 * using the servlet's root path.
	 * 
	 * @param resourcePath Resource path
	 * @return File instance for resource path
	 */
	public File makeAbsolute(String resourcePath) {
		java.io.File f = new java.io.File(resourcePath);
        // Absolute paths are kept unchanged; relative ones are resolved against the context root,
        // for example "rulebases" under the root becomes root/rulebases.
        if ( !f.isAbsolute() )
        {
            f = new java.io.File( this.contextRootPath, resourcePath );
        }
        return f;
	}
}
