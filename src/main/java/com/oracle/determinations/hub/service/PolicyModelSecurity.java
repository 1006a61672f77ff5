package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.UnsupportImageAssetException;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.util.io.ByteBufferInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * HUB policy model security class and related utilities, mostly for validating uploaded
 * model content 
 */
public class PolicyModelSecurity {

	/**
	 * validates a file extension for the allowed security permitted image types
	 * @param ext the file extension
	 * @return <code>true</code> if the file's extension is approved, <code>false</code> otherwise
	 */
	private static boolean isValidImageExtension(final String ext) {
		// The match is case-insensitive and limited to these four extensions, so "PNG" passes and
		// "jpeg" fails.
		return ext.equalsIgnoreCase("jpg") ||
				ext.equalsIgnoreCase("png") ||
				ext.equalsIgnoreCase("svg") ||
				ext.equalsIgnoreCase("gif");
	}

	/**
	 * validates an image asset to ensure it has one of the supported extensions, otherwise
	 * it's deemed to be invalid
	 * 
	 * @param zipEntry the entry, to get the file name
	 * @param entryStream the input stream
	 * @return <code>true</code> if the image is valid, <code>false</code> otherwise
	 */
	private static boolean validateImageResourceFile(final ZipEntry zipEntry, final InputStream entryStream) {	
		String name = zipEntry.getName();	
		// Only the text after the last dot counts, so "a.tar.png" yields "png".
		int idx = name.lastIndexOf('.');
		String ext = name.substring(idx + 1);
		// With no dot, idx is -1 and substring returns the whole name, so the idx check is what
		// rejects extensionless names such as "logo".
		if ((idx < 0) || !isValidImageExtension(ext)) {
			return false;
		}
		
		return true;
	}

	/**
	 * validates a compiled rulebase for uploaded 
	 * @param deployment the InputStream source for the compiled deployment
	 * @throws IOException if an error occurs processing the InputStream
	 * @throws UnsupportImageAssetException if the file contains an unsupported image asset
	 */
	private static void validateCompiledRulebase(final InputStream deployment) throws IOException, UnsupportImageAssetException {
		// Closing the zip stream also closes the stream passed in.
		try (ZipInputStream zis = new ZipInputStream(deployment)) {
			ZipEntry zipEntry;
			while (null != (zipEntry = zis.getNextEntry())) {
				if (zipEntry.isDirectory())
					continue;
				
				String name = zipEntry.getName();
				
				// if image, ensure it is one of the supported image extensions
				if (name.startsWith("interview-theme/resources/images/")) {
					// The first unsupported image aborts the whole validation.
					if (!validateImageResourceFile(zipEntry, zis)) {
						throw new UnsupportImageAssetException("Image assets must be svg, png, jpg, or gif");
					}
				}
			}
		}
	}
	
	/**
	 * validates a snapshot for uploaded 
	 * @param deployment the ByteBuffer source for the deployment
	 * @throws IOException if an error occurs processing the InputStream
	 * @throws UnsupportImageAssetException if the file contains an unsupported image asset
	 */
	public static void validateSnapshot(final ByteBuffer deployment) throws IOException, UnsupportImageAssetException {
		SnapshotView snapshot = new SnapshotView(deployment);
		
		ByteBuffer compiledDeployment = snapshot.getCompiledRulebaseBuffer();		
		// A snapshot with no compiled rulebase passes without any check.
		if (compiledDeployment != null) {
			ByteBufferInputStream bbis = new ByteBufferInputStream(compiledDeployment);
			validateCompiledRulebase(bbis);
		}
	}
}
