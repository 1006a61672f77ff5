/*
 * Writes non-blank lines into a series of files in one directory, starting a new file once the
 * current one holds linesPerFile lines. Each file is created under the working suffix and renamed
 * to the final suffix when closed. The first writeLine opens a file, and a write after close opens
 * a fresh one. All methods that touch the shared workingFile, workingWriter and workingCount are
 * synchronized on the instance.
 */
package com.oracle.determinations.hub.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RollingFileWriter
{





  private static final Logger LOGGER = LogManager.getLogger( RollingFileWriter.class );





  private final File outputDirectory;

  private final int linesPerFile;

  private final String filePrefix;

  private final String fileWorkingSuffix;

  private final String fileFinalSuffix;





  /**
   * A null workingWriter means no file is open. workingCount is the number of lines written to the
   * current file.
   */
  private File                                     workingFile;
  private Writer                                   workingWriter;
  private int                                      workingCount;





  /**
   * Only checks for nulls and a positive line limit; the directory is not checked for existence,
   * and no file is opened until the first write.
   */
  public RollingFileWriter( final String   outputDirectory,
                             final int      linesPerFile,
                             final String   filePrefix,
                             final String   fileWorkingSuffix,
                             final String   fileFinalSuffix)
  {
    if (outputDirectory == null) {
      throw new IllegalArgumentException("outputDirectory cannot be null");
    }

    if (linesPerFile < 1) {
      throw new IllegalArgumentException("linesPerFile must be greater than 0");
    }

    if (filePrefix == null) {
      throw new IllegalArgumentException("filePrefix cannot be null");
    }

    if (fileWorkingSuffix == null) {
      throw new IllegalArgumentException("fileWorkingSuffix cannot be null");
    }

    if (fileFinalSuffix == null) {
      throw new IllegalArgumentException("fileFinalSuffix cannot be null");
    }

    this.outputDirectory   = new File( outputDirectory );
    this.linesPerFile      = linesPerFile;
    this.filePrefix        = filePrefix;
    this.fileWorkingSuffix = fileWorkingSuffix;
    this.fileFinalSuffix   = fileFinalSuffix;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( "Creating RollingFileWriter" +
                    " outputDirectory=" + outputDirectory +
                    " linesPerFile=" + linesPerFile +
                    " filePrefix=" + filePrefix +
                    " fileWorkingSuffix" + fileWorkingSuffix +
                    " fileFinalSuffix=" + fileFinalSuffix );
    }
  }





  private boolean isOpen()
  {
    return workingWriter != null;
  }





  private synchronized void open() throws IOException
  {
    // createTempFile builds a unique name from prefix, random digits and the working suffix, and
    // throws IllegalArgumentException if the prefix is shorter than three characters.
    workingFile    = File.createTempFile( filePrefix, fileWorkingSuffix, outputDirectory );
    workingCount   = 0;
    workingWriter  = new OutputStreamWriter( new FileOutputStream( workingFile, true ), "UTF-8" );

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug( "New file opened: " + workingFile );
    }
  }





  private synchronized void rollOver() throws IOException
  {
    // Closing first renames the full file to its final suffix before the next working file is
    // created.
    close();
    open();
  }





  /**
   * Adds a line to the current file, rolling over if necessary.
   *
   * @param  line  a line to add
   *
   * @exception IOException if a file cannot be opened or written
   **/
  public synchronized void writeLine(final String line) throws IOException
  {
    // Null, empty and whitespace-only lines are skipped and not counted.
    if ((line != null) && (line.trim().length() > 0))
    {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug( "Writing line to file: " +  line );
      }

      if (!isOpen()) {
        open();
      }
      else if (workingCount >= linesPerFile) {
        LOGGER.debug( "Rolling due to isFull()" );
        rollOver();
      }

      // Adds a newline only when one is missing, so each line ends in exactly one newline.
      final String outputStr = ((line.charAt(line.length() - 1) == '\n') ?
                                 line : (line + '\n'));

      workingWriter.write( outputStr );
      workingCount++;
    }
  }





  /**
   * Closes the current file, finalizing the work completed so far.
   *
   * @exception IOException if the file cannot be closed or moved
   **/
  public synchronized void close() throws IOException
  {
    if (workingWriter != null)
    {
      // The inner finally closes the writer even if flush fails. The outer finally clears the
      // writer even if close or rename fails, so the next writeLine opens a new file.
      try
      {
        try
        {
          workingWriter.flush();
        }
        finally
        {
          workingWriter.close();
        }

        final String workingFilename  = workingFile.getAbsolutePath();
        // Replaces the last occurrence of the working suffix. For example, "/out/hub123.tmp" with
        // suffixes ".tmp" and ".log" becomes "/out/hub123.log".
        final String finishedFilename = workingFilename.substring( 0, workingFilename.lastIndexOf( fileWorkingSuffix ) ) + fileFinalSuffix;

        workingFile.renameTo( new File( finishedFilename ) );

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug( "Current file closed and renamed: " + finishedFilename );
        }
      }
      finally
      {
        /*
         * Clean up.
         */

        workingWriter  = null;
        workingCount   = 0;
      }
    }
  }

}
