/*
 * Opens a file as a UTF-8 reader, skipping a leading UTF-8 byte-order mark when one is present.
 */
package com.oracle.determinations.batch.csvset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class BetterFileReader {
    public static Reader open(File f) throws IOException {
      boolean bomRead=false;
      FileInputStream inputStream = new FileInputStream(f);

      if (0xEF == inputStream.read() 
                 && 0xBB == inputStream.read()
                 && 0xBF == inputStream.read()) {
        bomRead=true;
      }
      
      // Without a full mark, the check has consumed up to three bytes, so the file is reopened to
      // read from its start.
      if (!bomRead) {
        inputStream.close();
        inputStream = new FileInputStream(f);
      }
      
      return new InputStreamReader(inputStream, "UTF-8");
  }
    
}
