/*
 * Presents a folder of delimited files, together with a pre-built key-value index, as a batch data
 * source whose base table is split across processes by stride and offset. The constructor only
 * checks and stores its arguments. Each initialise call builds its own folder loader from the
 * stored delimiter and directory. The data interface pairs that loader with the index, while the
 * main table reader loads only the base table named by the meta-data. close is called after use:
 * it closes the index, and a process not marked as slave also deletes it.
 */
package com.oracle.determinations.batch.dataset.datasource;

import com.oracle.determinations.batch.csvset.CSVDataInterface;
import com.oracle.determinations.batch.csvset.CSVDataTableReader;
import com.oracle.determinations.batch.csvset.CSVFolderLoader;
import com.oracle.determinations.batch.csvset.fastkv.KVReader;
import com.oracle.determinations.batch.dataset.DataTableReader;
import com.oracle.determinations.batch.dataset.MetaData;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.exceptions.DataException;
import com.oracle.determinations.batch.exceptions.DataSourceException;
import com.oracle.determinations.util.StringUtil;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CsvDataSource implements DataSource {

    private static final Logger LOGGER = LogManager.getLogger(CsvDataSource.class);
    private MetaData metaData;
    private char delimiter;
    private String sourceDirectory;
    private KVReader kvReader;
    private int caseCount;
    private int stride;
    private int offset;
    private boolean isSlave;

    public CsvDataSource(MetaData metaData, char delimiter, String sourceDirectory, int caseCount, KVReader kvReader, int stride, int offset, boolean slave) {

        LOGGER.debug("Initialising CSV data source");
        // A blank directory is rejected with an argument error, while a missing index is reported
        // as a data error, since without it there are no cases to process.
        if (StringUtil.isBlank(sourceDirectory)) {
            throw new IllegalArgumentException("sourceDirectory cannot be null or empty");
        }
        if (kvReader == null) {
            throw new DataException("No data indexed. Nothing to process");
        }

        this.metaData = metaData;
        this.delimiter = delimiter;
        this.sourceDirectory = sourceDirectory;
        this.kvReader = kvReader;
        this.stride = stride;
        this.offset = offset;
        this.isSlave = slave;
        this.caseCount = caseCount;
    }

    @Override
    public DataInterface initialiseDataInterface() {

        LOGGER.debug("Initialising CSV data interface");
        CSVFolderLoader loader = new CSVFolderLoader(delimiter, sourceDirectory);
        return new CSVDataInterface(kvReader, loader);
    }

    @Override
    public DataTableReader initialiseMainTableReader() {

        LOGGER.debug("Initialising CSV main table reader");
        CSVFolderLoader loader = new CSVFolderLoader(delimiter, sourceDirectory);
        // Stride and offset are passed through so this process reads only its share of the base
        // table rows.
        return new CSVDataTableReader(metaData.getBaseTable(), loader.read(metaData.getBaseTableName()), stride, offset, 0);
    }

    @Override
    public void close() {
        try {
            LOGGER.debug("Closing CSV data source");
            kvReader.close();

            // in a distributed environment only the master process deletes the indexes
            if (!isSlave) {
                kvReader.delete();
            }
        } catch (IOException io) {
            throw new DataSourceException("Could not close data source", io);
        }
    }

    @Override
    public int getLocalCaseCount() {
        // Integer division by the process count (stride plus one) drops any remainder, so 10 cases
        // with a stride of 2 gives 3.
        return caseCount / (stride + 1);
    }

    @Override
    public int getTotalCaseCount() {
        return caseCount;
    }
}
