/*
 * Copies every name listed by a FilesContainer into one ZIP stream as one entry per name. Each
 * file's bytes stream through a single 16 KB buffer. The lower-case method only delegates to the
 * capitalized one.
 */
package com.oracle.determinations.engine;


import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FilesContainerZipWriter {
	/**
	 * Write a {@link FilesContainer} to an output stream in ZIP file format
	 * 
	 * @param container
	 * @param target
	 * @throws IOException
	 */
	public static void zipFilesContainerToStream(FilesContainer container, OutputStream target) throws IOException {
		ZipFilesContainerToStream(container, target);
	}

	public static void ZipFilesContainerToStream(FilesContainer container, OutputStream target) throws IOException {
		ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(target));
		try {

		// The buffer is allocated once and reused for every entry.
		int bufflen = 16384;
		byte[] buffer = new byte[bufflen];

		String[] files = container.getFiles();

		for (int idx = 0; idx < files.length; idx++) {
			String file = files[idx];
			InputStream data = container.getFileStream(file);
			try {
			ZipEntry entry = new ZipEntry(file);
			output.putNextEntry(entry);
			int count;
			while ((count = data.read(buffer, 0, bufflen)) > 0) {
				output.write(buffer, 0, count);
			}
			} finally {
				// Each entry's input stream is closed even when writing that entry fails.
				data.close();
			}
		}
		} finally {
			// Closing the ZipOutputStream writes the archive's central directory and also closes
			// the caller's target stream through the buffered wrapper.
			output.close();
		}
	}
}
