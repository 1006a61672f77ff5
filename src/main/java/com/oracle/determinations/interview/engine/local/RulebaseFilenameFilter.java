package com.oracle.determinations.interview.engine.local;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Only accept filenames that end with .zip.
 * 
 */
public class RulebaseFilenameFilter implements FilenameFilter
{
    /**
     * Accepts filenames that end with '.zip'.
     * 
     * @see FilenameFilter#accept(File, String)
     */
    public boolean accept( File dir,
                           String name )
    {
        // Case-sensitive and checks only the name; the directory is ignored.
        return (name.endsWith(".zip"));
    }
}
