/*
 * Answers key lookups against a sorted key/value data file through a separate sparse index file,
 * as produced by KVMerge. lookup reads one index node and picks the last entry whose key is not
 * greater than the search key. It recurses through type 2 nodes until a base node is reached, then
 * scan walks the data file from that offset to the first matching record. Because scan leaves the
 * buffered data position just past that record, repeated next calls return further values stored
 * under the same key. A reader can be saved as a small config file holding both paths and the top
 * index location, and reopened from it.
 */
package com.oracle.determinations.batch.csvset.fastkv;

import com.oracle.determinations.batch.csvset.CSVIndexBuilder;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KVReader 
{
    private static final Logger LOGGER = LogManager.getLogger(KVReader.class);
	RandomAccessFile indexStream;
	BufferedRandomAccess dataStream;
	/**
	 * Offset and length of the top index node, as reported by KVMerge; every lookup starts from
	 * here.
	 */
	long indexOffset;
	int indexLength;
	String dataPath;
	String indexPath;
	File configFile;


	/**
	 * Opens both files for reading and writes their paths plus the top index location to a new
	 * config file in the working directory, so a later reader can be rebuilt from that file alone.
	 */
	public KVReader(File dataFile, File indexFile, long indexOffset, int indexLength,
                    WorkingDirectory workingDirectory) throws IOException
	{
        if (LOGGER.isDebugEnabled()) LOGGER.debug(
                    "Initialising KVReader from data file. " +
                    "dataFile=" + dataFile.getAbsolutePath() +
                    ", indexFile=" + indexFile.getAbsolutePath());
		configFile = workingDirectory.createFile("odsc",null);
		dataPath = dataFile.getAbsolutePath();
		indexPath = indexFile.getAbsolutePath();

		this.dataStream = new BufferedRandomAccess(new RandomAccessFile(dataFile, "r"));
		this.indexStream = new RandomAccessFile(indexFile, "r");
		this.indexOffset = indexOffset;
		this.indexLength = indexLength;

		saveToConfig(configFile);
	}

	/**
	 * Rebuilds a reader from a file written by saveToConfig; fields are read in the order they
	 * were written: data path, index path, offset, then length.
	 */
	public KVReader(File configFile) throws IOException
	{
    	if (configFile == null)
    	{
    		throw new IllegalArgumentException("configFile cannot be null.");
    	}
    	this.configFile = configFile;
        if (LOGGER.isDebugEnabled()) LOGGER.debug(
                    "Initialising KVReader from config file. " +
                    "configFile=" + configFile.getAbsolutePath());
    	DataInputStream configStream = new DataInputStream(new FileInputStream(configFile));
    	try
    	{
    		dataPath = configStream.readUTF();
    		indexPath = configStream.readUTF();
    		this.indexOffset = configStream.readLong();
    		this.indexLength = configStream.readInt();
    	}
    	finally
    	{
    		IOUtil.closeSafe(configStream);
    	}

    	this.dataStream = new BufferedRandomAccess(new RandomAccessFile(dataPath,"r"));
    	try
    	{
    		this.indexStream = new RandomAccessFile(indexPath,"r");
    	}
    	catch (IOException e)
    	{
    		// Closes the already opened data file, so that a failure to open the index file does
    		// not leave the data file open.
    		dataStream.close();
    		throw e;
    	}

	}

	private void saveToConfig(File configFile) throws IOException
	{
        if (LOGGER.isDebugEnabled()) LOGGER.debug(
                    "Saving to config file: configFile=" + configFile.getAbsolutePath());
		DataOutputStream configStream = null;
		try
		{
			configStream= new DataOutputStream(new FileOutputStream(configFile));
			configStream.writeUTF(dataPath);
			configStream.writeUTF(indexPath);
			configStream.writeLong(indexOffset);
			configStream.writeInt(indexLength);
		}
		finally
		{
			IOUtil.closeSafe(configStream);
		}
	}

	public String getConfigPath()
	{
		return configFile.getAbsolutePath();
	}

	public void close() throws IOException {
        LOGGER.debug("closing KVReader resources");
		dataStream.close();
		indexStream.close();
        LOGGER.debug("KVReader resources closed");
	}

	/**
	 * Deletes the data, index and config files, logging each failed deletion instead of throwing;
	 * an exception stops the remaining deletions and is logged against the config file.
	 */
	public void delete()
	{
		if (	this.configFile != null)
		{
			try
			{
                File[] filesToDelete = new File[]{new File(dataPath), new File(indexPath), configFile};
                for (int i = 0; i < filesToDelete.length; i++)
                {
                    if (filesToDelete[i] != null)
                    {
                        boolean deleted = filesToDelete[i].delete();
                        if (deleted)
                        {
                            LOGGER.debug("KVReader resource " + filesToDelete[i].getAbsolutePath() + " deleted");
                        }
                        else
                        {
                            LOGGER.error("Error deleting KVReader resource " + filesToDelete[i]);
                        }
                    }
                }
			}
			catch (Throwable t)
			{
				LOGGER.error("Error deleting KVReader resource " + configFile, t);
			}
		}

	}

	/**
	 * Dumps the contents of the data file to standard output.
	 */
	public void debugDump()
	{
		try
		{
			// Reads record by record from the start until EOFException; this moves the data
			// position, so a later next call no longer follows an earlier lookup.
			this.dataStream.seek(0);
			while (true)
			{
				int dkeyLen = this.dataStream.readInt();
				byte[] dkey = new byte[dkeyLen];
				this.dataStream.readFully(dkey);

				int dataLen = this.dataStream.readInt();
				byte[] data = new byte[dataLen];
				this.dataStream.readFully(data);

				System.out.println(CSVIndexBuilder.hexDebug(dkey) + ":" + CSVIndexBuilder.hexDebug(data));
			}

		}
		catch (EOFException e)
		{
			// Expected when reaching the end
		}
		catch (IOException ex)
		{
			System.out.println(ex);
		}
	}


	/**
	 * Starts the search at the top index node recorded for this reader.
	 */
	public byte[] lookup(byte[] key) throws IOException
	{
		return lookup(key, this.indexOffset, this.indexLength);
	}

	/**
	 * Uses the sparse index to find the given key. This works by scanning
	 * the index for the largest entry smaller than (or equal to) the key.
	 * Then, a linear scan is done in the main data file up to the key.
	 */
	public byte[] lookup(byte[] key, long indexOffset, int indexLength) throws IOException
	{
		if (LOGGER.isDebugEnabled()) LOGGER.debug(
				"Looking up record: " +
				 "key=" + CSVIndexBuilder.hexDebug(key) +
				 ", indexOffset=" + indexOffset +
				 ", indexLength=" + indexLength);
		byte[] block = null;
		// The whole node is read into memory; it holds a type byte, then entries of key length,
		// key, an 8-byte offset and, for type 2 only, a 4-byte child node length, ended by a key
		// length of -1.
		this.indexStream.seek(indexOffset);
		block = new byte[indexLength];
		this.indexStream.readFully(block);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(block));

		// first stays true until an entry with a key below the search key is seen; lastOffset and
		// lastLength remember the latest such entry.
		boolean first = true;
		long lastOffset = 0;
		int lastLength = 0;

		byte indexType = dis.readByte();
		int ikeyLen = dis.readInt();

		while (ikeyLen != -1)
		{
			byte[] ikey = new byte[ikeyLen];
			int read = dis.read(ikey);
			while (read < ikeyLen)
			{
				read += dis.read(ikey, read, ikeyLen-read);
			}

			long ikeyOffset = dis.readLong();

			int ikeyOffsetLength = 0;
			if (indexType == 2)
				ikeyOffsetLength = dis.readInt();

			// Entries come in ascending key order, so the walk keeps the last entry not greater
			// than the key: with entries A, C, E and key D, A then C are kept and E stops the
			// loop, leaving C's offset.
			int cmp = KVWriter.compare(key, ikey);
			if (cmp >= 0)
			{
				if (cmp == 0)
				{
					// An exact match in an index-over-indexes node descends into that child node,
					// using the child's stored length.
					if (indexType == 2)
					{
						if (LOGGER.isDebugEnabled()) LOGGER.debug(
								"Index scan continuing. Exact key found in non-base index: " +
									"search key=" + CSVIndexBuilder.hexDebug(key) +
									", read key=" + CSVIndexBuilder.hexDebug(ikey) +
									", key offset=" + ikeyOffset +
									", key offset length=" + ikeyOffsetLength);
						return lookup(key, ikeyOffset, ikeyOffsetLength); //Keep looking
					}
					else
					{
						if (LOGGER.isDebugEnabled()) LOGGER.debug(
								"Index scan complete. Exact key found in base index: " +
									CSVIndexBuilder.hexDebug(key) +
									", read key=" + CSVIndexBuilder.hexDebug(ikey) +
									", key offset=" + ikeyOffset +
									", key offset length=" + ikeyOffsetLength);
						// KVMerge places base entries only at key changes, so an exact match means
						// that the key's first record begins at this offset.
						return scan(key, ikeyOffset);
					}
				}
				else
				{
					lastOffset = ikeyOffset;
					lastLength = ikeyOffsetLength;
					first = false;
					if (LOGGER.isDebugEnabled()) LOGGER.debug(
							"Index scan continuing. Smaller key found: " +
								"search key=" + CSVIndexBuilder.hexDebug(key) +
								", read key=" + CSVIndexBuilder.hexDebug(ikey) +
								", key offset=" + ikeyOffset +
								", key offset length=" + ikeyOffsetLength);
					// Only this branch reads the next key length; the other branches return or
					// break.
					ikeyLen = dis.readInt();
				}
			}
			else // cmp < 0
			{
				// Exit loop: have read next record beyond the one we're looking for
				if (LOGGER.isDebugEnabled()) LOGGER.debug(
						"Index scan stopped. Larger key found: " +
							"search key=" + CSVIndexBuilder.hexDebug(key) +
							", read key=" + CSVIndexBuilder.hexDebug(ikey) +
							", key offset=" + ikeyOffset +
							", key offset length=" + ikeyOffsetLength);
				break;
			}
		}

		// No entry at or below the key means that the key sorts before every key in this node, so
		// it is reported absent.
		if (first)
		{
			if (LOGGER.isDebugEnabled()) LOGGER.debug(
					"Index scan failed. No smaller or exact key matches found: " +
						"search key=" + CSVIndexBuilder.hexDebug(key));
			return null; // Still first read, so not found
		}

		// In a type 2 node the kept entry names the child node to search next; in a base node its
		// offset is where the data scan begins, and lastLength goes unused.
		if (indexType == 2)
		{
			if (LOGGER.isDebugEnabled()) LOGGER.debug(
					"Index scan continuing. Preceeding key found in non-base index: " +
						"search key=" + CSVIndexBuilder.hexDebug(key) +
						", last key offset=" + lastOffset +
						", last key offset length=" + lastLength);
			return lookup(key, lastOffset, lastLength);
		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug(
				"Index scan complete. Preceeding key found in base index: " +
					"search key=" + CSVIndexBuilder.hexDebug(key) +
					", last key offset=" + lastOffset +
					", last key offset length=" + lastLength);
		return scan(key, lastOffset);
	}

	/**
	 * Finds the first value associated with the given key by scanning
	 * the data file from the given offset. Records with smaller keys are
	 * skipped; once a larger key is found, the record is known to be absent.
	 */
	private byte[] scan(byte[] key, long offset) throws IOException
	{
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Scanning data for first record: " +
				"key=" + CSVIndexBuilder.hexDebug(key) +
				", offset=" + offset);
		byte[] dkey = null;
		this.dataStream.seek(offset);

		try
		{
			while (true)
			{
				int dkeyLen = this.dataStream.readInt();
				dkey = new byte[dkeyLen];
				this.dataStream.readFully(dkey);

				int dataLen = this.dataStream.readInt();
				byte[] data = new byte[dataLen];
				this.dataStream.readFully(data);

				// Smaller keys are skipped; because the method returns right after reading the
				// match, the data position sits just past that record, which next relies on.
				int cmp = KVWriter.compare(key, dkey);
				if (cmp == 0)
				{
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Data scan complete. Matching record found: " +
							"search key=" + CSVIndexBuilder.hexDebug(key) +
							", read key=" + CSVIndexBuilder.hexDebug(dkey));
					return data;
				}
				// In the sorted data file a larger key means that no record with the search key
				// can follow.
				if (cmp < 0)
				{
					if (LOGGER.isDebugEnabled()) LOGGER.debug("Data scan for first record failed. Larger key found: " +
							"search key=" + CSVIndexBuilder.hexDebug(key) +
							", read key=" + CSVIndexBuilder.hexDebug(dkey));
					return null; // Passed the key
				}
			}

		}
		catch (EOFException ex)
		{
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Data scan for first record failed. End of data reached before finding key: " +
					"search key=" + CSVIndexBuilder.hexDebug(key));
			// Expected when reaching the end
			return null;
		}
	}

	/**
	 * Assumes the dataStream is at the right point, i.e., subsequent to
	 * found key.
	 * Finds the next value for the given key, or returns null if no further
	 * values.
	 */
	public byte[] next(byte[] key) throws IOException
	{
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Scanning data for next record: " +
				"search key=" + CSVIndexBuilder.hexDebug(key));
		byte[] dkey = null;

		try
		{
			// Reads exactly one record from the current position, so each call after a successful
			// lookup yields the following value for the same key; a record with another key is
			// consumed and null is returned.
			int dkeyLen = this.dataStream.readInt();
			dkey = new byte[dkeyLen];
			this.dataStream.readFully(dkey);

			int dataLen = this.dataStream.readInt();
			byte[] data = new byte[dataLen];
			this.dataStream.readFully(data);

			int cmp = KVWriter.compare(key, dkey);
			if (cmp == 0)
			{
				if (LOGGER.isDebugEnabled()) LOGGER.debug("Data scan for next record complete. Matching record found: " +
						"search key=" + CSVIndexBuilder.hexDebug(key) +
						", read key=" + CSVIndexBuilder.hexDebug(dkey));
				return data;
			}
		}
		catch (EOFException ex)
		{
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Data scan for next record failed. End of data reached before finding key: " +
					"search key=" + CSVIndexBuilder.hexDebug(key), ex);
			// Expected when reaching the end
			return null;
		}

		if (LOGGER.isDebugEnabled()) LOGGER.debug("Data scan for next record failed. Different key found.: " +
				"search key=" + CSVIndexBuilder.hexDebug(key) +
				", read key=" + CSVIndexBuilder.hexDebug(dkey));
		return null;
	}
}
