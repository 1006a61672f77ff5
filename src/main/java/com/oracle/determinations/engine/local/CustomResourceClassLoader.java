package com.oracle.determinations.engine.local;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads classes from jars given either as File objects or as in-memory byte arrays. Jars are
 * searched in the order they were added, and classes defined here are cached by name.
 */
public final class CustomResourceClassLoader extends ClassLoader
{
  // List collecting the JAR file specifications.
  private List m_JarFiles;

  // Map collecting the classes already loaded. Keys are the names of the classes,
  // values are the instances of Class.
  private HashMap m_Classes;

  public CustomResourceClassLoader()
  {
    m_Classes = new HashMap();
    m_JarFiles = new ArrayList();
  }

  public CustomResourceClassLoader(ClassLoader parent)
  {
    super(parent);
    m_Classes = new HashMap();
    m_JarFiles = new ArrayList();
  }

  /**
   * Adds an in-memory instance of a Jar file to the classloader.
   */
  public void addMemoryJar(InputStream jarStream) throws IOException
  {
    // Reads the whole stream into memory so the jar can be scanned again on each lookup. The
    // stream is read to its end but is not closed here.
    ByteArrayOutputStream memoryBuffer = new ByteArrayOutputStream();
    byte[] buffer = new byte[0x4000];
    int len;
    while( 0 < (len = jarStream.read(buffer)))
      memoryBuffer.write(buffer,0,len);
    // findClass tells in-memory entries (byte[]) from File entries by their type.
    m_JarFiles.add(memoryBuffer.toByteArray());
  }

  /**
   * Adds an external Jar file to the classloader.
   */
  public void addExternalJar(File file)
  {
    m_JarFiles.add(file);
  }

  protected Class findClass(String name) throws ClassNotFoundException
  {
    // Returning the cached Class means each name is defined only once by this loader; defining the
    // same name twice makes defineClass throw a LinkageError.
    if (m_Classes.containsKey(name))
      return (Class)m_Classes.get(name);

    byte[] resource = null;

    // The first jar that holds a matching entry wins, and later jars are not opened.
    for(int i = 0; i < m_JarFiles.size() && resource == null; i++)
    {
      Object jar = m_JarFiles.get(i);
      InputStream jis = null;
      // Create the input stream from the specification
      if (jar instanceof File)
      {
        try
        {
          jis = new FileInputStream((File)jar);
        }
        catch (IOException ex)
        {
          throw new RuntimeException(ex);
        }
      }
      else
      {
        jis = new ByteArrayInputStream((byte[])jar);
      }
      // If we made it here, the input stream is created
      BufferedInputStream bs = null;
      ZipInputStream zip = null;
      try
      {
        zip = new ZipInputStream(jis);
        ZipEntry entry;
        while( null != (entry = zip.getNextEntry()))
        {
          // A class name maps to a jar entry path, e.g. "a.b.C" becomes "a/b/C.class".
          if (entry.getName().equals(name.replace('.','/') + ".class"))
          {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] buffer = new byte[0x4000];
            int c;
            while (0 < (c = zip.read(buffer)))
              buf.write(buffer,0,c);
            resource = buf.toByteArray();
            break;
          }
        }
      }
      catch(Exception e)
      {

      }
      finally
      {
        try
        {
          if (jis != null)
            jis.close();
          if (bs != null)
            bs.close();
          if (zip != null)
            zip.close();
        }
        catch (IOException e1)
        {

        }
      }
    }

    // If no jar holds the class, the lookup falls back to the system class loader.
    if (resource == null)
      return super.findSystemClass(name);
    else
    {
      // Passing a null name makes defineClass take the name from the class bytes.
      Class c = defineClass(null,resource,0,resource.length);
      m_Classes.put(name,c);
      return c;
    }
  }
}
