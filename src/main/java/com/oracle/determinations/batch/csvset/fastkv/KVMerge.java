/*
 * Performs a k-way merge of key/value piece files into one data file, writing at each step the
 * record whose key is least under KVWriter.compare, so the output is in order when each piece is
 * already sorted. Callers add pieces, optionally call createIndexFile, then call merge once; each
 * piece is closed and its file deleted as soon as it is drained. Afterwards getIndexOffset and
 * getIndexLength locate the top index node that a KVReader starts from.
 */
package com.oracle.determinations.batch.csvset.fastkv;

import com.oracle.determinations.batch.csvset.CSVIndexBuilder;
import com.oracle.determinations.batch.exceptions.OutputException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KVMerge
{
    private static final Logger LOGGER = LogManager.getLogger(KVMerge.class);

    private List<File> pieceSources;
    private List<KVMergePiece> pieces = new ArrayList<KVMergePiece>();
    private DataOutputStream stream;
    /**
     * Null unless createIndexFile was called, in which case merge adds a sparse index entry
     * roughly every 32 records.
     */
    private KVIndexBuilder indexWriter;
    private long indexOffset;
    private int indexLength;
    


    public KVMerge(File targetFile) throws IOException
    {
        this.pieceSources = new ArrayList<File>();
        this.stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
    }

    public void addPiece(File sourceFile) throws IOException
    {
        pieceSources.add(sourceFile);
        this.pieces.add(new KVMergePiece(sourceFile));
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Added file for merging: file=" + sourceFile.getName());
    }

    public void merge()
            throws IOException
    {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Merging KV data files: no. pieces=" + pieces.size());
        List<KVMergePiece> activePieces = new ArrayList<KVMergePiece>();
        List<InsertRecord> activeRecords = new ArrayList<InsertRecord>();
        List<File> activeFiles = new ArrayList<File>();

        //Prefill lists.
        for (int idx = 0; idx < pieces.size(); idx++)
        {
            KVMergePiece piece = pieces.get(idx);
            // Each piece contributes its first record up front; the three active lists stay
            // aligned by position and shrink together as pieces run out.
            InsertRecord next = piece.next();

            assert (next != null);
            activePieces.add(piece);
            activeRecords.add(next);
            activeFiles.add(pieceSources.get(idx));
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Loaded active record: " +
            		"piece index=" + idx + ", key=" + CSVIndexBuilder.hexDebug(next.key));
        }

        int recordIndex = 0;
        long streamPos = 0;
        // Starts true so that the very first record written gets an index entry at offset 0.
        boolean indexBlockDue = true; // index whenever block is ready
        byte[] lastKey = new byte[0];

        try
        {
        while (activePieces.size() > 0)
        {
            //find least
            int leastIndex = -1;
            InsertRecord leastRecord = null;

            // Linear search for the smallest current key; on ties the lowest list position wins,
            // because the current least is replaced only by a strictly smaller key.
            for (int idx = 0; idx < activePieces.size(); idx++)
            {
                if (leastRecord == null || KVWriter.compare(leastRecord.key, activeRecords.get(idx).key) > 0)
                {
                    leastIndex = idx;
                    leastRecord = activeRecords.get(idx);
                }
            }

            if (leastRecord == null) 
            	throw new OutputException("Failed to find the least record.");

            if (indexWriter != null)
            {
                // Once 32 records have passed since the last entry, an entry becomes due, but it
                // is written only at a key change, so every run of equal keys starts at or after
                // an indexed offset.
                indexBlockDue = indexBlockDue || recordIndex >= 32;
                if (indexBlockDue && KVWriter.compare(lastKey, leastRecord.key) != 0)
                {
                    indexWriter.add(leastRecord.key, streamPos, 0);
                    indexBlockDue = false;
                    recordIndex = 0;
                    if (LOGGER.isDebugEnabled()) LOGGER.debug("Index block written to target: key=" + CSVIndexBuilder.hexDebug(leastRecord.key) + ", offset=" + streamPos);
                }
            }

            this.stream.writeInt(leastRecord.key.length);
            this.stream.write(leastRecord.key);
            this.stream.writeInt(leastRecord.value.length);
            this.stream.write(leastRecord.value);

            recordIndex++;
            lastKey = leastRecord.key;
            // Advances by the record's encoded size: a 4-byte key length, the key, a 4-byte value
            // length and the value; a 3-byte key with a 10-byte value adds 21.
            streamPos += 4 + leastRecord.key.length + 4 + leastRecord.value.length;
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Data block written to target: " +
            		"key=" + CSVIndexBuilder.hexDebug(leastRecord.key) + ", least index=" + leastIndex + ", offset=" + streamPos);
            
            //advance one piece and remove from lists if it was the last record in that piece
            InsertRecord next = activePieces.get(leastIndex).next();

            // A null record means the piece is exhausted, so its reader is closed, its entries are
            // removed from all three lists and its source file is deleted.
            if (next == null)
            {
                activePieces.remove(leastIndex).close();
                activeRecords.remove(leastIndex);
                activeFiles.remove(leastIndex).delete();
            }
            else
            {
                activeRecords.set(leastIndex, next);
            }
        }
        }
        catch (IOException e)
        {
            closeAfterFailure(activePieces);
            throw e;
        }

        this.stream.close();
        LOGGER.debug("Merging done, stream closed");
        
        if (indexWriter != null)
        {
            // Closing the builder writes pending entries and returns the offset of the highest
            // index node, whose length is read next.
            indexOffset = indexWriter.close();
            indexLength = indexWriter.getIndexLength();
        }
    }

    private void closeAfterFailure(List<KVMergePiece> openPieces)
    {
        try { this.stream.close(); } catch (IOException ignored) { }
        for (KVMergePiece piece : openPieces)
        {
            try { piece.close(); } catch (Exception ignored) { }
        }
        if (indexWriter != null)
        {
            try { indexWriter.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Must be called before merge for any index to be built; entries go to this separate file as a
     * base level index.
     */
    public void createIndexFile(File indexBlock) throws IOException 
    {
        this.indexWriter = new KVIndexBuilder(
                new DataOutputStream(new BufferedOutputStream( new FileOutputStream(indexBlock))),
                false /* base level index */);
    }

    public long getIndexOffset()
    {
        return indexOffset;
    }

    public int getIndexLength()
    {
    	return indexLength;
    }

}
