package com.oracle.determinations.batch.csvset.fastkv;

import com.oracle.determinations.batch.csvset.CSVIndexBuilder;
import com.oracle.determinations.batch.io.WorkingDirectory;
import com.oracle.determinations.util.IOUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes a key-value dataset in sorted order.
 *
 * <p>
 * The dataset can be written in arbitrary order, the keys are
 * sorted using an external sort.
 *
 * <p>
 * The final dataset consists of a dataset file plus a sparse
 * index that enables binary searches into the dataset.
 *
 * <p>
 * The sorted data is stored in 1 or more working files. After the
 * complete method is invoked, the working files are combined into
 * a final dataset file. The index is created at the same time as
 * the dataset file, and is written to its own file.
 *
 * <p>
 * Each working dataset file has the following structure:
 * <code><pre>
 *
 * a single data block("full", meaning that it includes all of
 * the key/values in the given file):
 *
 * +--key/values--+
 *
 * where each key/value pair is stored as follows:
 *
 * +4 bytes - key length+--key-----+ +4 bytes - value length+---value---+
 *
 * </pre></code>
 *
 * <p>
 * See {@link KVIndexBuilder} for the structure of the index.
 *
 * <p>
 * During the complete phase, up to MERGE_COUNT working files at a time
 * are merged into a new working file, until only a single file is
 * left. The last merge also writes the index, and its result is the
 * final dataset.
 */
public class KVWriter {

    private static final Logger LOGGER = LogManager.getLogger(KVWriter.class);
    public static final int MIN_RECORDS_PER_INDEX_BLOCK = 32;
    private static final int BASE_BLOCK_SIZE = 4000000;
    private static final int MERGE_COUNT = 12;
    private WorkingDirectory workingDirectory;
    private List<InsertRecord> currentBlock;
    private int currentBlockLen;
    private List<File> workBlocks = new ArrayList<File>();

    private File finalDataBlock;
    private File indexBlock;
    private KVIndexBuilder indexBuilder;
    private long indexOffset;
    private int indexLength;

