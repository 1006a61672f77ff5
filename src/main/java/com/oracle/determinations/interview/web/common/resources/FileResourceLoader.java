/*
 * Loads resources from the local file system for ApplicationResourceLoader, which holds the
 * caching flag and the resource, template and config paths. getFile opens a stream on a file that
 * exists, getLastModified reports its timestamp, and both throw MissingResourceError when nothing
 * exists at the path.
 */
package com.oracle.determinations.interview.web.common.resources;

import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.exceptions.error.ResourceLoadError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileResourceLoader extends ApplicationResourceLoader
{
  public FileResourceLoader( boolean isCacheResources, String resourcesPath, String templatesPath, String configPath )
  {
    super( isCacheResources, resourcesPath, templatesPath, configPath );
  }
  
  @Override
  protected InputStream getFile( String path )
  {
    File f = new File( path ); 
    
    try
    {
      // The caller owns the returned stream and must close it.
      if ( f.exists() )
        return new FileInputStream( f );
    }
    catch( Exception ex )
    {
      // The file exists but could not be opened, for example because it is a directory or cannot
      // be read, so the cause is wrapped in ResourceLoadError rather than reported as missing.
      throw new ResourceLoadError( path, ex );
    }
    
    // Reached only when the path does not exist, since a successful open returns early and a
    // failed open throws above.
    throw new MissingResourceError( path );
  }
  
  @Override
  protected long getLastModified( String path )
  {
    File f = new File( path ); 
    if ( !f.exists() )
      throw new MissingResourceError( path );
    
    // Milliseconds since the epoch, as File.lastModified returns them; the exists check above
    // keeps a missing file from being reported as a zero timestamp.
    return f.lastModified();
  }
}
