package com.oracle.determinations.batch.csvset.fastkv;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Block buffering reader over a random access file.
 * This is not thread-safe
 */
public class BufferedRandomAccess
{
    RandomAccessFile baseFile;
    /**
     * The logical read position. It moves by one for each byte consumed, not for each block
     * filled.
     */
    long offset;

    byte[] lookahead;
    int lookaheadPos;
    int lookaheadLen;
    int lookaheadSize;

    public BufferedRandomAccess(RandomAccessFile f)
    {
        baseFile = f;
        lookaheadSize = 1024;
        lookahead = new byte[lookaheadSize];
    }

    /**
     * Clears the buffer and reads starting at given new offset.
     * */
    public void seek(long offset) throws IOException {
        this.offset = offset;
        baseFile.seek(offset);
        // At or past end of file, read returns -1. The next uread then finds lookaheadPos neither
        // equal to nor below lookaheadLen and throws EOFException.
        lookaheadLen = baseFile.read(lookahead);
        lookaheadPos = 0;
    }


    /**
     * Unsigned read. Reads one byte. Returns it as unsigned value, i.e.,
     * treats it as a byte value in the 0-255 range.
     */
    private int uread() throws IOException {
        // Refills only when the buffer is fully consumed. A refill that returns -1 falls through
        // to EOFException.
        if (lookaheadPos == lookaheadLen) {
            lookaheadLen = baseFile.read(lookahead);
            lookaheadPos = 0;
        }
        if (lookaheadPos < lookaheadLen)
        {
            offset++;
            return lookahead[lookaheadPos++] & 0xFF;
        } else {
            throw new EOFException();
        }
    }

    public int  readInt() throws IOException
    {
        int b1 = uread();
        int b2 = uread();
        int b3 = uread();
        int b4 = uread();
        // Big-endian, the same byte order DataOutputStream.writeInt uses. For example, bytes 00 00
        // 01 02 give 258.
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | (b4);
    }

    public void readFully( byte [] data) throws IOException
    {
        for (int idx = 0; idx < data.length; idx++ )
        {
            data[idx] = (byte) uread();
        }
    }

    public void close() throws IOException
    {
        baseFile.close();
    }

}
