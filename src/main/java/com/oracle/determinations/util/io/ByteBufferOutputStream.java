package com.oracle.determinations.util.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * {@code ByteBufferOutputStream} - Enhanced {@link ByteArrayOutputStream} supporting {@link ByteBuffer} output.
 */
public class ByteBufferOutputStream extends ByteArrayOutputStream {

    protected final int initSize;

    /**
     * Construct new {@code ByteBufferOutputStream} instance with default {@code buf} (byte array) size.
     */
    //==================================================================================================================
    public ByteBufferOutputStream() {
        // Matches the 32-byte buffer the superclass no-arg constructor allocates, so
        // toByteBuffer() starts over at the same size.
        this.initSize = 32;
    }

    /*
     * NOTE: SIZE PARAMETER DOES NOT HAVE TO BE EXACT. MAKE IT BIGGER THAN EXPECTED AMOUNT TO AVOID REALLOCATIONS.
     * OTHERWISE IT WILL BE REALLOCATED BY SUPERCLASS.
     */

    /**
     * Construct new {@code ByteBufferOutputStream} with specified {@code buf} (Byte Array) size.
     * @param size size of buffer (byte array)
     */
    //==================================================================================================================
    public ByteBufferOutputStream(final int size) {
        super(size);
        this.initSize = size;
    }

    /**
     * Wraps the underlying byte array as {@link ByteBuffer} and resets this stream to a fresh buffer.
     * @return buffer instance
     */
    //==================================================================================================================
    public synchronized ByteBuffer toByteBuffer() {

        // The buffer shares the current array. Position is 0, limit is count, and capacity is the
        // full array length, which can be larger than count.
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, count);
        // A new array is assigned rather than calling reset(), because reset() keeps the old array
        // and later writes would overwrite the bytes the returned buffer wraps.
        buf = new byte[this.initSize];
        count = 0;

        return bb;
    }
}
