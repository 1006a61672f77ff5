package com.oracle.determinations.engine;

import java.io.InputStream;

/**
 * Read access to a set of files looked up by entry name.
 */
public interface FilesContainer
{	
	public byte[] getFile(String encodedEntryName, boolean populateCache);
	
	public boolean hasFile(String encodedEntryName);
	
	public InputStream getFileStream(String encodedEntryName);
	
	public String[] getFiles();

	/**
	 * Chooses files of a container by name.
	 */
	public interface FileFilter
	{
		boolean accept(String name);
	}

	/**
	 * The names of the files that the filter accepts; all names when the filter is null.
	 */
	default String[] getFiles(FileFilter filter)
	{
		String[] all = getFiles();
		if (filter == null) {return all.clone();}
		java.util.List<String> result = new java.util.ArrayList<String>();
		for (String name : all) {if (filter.accept(name)) {result.add(name);}}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Whether any file is accepted by the filter; with a null filter, whether there is any file.
	 */
	default boolean hasFiles(FileFilter filter)
	{
		return getFiles(filter).length > 0;
	}
}
