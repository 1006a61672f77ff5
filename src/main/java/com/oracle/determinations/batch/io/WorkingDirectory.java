package com.oracle.determinations.batch.io;

import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An on-disk working directory that the job will use.
 * <p>
 * This class manages the creation of the temporary on-disk directory and the files it contains.
 * Where supported, the directory and its files are created with owner-only permissions.
 * The directory is marked for deletion on exit, and can be deleted explicitly with {@link #delete()}.
 */
public class WorkingDirectory {
   private static final Logger LOGGER = LogManager.getLogger(WorkingDirectory.class);
   
   private static final String PREFIX = "obp-work";

   private Path workingDirectory;

   public void createDirectory() throws OutputException {
      try {
         // File systems without POSIX permissions throw UnsupportedOperationException. The
         // directory is then created with default permissions instead of owner-only ones.
         try {
            FileAttribute<Set<PosixFilePermission>> attr = 
                  PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
            workingDirectory = IOUtil.createTempDirectory(PREFIX, attr);
         } catch (UnsupportedOperationException ex) {
            workingDirectory = IOUtil.createTempDirectory(PREFIX);
         }
         // deleteOnExit only removes the directory if it is empty when the JVM exits. Files inside
         // are not marked, so delete() is needed for full cleanup.
         workingDirectory.toFile().deleteOnExit();
      } catch (IOException ex) {
         throw new OutputException("Could not create working directory: " + ex.getMessage(), ex);
      }
   }

   /**
    * Call createDirectory first so the file is created inside the working directory.
    */
   public File createFile(String prefix, String suffix) throws IOException {
      try {
         FileAttribute<Set<PosixFilePermission>> attr = 
               PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
         return Files.createTempFile(workingDirectory, prefix, suffix, attr).toFile();
      } catch (UnsupportedOperationException ex) {
         return Files.createTempFile(workingDirectory, prefix, suffix).toFile();
      }        
   }
   
   public String getAbsolutePath() {
      return workingDirectory.toAbsolutePath().toString();
   }
   
   /**
    * Path.resolve returns an absolute subPath unchanged instead of joining it to the directory.
    */
   public String getAbsoluteSubPath(String subPath) {
      return workingDirectory.resolve(subPath).toString();
   }
   
   public void delete() {
      // This is a no-op if createDirectory never ran or failed.
      if (workingDirectory != null) {
         if (LOGGER.isDebugEnabled())
            LOGGER.debug("Deleting working directory: "+workingDirectory.toAbsolutePath());
         IOUtil.deleteFilePath(workingDirectory.toAbsolutePath().toString());
      }
   }

}
