package com.oracle.determinations.util;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.local.CustomResourceClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** 
 * A class loader that allows platform libraries to be loaded and dynamic class instances
 * to be created from those libraries
 */
public final class PlatformClassLoader
{
    //------------------------------
    // CONSTANTS
    //------------------------------
    
    /** The name of the platform this class is for */
    public final static String PLATFORM_NAME = "java";
    
    /** The file extension of library JAR files */
    public final static String LIB_EXTENSION = ".jar";
    

    //------------------------------
    // MEMBERS
    //------------------------------
    
    private final CustomResourceClassLoader m_ClassLoader;
    
    
    //------------------------------
    // CONSTRUCTORS
    //------------------------------
    
    /** Constructs a new platform class loader */
    public PlatformClassLoader()
    {
        super();
        
        // parent is the class loader of this class
        m_ClassLoader = new CustomResourceClassLoader(getClass().getClassLoader());
    }


    //------------------------------
    // STATIC METHODS
    //------------------------------

    private static ThreadLocal m_ActiveCount = new ThreadLocal();
    
    /** Returns the current number of active users of the class loader on this thread */
    private static int getActiveCount() {
        // The count is static and per thread. Activating any instance on this thread therefore
        // enables newInstance on every instance used here.
        Integer activeCount = (Integer) m_ActiveCount.get();
        return (activeCount==null)?0:activeCount.intValue();
    }
    
    /** Sets the number of active users of the class loader on this thread */
    private static void setActiveCount(int activeCount) {
        m_ActiveCount.set(new Integer(activeCount));
    }

    
    //------------------------------
    // PUBLIC METHODS
    //------------------------------

    /** 
     * Adds a library to the platform from the given files container using the 
     * given logical library filename.
     */
    public void addLibrary ( FilesContainer container, String name ) throws IOException
    {
        // The container hands out the file's bytes; nothing is cached for this one-off read.
        byte[] data = container.getFile(name, false);
        if ( data == null )
            throw new IOException("Library '" + name + "' not found");
        InputStream stream = new java.io.ByteArrayInputStream(data);
        m_ClassLoader.addMemoryJar(stream);
    }
    
    /** Adds the given file as a library to the platform */
    public void addLibrary ( File file )
    {
        m_ClassLoader.addExternalJar(file);
    }
    
    /** Adds the given file as a library to the platform */
    public void addLibrary ( String filename )
    {
        addLibrary(new File(filename));
    }
    
    /** 
     * Creates a new instance of the given class using the class loader. The classname
     * can contain package prefix as is required to reference a class.
     *
     * @param className The name of the class to create a new instance of
     * @return A new instance of the given class
     */
    public Object newInstance( String className ) throws Exception
    {
        // Requires at least one activate() on the calling thread not yet matched by deactivate().
        if ( getActiveCount()<=0 )
            throw new IllegalArgumentException("class loader must be active to create an object instance");
        
        // note we are loading the class 'with resolve' (initialised)
        Class clazz = Class.forName(className,true,m_ClassLoader);
        // The class needs an accessible no-argument constructor. Constructor and initialiser
        // failures propagate to the caller.
        return clazz.newInstance();
    }
    
    /** 
     * Activates the class loader so that it continues to be the active user of the runtime 
     * on the current thread.
     */
    public void activate ()
    {
        // Calls nest. Each activate() must be paired with one deactivate() on the same thread.
        setActiveCount(getActiveCount()+1);
    }
    
    /** 
     * Deactivates the class loader after it has been previously activated via
     * a call to activate().
     */
    public void deactivate ()
    {
        // With no activation on this thread this throws, so the count never goes negative.
        if (getActiveCount()==0)
            throw new IllegalArgumentException("cannot deactivate class loader as it is not active");

        setActiveCount(getActiveCount()-1);
    }
    
    /** If not-null, activates the given class loader */
    public static void activate ( PlatformClassLoader classLoader )
    {
        // A null loader makes activate and deactivate no-ops, so callers can pair them without
        // null checks.
        if ( classLoader!=null )
            classLoader.activate();
    }
    
    /** If not-null, deactivates the given class loader */
    public static void deactivate ( PlatformClassLoader classLoader )
    {
        if ( classLoader!=null )
            classLoader.deactivate();
    }
}
