package com.oracle.determinations.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * A binary stream implementation of the data output interface whose data is read back by the
 * matching {@link BinaryInputStream}. Integral values are written in a variable-length form: the
 * first byte holds a continuation flag (0x80), a sign flag (0x40) and the low six bits, each
 * further byte seven more bits behind its own 0x80 flag, and a ninth byte, if needed, the last
 * eight bits; negative values are stored bit-inverted.
 */
public final class BinaryOutputStream implements DataOutput
{
    private final OutputStream output;

    /** Constructs a new data output stream */
    public BinaryOutputStream ( OutputStream output )
    {
        super();
        this.output = output;
    }

    /** @see java.io.DataOutput#write(int) */
    public void write(int b) throws IOException
    {
        output.write(b);
    }

    /** @see java.io.DataOutput#write(byte[]) */
    public void write(byte[] b) throws IOException
    {
        output.write(b);
    }

    /** @see java.io.DataOutput#write(byte[], int, int) */
    public void write(byte[] b, int off, int len) throws IOException
    {
        output.write(b, off, len);
    }

    /** @see java.io.DataOutput#writeBoolean(boolean) */
    public void writeBoolean(boolean v) throws IOException
    {
        output.write(v ? 1 : 0);
    }

    /** @see java.io.DataOutput#writeByte(int) */
    public void writeByte(int v) throws IOException
    {
        output.write(v);
    }

    /** Shorts are written in the variable-length int form. */
    public void writeShort(int v) throws IOException
    {
        writeInt((short) v);
    }

    /** Chars are written in the variable-length int form. */
    public void writeChar(int v) throws IOException
    {
        writeInt((char) v);
    }

    /** @see java.io.DataOutput#writeInt(int) */
    public void writeInt(int v) throws IOException
    {
        writeLong(v);
    }

    /** @see java.io.DataOutput#writeLong(long) */
    public void writeLong(long v) throws IOException
    {
        // For example, 100 gives 0xA4 0x01, and -100 (inverted to 99) gives 0xE3 0x01.
        int sign = 0;
        if ( v < 0 ) {
            v = ~v;
            sign = 0x40;
        }
        int b = (int) (v & 0x3F) | sign;
        v >>>= 6;
        if ( v != 0 )
            b |= 0x80;
        output.write(b);

        int shift = 6;
        while ( v != 0 ) {
            if ( shift == 55 ) {
                output.write((int) (v & 0xFF));
                break;
            }
            b = (int) (v & 0x7F);
            v >>>= 7;
            shift += 7;
            if ( v != 0 )
                b |= 0x80;
            output.write(b);
        }
    }

    /** @see java.io.DataOutput#writeFloat(float) */
    public void writeFloat(float v) throws IOException
    {
        writeInt(Float.floatToIntBits(v));
    }

    /** @see java.io.DataOutput#writeDouble(double) */
    public void writeDouble(double v) throws IOException
    {
        writeLong(Double.doubleToLongBits(v));
    }

    /** Writes the low byte of each char. */
    public void writeBytes(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
            output.write((byte) s.charAt(i));
    }

    /** Writes each char in the variable-length int form. */
    public void writeChars(String s) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    /**
     * Writes the byte length (variable-length int) and then the chars in the one to three byte
     * forms of modified UTF-8.
     */
    public void writeUTF(String s) throws IOException
    {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            length += c < 0x80 ? 1 : (c < 0x800 ? 2 : 3);
        }
        if ( length > Integer.MAX_VALUE / 2 )
            throw new UTFDataFormatException("string too long");
        byte[] bytes = new byte[length];
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ( c < 0x80 ) {
                bytes[n++] = (byte) c;
            } else if ( c < 0x800 ) {
                bytes[n++] = (byte) (0xC0 | (c >> 6));
                bytes[n++] = (byte) (0x80 | (c & 0x3F));
            } else {
                bytes[n++] = (byte) (0xE0 | (c >> 12));
                bytes[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                bytes[n++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        writeInt(length);
        output.write(bytes);
    }

    public void flush() throws IOException
    {
        output.flush();
    }

    /** Closes the given output stream */
    public void close() throws IOException
    {
        output.close();
    }
}
