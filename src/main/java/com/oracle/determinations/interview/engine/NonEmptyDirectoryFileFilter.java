package com.oracle.determinations.interview.engine;

import java.io.File;
import java.io.FileFilter;

/**
 * A file name filter that can be used to select only those directories that are not empty. Note that the filter
 * only indicates whether the folder is non empty, not if it contains any actual deployed rulebases.
 */
public class NonEmptyDirectoryFileFilter implements FileFilter
{
	/**
	 * Non-empty means at least one entry of any kind, including subdirectories and hidden files.
	 */
	@Override
	public boolean accept(File file)
	{
		// Plain files and paths that do not exist are both rejected.
		if(!file.isDirectory())
		{
			return false;
		}
		// list() returns null if the directory cannot be read.
		String[] entries = file.list();
		return entries != null && (entries.length > 0);
	}
}
