/*
 * Velocity resource loader that reads templates from the classpath under a root folder taken from
 * the "path" setting in init. It strips one leading and one trailing slash from that root. It
 * reports templates as never modified, so once loaded they have no reason to be reloaded.
 */
package com.oracle.determinations.web.platform.templatingengine;

import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;

import java.io.InputStream;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class VelocityTemplateClasspathLoader extends ResourceLoader
{
   /**
    * Root folder without leading or trailing slash; assigned in init.
    */
   private String templatesPath;
   
   public VelocityTemplateClasspathLoader()
   {
      
   }
   
   @Override
   public long getLastModified(Resource r)
   {
      // Always return 0: classpath templates are treated as never modified.
      return 0L;
   }

   @Override
   public InputStream getResourceStream(String templateName) throws ResourceNotFoundException
   {
      // Joins root and name with one slash. For example, configured "/templates/" becomes
      // "templates", giving "templates/question_screen.vm"; ClassLoader resource names must not
      // start with a slash.
      InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream(templatesPath+ "/" +templateName);
      
      // A null stream means the resource was not found; it is turned into the exception Velocity
      // expects for a missing template.
      if (templateStream == null)
      {
         throw new ResourceNotFoundException("Could not find template '" + templateName + "' under configured templates folder path '" + templatesPath);
      }
      return templateStream;
   }
   
   @Override
   public void init(ExtendedProperties configuration)
   {
      // Get the root path of the templates
      String path = configuration.getString("path");
      // A missing or empty path is a configuration error and stops initialisation.
      if (path == null || path.equals(""))
      {
         throw new WebDeterminationsException("Expected to find the 'classpath.resource.loader.path' property in the provided configuration file.");
      }
      
      /* Remove the leading and trailing slashes
       * so that We can do consistent path resolution
       */
      path = (  (path.indexOf("/") == 0)?                                 // Leading slash
                  path.substring(1):                                      // strip it
                  path                                                    // leave unchanged
            );
      
      // Only one trailing slash is removed, so "a//" becomes "a/".
      path = (
                  (path.endsWith("/"))?                                   // Trailing slash
                        path.substring(0,path.length()-1):                // strip it
                        path                                              // leave unchanged
                 );
      
      this.templatesPath = path;
   }
   
   @Override
   public boolean isSourceModified(Resource resource)
   {
      // Together with getLastModified returning 0, this keeps Velocity from detecting changes and
      // reloading a template.
      return false;
   }
   
}
