package com.oracle.determinations.engine;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A in-memory implementation of the Files container.
 * This is typically used by clients who want to supply
 * file content via a programmatic process in this
 * process space.
 */
public final class VirtualFilesContainer implements FilesContainer
{
  // Map of file names to their contents
  private final Map                       files   = new HashMap();          

  // Read buffer size default.
  public static final int READ_BUFFER_SIZE = 2048;

  /**
   * Names come in HashMap iteration order, not in the order they were added.
   */
  public String[] getFiles()
  {
    String[]   fileNames;
    int        i;
    
    fileNames = new String[files.size()];
    i = 0;
    for (Iterator objIter = files.keySet().iterator(); objIter.hasNext(); )
      fileNames[i++] = (String)objIter.next();
    
    return fileNames;
  }

  public boolean hasFile(String name)
  {
    return files.containsKey(name);
  }
  
  public byte[] getFile(String name, boolean populateCache)
  {
    return (byte[]) files.get(name);
  }

  public InputStream getFileStream(String name)
  {
    byte[]       contents;
    
    // A name that was never added gives null here, so callers check hasFile first. Each call wraps
    // the stored array in a new stream without copying it.
    contents = (byte[]) files.get(name);
    return new ByteArrayInputStream(contents);
  }
  
  /**
   * This method will add a file to this file
   * container with the specified input stream
   * content. The stream will be converted to
   * a byte[] representing the file contents
   * and closed. An existing file of the same
   * name is replaced.
   * @param fileName the file name.
   * @param content the content in a stream.
   */
  public void addFile(String fileName, InputStream content)
  {
    byte contents[] = toBuffer(content);
    files.put(fileName, contents);
  }
  
  /**
   * This method will add a file to this file
   * container with the specified content.
   * An existing file of the same name is replaced.
   * @param fileName the file name.
   * @param content the file contents.
   */
  public void addFile(String fileName, byte[] content)
  {
    // The caller's array is stored as it is. Later changes to it show in streams from getFile.
    files.put(fileName, content);
  }

  /**
   * Converts an input stream to a byte array.
   * The stream is closed afterwards.
   * @param stream the stream.
   * @return the raw content represented by the
   *         supplied stream.
   */
  public static byte[] toBuffer(InputStream stream)
  {
    try
    {
      ByteArrayOutputStream  output;
      byte []                buffer;
      int                    n;
      
      output = new ByteArrayOutputStream();
      buffer = new byte[READ_BUFFER_SIZE];
      // A read may return fewer bytes than the buffer holds. Only n bytes are written, and -1 ends
      // the loop.
      while ((n = stream.read(buffer, 0, buffer.length)) != -1)
        output.write(buffer, 0, n);

      output.flush();

      return output.toByteArray();
    }
    catch (Exception ex)
    {
      // Wraps checked I/O errors so that addFile needs no throws clause.
      throw new RuntimeException(ex);
    }
    finally
    {
      try
      {
        // The stream is always closed, even after a read failure. A close failure is ignored so
        // that it cannot replace the result or the original exception.
        stream.close();
      }
      catch(Exception ex)
      {
      }
    }
  }
}
