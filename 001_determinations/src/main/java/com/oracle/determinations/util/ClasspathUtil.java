package com.oracle.determinations.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for managing the classpath/ClassLoader
 */
public class ClasspathUtil {

    private static final Logger LOGGER = LogManager.getLogger(ClasspathUtil.class);

    /**
     * addURL is protected on URLClassLoader, so it can only be reached through reflection.
     */
    private static final String ADD_URL_NAME = "addURL";

    private static final Class<?>[] ADD_URL_PARAMS = new Class<?>[] { URL.class };

    //
    // Public methods
    //

    /**
     * Adds the given file to the classpath as a file.
     * 
     * @param fileName the filename to add to the classpath
     * @throws IOException if the classpath cannot be modified
     */
    public static void addFile(String fileName) throws IOException {
        File f = new File(fileName);

        addFile(f);
    }

    /**
     * Adds the given file to the system classpath, as a file
     * 
     * @param file the File to add to the classpath
     * @throws IOException if the classpath cannot be modified
     */
    public static void addFile(File file) throws IOException {
        // toURI().toURL() does not check that the file exists, so a missing file is rejected here
        // with an IOException.
        if (!file.exists()) {
            String message = "Could not find file to add to classpath: " + file.getAbsolutePath();
            LOGGER.error(message);
            throw new IOException(message);
        }

        addUrl(file.toURI().toURL());
    }

    /**
     * Adds the url to the classpath of the System Classloader, by reflectively
     * invoking {@code URLClassLoader#addURL}.
     * 
     * @param url the URL to add to the classpath
     */
    public static void addUrl(URL url) {
        // If there is no way we have debug enabled, then don't
        // even attempt to print to the log - waste of resources
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding URL to classpath: " + url);
        }

        URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Class<?> sysClass = URLClassLoader.class;

        try {
            // getDeclaredMethod is looked up on URLClassLoader itself, because the protected
            // method is declared there and not on the loader's runtime class.
            Method method = sysClass.getDeclaredMethod(ADD_URL_NAME, ADD_URL_PARAMS);
            // This is required to call a protected method from outside its package.
            method.setAccessible(true);
            method.invoke(sysLoader, url);
        } catch (Exception ex) {
            String message = "Exception when adding URL to system classpath";
            LOGGER.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }
    
    /**
     * Instantiates the given class name and provides a convenient wrapper on the
     * try/catch required by {@link Class#newInstance()}.
     *
     * @param className the class name to instantiate.
     *
     * @return the {@link Object} created.
     */
    public static final Object instantiate(String className) {
        try {
            // This needs an accessible no-argument constructor. Each failure named below is
            // wrapped in a RuntimeException that carries the class name.
            return Class.forName(className).newInstance();

        } catch (InstantiationException ie) {
            throw new RuntimeException("Cannot instantiate from class '" + className + "'", ie);

        } catch (IllegalAccessException iae) {
            throw new RuntimeException("Cannot access class '" + className + "'", iae);

        } catch (ClassNotFoundException nfe) {
            throw new RuntimeException("Cannot find class '" + className + "'", nfe);
        }
    }


}
