/*
 * Serves named files from one folder on disk. getFileStream opens a stream only when the named
 * file exists, and getFile reads that stream fully into a byte array and closes it. getFiles,
 * hasFile and filePath resolve names against the same folder.
 */
package com.oracle.determinations.engine;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FilesContainerWithFile implements FilesContainer {
	private final File parentFolder;
	
	public FilesContainerWithFile(File folder){
		parentFolder = folder;
	}
	
	@Override
	public byte[] getFile(String name, boolean populateCache) {
		// A missing file comes back as null from getFileStream, and that null is passed straight
		// on to the caller.
		InputStream in = getFileStream(name);
		if (in == null)
			return null;
		try {
			return VirtualFilesContainer.toBuffer(in);
		} finally {
			// A failure to close is ignored, so it cannot replace the buffer already returned or
			// an error thrown while reading.
			try { in.close(); } catch (IOException ignored) {}
		}
	}

	@Override
	public InputStream getFileStream(String name) {		
		try{
			File file = new File(parentFolder, name);
			if(!file.exists())
				return null;
			return new FileInputStream(new File(parentFolder, name));
		}catch(IOException ex){
			// An I/O failure while opening a file that exists is wrapped unchecked, since this
			// method declares no checked exceptions.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public String[] getFiles() {
		// File.list returns null when the folder does not exist or is not a directory.
		return parentFolder.list();
	}

	@Override
	public boolean hasFile(String name) {
		return new File(parentFolder, name).exists();
	}
	
	public String filePath(String name){
		return new File(parentFolder, name).getAbsolutePath();
	}

}
