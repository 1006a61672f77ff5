/*
 * Iterates over the data rows of a delimited text file, skipping the first line as a header and
 * reading one row ahead so that hasNext can answer from the buffered row. The underlying reader is
 * closed as soon as the lookahead comes back empty, so iterating to the end releases the file
 * without an explicit close call.
 */
package com.oracle.determinations.batch.csvset;

import com.oracle.determinations.batch.exceptions.ReaderException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSVReaderIterator implements Iterator<CSVRow>, Closeable
{
    private final CSVReader reader;
    private static final Logger log = LogManager.getLogger(CSVReaderIterator.class);
    private String[] nextRow;

    public CSVReaderIterator(File file, char delimiter) throws IOException 
    {
        this.reader = new CSVReader(BetterFileReader.open(file), delimiter);
        //Skip the header.
        reader.readLine();
        readAhead();
        // With no data rows after the header, the reader is closed at once.
        closeWhenDrained();
    }

    private void readAhead()
    {
        nextRow = null;

        try 
        {
            nextRow = reader.readLine();
        }
        catch (IOException ex) 
        {
            throw new ReaderException("CSV read ahead failed", ex);
        }
    }

    @Override
    public boolean hasNext() 
    {
        return nextRow != null;
    }

    @Override
    public CSVRow next()
    {
        String[] result = nextRow;

        if (result != null) 
        {
            // Reads ahead only while a row was pending; after the last row, each further call
            // returns a row whose data is null.
            readAhead();
        }

        closeWhenDrained();

        return new CSVRow(result, null);
    }

    private void closeWhenDrained()
    {
        if (nextRow == null)
        {
            try 
            {
                reader.close();
            }
            catch (IOException e) 
            {
                log.error("Error closing underlying reader ", e);
            }
        }
    }

    @Override
    public void remove() 
    {
        throw new ReaderException("unimplemented");
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }
}