    /**
     * A new KVWriter for the given working directory.
     */
    public KVWriter(WorkingDirectory workingDirectory) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initialising new KVWriter");
        }
        this.workingDirectory = workingDirectory;
        this.currentBlock = new ArrayList<InsertRecord>();
    }

    /**
     * Adds a row to the dataset.
     */
    public void addRow(byte[] key, byte[] value) throws IOException {
        // The check runs before the add, so a block can grow past BASE_BLOCK_SIZE by one record
        // before it is spilled.
        if (this.currentBlockLen >= BASE_BLOCK_SIZE) {
            spill(false);
        }
        this.currentBlock.add(new InsertRecord(key, value));
        // Counts the two 4-byte length headers, so a 10-byte key with a 20-byte value adds 38.
        this.currentBlockLen += (4 + key.length + 4 + value.length);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Added row: key=" + CSVIndexBuilder.hexDebug(key)
                    + ", current block size=" + this.currentBlock.size()
                    + ", current block length=" + this.currentBlockLen);
        }
    }

    /**
     * A final block will be added, and any blocks written by
     * addRow will be merged into one block of data. The final
     * block of data is then used to create the dataset reader.
     *
     * @return The KVReader for the dataset, or null if no data was written.
     */
    public KVReader complete() throws IOException {
        // write the last block
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Completing kv dataset");
        }
        // If nothing was spilled earlier, this block is the whole dataset, so its index is written
        // now and no merge runs. With no rows at all this is null.
        this.finalDataBlock = spill(this.workBlocks.size() == 0);

        // process all separate blocks
        while (this.workBlocks.size() > 1) {
            File mergeAddress;
            mergeAddress = this.workingDirectory.createFile("odsc", null);
            mergeAddress.deleteOnExit();

            KVMerge merger = new KVMerge(mergeAddress);
            // The oldest files are taken first and the merged file goes to the end. For example,
            // 30 files become 19, then 8, then 1.
            for (int idx = 0; idx < MERGE_COUNT && !this.workBlocks.isEmpty(); idx++) {
                File wBlock = this.workBlocks.remove(0);
                merger.addPiece(wBlock);
            }

            // setup index data
            boolean createIndex = false;
            // The index is built only on the pass that consumes every remaining file, because that
            // pass produces the final dataset.
            if (this.workBlocks.size() == 0) {
                // if last dataset, create index
                this.indexBlock = this.workingDirectory.createFile("odsc",
                        null);
                this.indexBlock.deleteOnExit();
                merger.createIndexFile(this.indexBlock);
                createIndex = true;
            }

            // perform merge
            merger.merge();

            if (createIndex) {
                this.indexOffset = merger.getIndexOffset();
                this.indexLength = merger.getIndexLength();
                this.finalDataBlock = mergeAddress;
            }
            // put merged block back in
            this.workBlocks.add(mergeAddress);
        }

        if (this.finalDataBlock == null) {
            return null;
        }
        return new KVReader(this.finalDataBlock, this.indexBlock,
                this.indexOffset, this.indexLength, this.workingDirectory);
    }

    /**
     * Writes the current sorted block of data to a new file and
     * adds the file to the list of working data blocks.
     *
     * @param writeIndex whether to build an index for the written block
     * @return The address of the newly written file, or null if the
     *         current block is empty.
     */
    private File spill(boolean writeIndex) throws IOException {
        if (this.currentBlock.size() == 0) {
            return null;
        }

        // Each working file must be sorted on its own so the files can later be merged.
        Collections.sort(this.currentBlock);
        File blockAddress = this.workingDirectory.createFile("odsc", null);
        // Working files are removed when the JVM exits.
        blockAddress.deleteOnExit();
        this.workBlocks.add(blockAddress);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Spill workblock created: number of workblocks= "
                    + this.workBlocks.size() + ", new file="
                    + blockAddress.getName());
        }
        DataOutputStream indexout = null;
        if (writeIndex) {
            this.indexBlock = this.workingDirectory.createFile("odsc", null);
            this.indexBlock.deleteOnExit();
            indexout = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(this.indexBlock)));

            this.indexBuilder = new KVIndexBuilder(indexout, false);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Index workblock created: file="
                        + this.indexBlock.getName());
            }
        }

        DataOutputStream out = null;
        try {
            // Add an index entry at most every 32nd row
            int recordIndex = 0;
            boolean indexBlockDue = true;
            // An empty last key makes the first record always get an index entry, unless its own
            // key is empty.
            byte[] lastKey = new byte[0];

            out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(blockAddress)));
            for (InsertRecord rec : this.currentBlock) {

                // Should a new record be added to the index?
                if (writeIndex) {
                    // Add a record if the key is new AND if there have
                    // been 32 or more records (or none indexed yet)
                    indexBlockDue = indexBlockDue
                            || (recordIndex >= MIN_RECORDS_PER_INDEX_BLOCK);

                    // Entries are made only where the key changes, so one key's records stay
                    // behind a single entry. At least 32 records separate entries.
                    if (indexBlockDue && compare(lastKey, rec.key) != 0) {
                        // The offset is the byte position in the file where this record starts,
                        // before it is written.
                        this.indexBuilder.add(rec.key, out.size(), 0L);
                        indexBlockDue = false;
                        recordIndex = 0;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Created index for spill record: record key="
                                    + CSVIndexBuilder.hexDebug(rec.key)
                                    + ", record count=" + recordIndex);
                        }
                    }
                }
                out.writeInt(rec.key.length);
                out.write(rec.key);
                out.writeInt(rec.value.length);
                out.write(rec.value);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Writing spill record: record key="
                            + CSVIndexBuilder.hexDebug(rec.key)
                            + ", record count=" + recordIndex);
                }

                recordIndex++;
                lastKey = rec.key;
            }
        } catch (IOException e) {
            IOUtil.closeSafe(indexout);
            throw e;
        } finally {
            IOUtil.closeSafe(out);
        }
        // Resetting here means the next addRow starts a new, empty block.
        this.currentBlock.clear();
        this.currentBlockLen = 0;

        // This is only non-null when this writer built an index during a spill.
        if (this.indexBuilder != null) {
            this.indexOffset = this.indexBuilder.close();
            this.indexLength = this.indexBuilder.getIndexLength();
        }
        return blockAddress;
    }

    /**
     * Lexicographic order over signed bytes, so bytes 0x80 to 0xFF sort before 0x00 to 0x7F. A
     * strict prefix sorts first: {1,2} comes before {1,2,3}.
     */
    static public int compare(byte[] a, byte[] b) {
        int idx;
        for (idx = 0; idx < a.length && idx < b.length; idx++) {
            if (a[idx] < b[idx]) {
                return -1;
            }
            if (a[idx] > b[idx]) {
                return 1;
            }
        }

        if (idx < b.length) {
            return -1;
        }
        if (idx < a.length) {
            return 1;
        }
        return 0;
    }
}
