/*
 * Gives read-only access to a ZIP archive held in a ByteBuffer. The constructor scans the archive
 * once, records entry names with backslashes turned into forward slashes, and makes one empty
 * content slot per entry. Lookups find a name's index with a linear scan. Reads then scan the
 * archive again from its start, either reading the entry fully (caching the bytes when asked) or
 * returning a stream positioned at it. Every scan works on a read-only view of the buffer.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A representation of a read-only ZIP file that indexes and stores the names of the entries within it, but not the contents.
 */
public final class FilesContainerWithZip implements FilesContainer
{	
	/**
	 * Entry names in archive order; index i matches contents[i].
	 */
	private final String[] files;

	/**
	 * The cached bytes for each entry; a slot stays null until getFile is called with cache set to
	 * true.
	 */
	private final byte[][] contents;
	
	/**
	 * Kept so that entries can be read again later; each read goes through asReadOnlyBuffer, so
	 * the position of this buffer is left unchanged.
	 */
	private final ByteBuffer zipData;
	
	/**
	 * Create a new FilesContainerWithZip from the specified buffer of ZIP data.
	 */
	public FilesContainerWithZip(ByteBuffer zipData)
	{
		try (final ZipInputStream zipstream = new ZipInputStream(new ByteBufferInputStream(zipData.asReadOnlyBuffer())))
		{
			ZipEntry entry;
			final ArrayList<String> fileNames = new ArrayList<String>();
			while (null != (entry =  zipstream.getNextEntry()))
			{
				// Names are normalised so that a lookup with slashes matches; for example, an
				// entry stored as a\b.xml is listed as a/b.xml.
				final String fileName = entry.getName().replace('\\', '/');					
				fileNames.add(fileName);
				
				// Skips the rest of the entry's data; only the names are kept.
				zipstream.closeEntry();
			}
			
			this.files = fileNames.toArray(new String[fileNames.size()]);
			this.contents = new byte[fileNames.size()][];
			
			this.zipData = zipData;
		}
		catch (IOException ex)
		{
			// Wraps IOException in an unchecked RuntimeException, so a malformed archive fails at
			// construction.
			throw new RuntimeException(ex);
		}
	}
	
	public FilesContainerWithZip(byte[] zipData)
	{
		this(ByteBuffer.wrap(zipData));
	}
	
	public FilesContainerWithZip(InputStream stream)
	{
		// The whole stream is read into a buffer before the archive is scanned.
		this(StreamUtils.readStreamToBuffer(stream));
	}
	
	/**
	 * Get the binary contents of the specified file within this ZIP file.
	 */
	@Override
	public byte[] getFile(String name, boolean cache)
	{
		// An unknown name gives null without a scan; a known name is found again by rescanning
		// entries in order and comparing normalised names.
		final int idx = getIndex(name);
		if (idx == -1)
			return null;
		
		byte[] fileData = contents[idx];
		
		if (fileData == null)
		{
			try (final ZipInputStream zipstream = new ZipInputStream(new ByteBufferInputStream(zipData.asReadOnlyBuffer())))
			{
				
				ZipEntry entry;
				while (null != (entry =  zipstream.getNextEntry()))
				{
					final String fileName = entry.getName().replace('\\', '/');					
					if (fileName.equals(name))
					{
						fileData = StreamUtils.readZipEntry(zipstream, entry);
						break;
					}
				}
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
			
			// Bytes are cached only when the caller asks for it; otherwise every call scans and
			// reads the archive again.
			if (fileData != null && cache)
				contents[idx] = fileData;
		}
		
		return fileData;
	}
	
	@Override
	public InputStream getFileStream(String name)
	{
		final int idx = getIndex(name);
		
		if (idx == -1)
			return null;
		
		// A cached entry is served from memory without opening the archive.
		if (contents[idx] != null)
			return new ByteArrayInputStream(contents[idx]);
		
		try
		{
			final ZipInputStream zipstream = new ZipInputStream(new ByteBufferInputStream(zipData.asReadOnlyBuffer()));
			
			ZipEntry entry;
			while (null != (entry =  zipstream.getNextEntry()))
			{
				final String fileName = entry.getName().replace('\\', '/');					
				if (fileName.equals(name))
				{
					// The ZipInputStream is returned still open and positioned at this entry, so
					// reading it yields just that entry's data; it is not closed here.
					return zipstream;
				}
			}
			
			return null;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Get all the entries in this ZIP file, including both files and directories.
	 */
	@Override
	public String[] getFiles()
	{
		return files;
	}
	
	/**
	 * Adds a trailing slash and matches the prefix without regard to case; the length check drops
	 * the directory entry itself. For example, dir "rules" matches "Rules/a.xml" and
	 * "rules/sub/b.xml" but not "rules/".
	 */
	public String[] getFiles(String dir)
	{
		if (!dir.endsWith("/"))
			dir += "/";
		
		final ArrayList<String> filesList = new ArrayList<String>();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].toLowerCase().startsWith(dir.toLowerCase()) && files[i].length() > dir.length())
				filesList.add(files[i]);
		}
		
		return filesList.toArray(new String[filesList.size()]);
	}
	
	@Override
	public boolean hasFile(String name)
	{
		// The match is exact and case-sensitive, unlike getFiles(String dir).
		return getIndex(name) > -1;
	}
	
	private int getIndex(String name)
	{		
		for (int idx = 0; idx < files.length; idx++)
		{
			if (name.equals(files[idx]))
				return idx;			
		}
		
		return -1;
	}
}
