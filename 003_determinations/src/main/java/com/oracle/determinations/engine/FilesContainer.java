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
}
