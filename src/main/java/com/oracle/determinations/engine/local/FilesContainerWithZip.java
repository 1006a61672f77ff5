/*
 * Reads an entire ZIP stream into memory at construction, keeping entry names and their bytes in
 * two arrays that share indexes. Lookups then scan the name array from the start. The source
 * stream is read to its end but is not closed here.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.FilesContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Wraps a Zip stream to be accessed as a FilesContainer. This class runs through the
 * zipstream, reading it into memory, after which it can be accessed using the FilesContainer
 * interface.
 */
public final class FilesContainerWithZip implements FilesContainer {
	/**
	 * Index i of files names the bytes at index i of contents.
	 */
	private final String[] files;
	private final byte[][] contents;

	public FilesContainerWithZip(InputStream stream) throws IOException {
		ZipInputStream zipstream = new ZipInputStream(stream);

		ArrayList fileNames = new ArrayList();
		ArrayList fileContents = new ArrayList();

		ZipEntry entry;
		while (null != (entry = zipstream.getNextEntry())) {
			fileNames.add(entry.getName());
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int partRead;
			// read stops returning data at the end of the current entry, after which getNextEntry
			// moves on to the next one.
			while ((partRead = zipstream.read(buffer)) > 0)
				result.write(buffer, 0, partRead);
			fileContents.add(result.toByteArray());
		}

		files = (String[]) fileNames.toArray(new String[fileNames.size()]);
		contents = (byte[][]) fileContents.toArray(new byte[fileContents.size()][]);
	}

	@Override
	public InputStream getFile(String name) {
		for (int idx = 0; idx < files.length; idx++) {
			// When names repeat, the first entry with that name wins; a null name throws a
			// NullPointerException.
			if (name.equals(files[idx]))
				return new ByteArrayInputStream(contents[idx]);
		}
		return null;
	}

	@Override
	public String[] getFiles() {
		// Returns the internal array itself rather than a copy.
		return files;
	}

	@Override
	public boolean hasFile(String name) {
		for (int idx = 0; idx < files.length; idx++) {
			if (name.equals(files[idx]))
				return true;
		}
		return false;
	}

}
