/*
 * Static helpers for table CSV files. They create an output directory, open a UTF-8 writer per
 * table whose first line is a header built from the table's output mappings, move every file from
 * one directory into another, and map each .csv file in a directory to its name without the
 * extension. The writer comes back open and already past the header, so the caller writes the rows
 * and must close it. Failures to create a directory, open a writer or rename a file surface as
 * OutputException.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.dataset.DataMappingAttribute;
import com.oracle.determinations.batch.dataset.DataMappingIdentity;
import com.oracle.determinations.batch.dataset.DataMappingRelationship;
import com.oracle.determinations.batch.dataset.DataTable;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.util.IOUtil;
import com.oracle.determinations.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

public class CSVOutputHelper {
    
    // move the master temp output to regular output dir
    public static void moveCSVOutputOnly(String sourceDirAbsolutePath, String
            destDirAbsolutePath) {
        
        File masterTempOutDirFile = new File(sourceDirAbsolutePath);
        
        File allGeneratedOutputOnlyFiles[] =
                masterTempOutDirFile.listFiles();
        
        File destDir = new File(destDirAbsolutePath);

        // prepare output directory, create if it doesn't exist
        if (!destDir.exists()) {
          
            // mkdir creates only the last path element, so the parent of the destination must
            // already exist or this fails and throws.
            boolean created = destDir.mkdir();

            if (!created) {
                throw new OutputException("could not create output directory " +
                    destDir.getAbsolutePath());
            }
        }
        
        // Each entry in the source directory is moved, whatever its extension, keeping its file
        // name under the destination.
        for(int idx = 0; idx < allGeneratedOutputOnlyFiles.length; idx++) {
            
            File tableOutput = allGeneratedOutputOnlyFiles[idx];
            File newFile = new File(destDir + File.separator + tableOutput.
                    getName());

            // Whether renameTo can replace an existing target depends on the platform, so a
            // same-named file from an earlier run is removed first.
            if (newFile.exists()) {
                newFile.delete();
            }

            moveFile(tableOutput.getAbsolutePath(), newFile.getAbsolutePath());
        }
    }
    
    public static void moveFile(String sourceFile, String destinationFile){
         
        File source = new File(sourceFile);
        File destination = new File(destinationFile);
        // renameTo reports failure by returning false rather than throwing, for example when
        // source and target lie on different file systems, so the result must be checked here.
        if (!source.renameTo(destination)) {
            throw new OutputException("could not move file " + sourceFile +
                " to " + destinationFile);
        }
    }    

    public static Writer generateCSVOutputFilePath(String pathDir,
            char delimiter, DataTable table) throws OutputException {
        Writer w = null;
        
        File outputDir = new File(pathDir);
        
        try {
            
            // prepare output directory, create if it doesn't exist
            if (!outputDir.exists()) {
                boolean success = outputDir.mkdir();

                if (!success) {
                    // This throw sits inside the try, so the catch below wraps it again as "Error
                    // creating output csv writer" with this one as its cause.
                    throw new OutputException("Error creating folder for CSV output.");
                }   
            }
            
            // create and return a file handle to be used by the worker process
            // to write its own output.  The file name will follow the pattern
            // <tablename>.csv.
            String  outFile = outputDir.getAbsolutePath() + File.separator + 
                    table.getSourceName() + ".csv";

            // Opened for writing from the start, so a file already present is replaced and this
            // header begins it.
            w = new OutputStreamWriter(
                    new FileOutputStream(outFile, false), "UTF-8");

            // Tables whose entity is inferred get one parenthesised header field per output
            // mapping. Other tables get a leading "#" column followed by the attribute source
            // fields only.
            if (table.isEntityInferred()) {

                List<Object> mappings = table.getOutputDataMapping();

                for (int i = 0; i < mappings.size(); i++) {
                    
                    Object o = mappings.get(i);
                    
                    if (o instanceof DataMappingAttribute) {
                        DataMappingAttribute attr = (DataMappingAttribute)o;
                        w.write(StringUtil.toCSVField("(" +
                                attr.getSourceField() + ")", delimiter));
                    }
                    else if (o instanceof DataMappingRelationship) {
                        DataMappingRelationship relationship =
                                (DataMappingRelationship)o;
                        w.write(StringUtil.toCSVField("(" + relationship.
                                getSourceColumn().getName() + ")", delimiter));
                    } else if (o instanceof DataMappingIdentity) {
                        // The identity column is written as the literal "(#)" without going
                        // through toCSVField.
                        w.write("(#)");
                    }
                    
                    // The delimiter goes between fields, not after the last one. A mapping of none
                    // of the three types writes no text but still gets its delimiter, which leaves
                    // an empty header field.
                    if (i < mappings.size() - 1) {
                        w.write(delimiter);
                    }
                }
            } else {
                
                // For two attributes this writes "#", then delimiter and field twice, giving three
                // header columns.
                w.write("#");

                for (DataMappingAttribute attr :
                        table.getOutputDataMappingAttributes()) {
                    w.write(delimiter);
                    w.write(StringUtil.toCSVField(attr.getSourceField(),
                            delimiter));
                }
            }
            
            // The line ends with a bare "\n" on every platform.
            w.write("\n");

            return w;
        } catch (Exception ex) {
            // On any failure the half-written writer is closed before rethrowing, so the file
            // handle is not left open.
            IOUtil.closeSafe(w);
            throw new OutputException("Error creating output csv writer", ex);
        }
    }

    /**
     * Looks for CSV output files in the specified path and maps each table
     * name to the absolute path of its file.
     */
    public static HashMap<String, String> findSlaveOutputFiles(String pathDir) {
        
        File outputDir = new File(pathDir);
        HashMap<String, String> tableToFileMatch = new HashMap<>();

        // A missing path, or one that is not a directory, yields an empty map rather than an
        // error.
        if (outputDir.exists() && outputDir.isDirectory()) {
            
            File[] listFiles = outputDir.listFiles();
            
            for (File foundFile : listFiles) {
                // only grab files ending with .csv
                if (foundFile.getName().endsWith(".csv")) {
                    String fileName = foundFile.getName();
                    // Removes the four characters of ".csv", so "Person.csv" maps under the key
                    // "Person".
                    String tableName = fileName.substring(0, fileName.length()
                            - 4);
                    tableToFileMatch.put(tableName, foundFile.getAbsolutePath());
                }
            }
        }
        
        return tableToFileMatch;
    }
}
