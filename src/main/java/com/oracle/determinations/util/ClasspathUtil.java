package com.oracle.determinations.util;

import java.io.File;
import java.io.IOException;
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
     * The loader that added files are put on. The system class loader can't take new URLs on Java 9
     * and later, so the added files go to this child of it, and instantiate loads through it.
     */
    private static final AddableClassLoader LOADER = new AddableClassLoader(ClassLoader.getSystemClassLoader());

    private static final class AddableClassLoader extends URLClassLoader {
        AddableClassLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }
    }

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
     * Adds the url to the classpath of the class loader that {@link #instantiate(String)} uses.
     * 
     * @param url the URL to add to the classpath
     */
    public static void addUrl(URL url) {
        // If there is no way we have debug enabled, then don't
        // even attempt to print to the log - waste of resources
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding URL to classpath: " + url);
        }

        LOADER.addURL(url);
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
            return Class.forName(className, true, LOADER).getDeclaredConstructor().newInstance();

        } catch (InstantiationException ie) {
            throw new RuntimeException("Cannot instantiate from class '" + className + "'", ie);

        } catch (IllegalAccessException iae) {
            throw new RuntimeException("Cannot access class '" + className + "'", iae);

        } catch (ClassNotFoundException nfe) {
            throw new RuntimeException("Cannot find class '" + className + "'", nfe);

        } catch (ReflectiveOperationException roe) {
            throw new RuntimeException("Cannot instantiate from class '" + className + "'", roe);
        }
    }


}
