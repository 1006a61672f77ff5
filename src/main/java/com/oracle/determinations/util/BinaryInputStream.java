/*
 * Reads primitives from a wrapped InputStream in a compact layout rather than DataInputStream's
 * fixed widths. readLong decodes a variable-length, sign-flagged encoding. readInt, readShort,
 * readChar, readUnsignedShort, readFloat and readDouble all build on it, and readUTF uses readInt
 * for its length prefix. Byte reads take one raw byte. Reaching end of stream inside a value
 * raises EOFException. The only state is the stream itself, so values must be read in exactly the
 * order they were written.
 */
package com.oracle.determinations.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

/** 
 * A binary stream implementation of the data input interface that assumes
 * that the data source was written by the matching binary output stream.
 */
public final class BinaryInputStream implements DataInput
{
    //------------------------------
    // MEMBERS
    //------------------------------
    
    private final InputStream input;
    
    
    //------------------------------
    // CONSTRUCTOR
    //------------------------------
    
    /** Constructs a new data input stream */
    public BinaryInputStream ( InputStream input )
    {
        super();
        this.input = input;
    }
    
    
    //------------------------------
    // PUBLIC METHODS
    //------------------------------    
    
    /** @see java.io.DataInput#readFully(byte[]) */
    public void readFully(byte[] buff) throws IOException
    {
        // Fills the whole array; the overload below does the work.
        readFully(buff,0,buff.length);
    }
    
    /** @see java.io.DataInput#readFully(byte[], int, int) */
    public void readFully(byte[] buff, int off, int len) throws IOException
    {
        if ( len < 0 )
            throw new IndexOutOfBoundsException();
        
        int n = 0;
        InputStream in = input;
        // A single read may return fewer bytes than asked, so the loop continues until len bytes
        // have arrived. End of stream before then throws EOFException.
        while ( n < len ) {
            int count = in.read(buff,off + n,len - n);
            if ( count < 0 )
                throw new EOFException();
            n += count;
        }
    }

    /** @see java.io.DataInput#skipBytes(int) */
    public int skipBytes(int n) throws IOException
    {
        int total = 0;
        int cur = 0;
        InputStream in = input;

        // Stops early when skip returns 0 or less, so the returned total can be below n.
        while ((total < n) && ((cur = (int) in.skip(n - total)) > 0))
            total += cur;

        return total;
    }

    /** @see java.io.DataInput#readBoolean() */
    public boolean readBoolean() throws IOException
    {
        int result = input.read();
        if ( result < 0 )
            throw new EOFException();
        // Any nonzero byte counts as true.
        return (result != 0);
    }

    /** @see java.io.DataInput#readByte() */
    public byte readByte() throws IOException
    {
        int result = input.read();
        if ( result < 0 )
            throw new EOFException();
        return (byte) result;
    }
    
    /** @see java.io.DataInput#readUnsignedByte() */
    public int readUnsignedByte() throws IOException
    {
        int result = input.read();
        if ( result < 0 )
            throw new EOFException();
        // Returns 0 to 255. ValueSerialization.readValue reads its type code this way.
        return result;
    }

    /** @see java.io.DataInput#readInt() */
    public int readInt() throws IOException
    {
        // An int shares the long encoding, so small numbers cost one byte. A decoded value outside
        // int range is rejected with IOException.
        long intValue = readLong();
        if ( intValue<Integer.MIN_VALUE || intValue>Integer.MAX_VALUE )
            throw new IOException("integer value in stream is outside of integer range");
        else 
            return (int)intValue;
    }

    /** @see java.io.DataInput#readShort() */
    public short readShort() throws IOException
    {
        // Narrowed without a range check, so 70000 in the stream reads as 4464.
        return (short) readInt();
    }

    /** @see java.io.DataInput#readChar() */
    public char readChar() throws IOException
    {
        return (char) readInt();
    }
    
    /** @see java.io.DataInput#readUnsignedShort() */
    public int readUnsignedShort() throws IOException
    {
        return readInt();
    }

    /** @see java.io.DataInput#readUTF() */
    public String readUTF() throws IOException
    {
        // The length prefix is a variable-length int counting encoded bytes, not characters.
        int utfLength = readInt();
        if ( utfLength < 0 )
            throw new UTFDataFormatException();
        byte[] byteArray = readBytes(utfLength);
        // Each character takes at least one byte, so utfLength chars is always enough room;
        // stringLength records how many were actually filled.
        char[] charArray = new char[utfLength];
        int offset = 0;
        int stringLength = 0;

        while ( offset < utfLength ) {
            int char1 = byteArray[offset] & 0xFF;
            int char2;
            switch ( char1 >> 4 )
            {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    /* 0xxxxxxx */
                    offset++;
                    charArray[stringLength++] = (char) char1;
                    break;
                case 12: case 13:
                    /* 110x xxxx   10xx xxxx */
                    offset += 2;
                    if ( offset > utfLength )
                        throw new UTFDataFormatException();
                    // Bytes are signed here, but masking with 0xC0 still tests the 10xxxxxx
                    // continuation pattern. For example, bytes C3 A9 decode to (3<<6)|0x29 = 233.
                    char2 = byteArray[offset-1];
                    if ( (char2 & 0xC0) != 0x80 )
                        throw new UTFDataFormatException();
                    charArray[stringLength++] = (char) (((char1 & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    offset += 3;
                    if ( offset > utfLength )
                        throw new UTFDataFormatException();
                    char2 = byteArray[offset-2];
                    int char3 = byteArray[offset-1];
                    if ( ((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80) )
                        throw new UTFDataFormatException();
                    charArray[stringLength++] = (char) (((char1 & 0x0F) << 12) |
                        ((char2 & 0x3F) << 6) |
                        ((char3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        return new String(charArray,0,stringLength);
    }
    
    /** Not supported */
    public String readLine()
    {
        throw new UnsupportedOperationException();
    }
    
    /** Reads exactly the given number of bytes, growing the buffer as data arrives */
    private byte[] readBytes ( int length ) throws IOException
    {
        // Allocation starts at no more than 8192 and doubles, capped at length, only as data
        // arrives. A length of 20000 grows 8192, then 16384, then 20000.
        byte[] buff = new byte[Math.min(length, 8192)];
        int n = 0;
        while ( n < length ) {
            if ( n == buff.length ) {
                byte[] larger = new byte[(int) Math.min((long) length, 2L * buff.length)];
                System.arraycopy(buff,0,larger,0,n);
                buff = larger;
            }
            int count = input.read(buff,n,buff.length - n);
            if ( count < 0 )
                throw new EOFException();
            n += count;
        }
        return buff;
    }
    

    /** @see java.io.DataInput#readLong() */
    public long readLong() throws IOException
    {
        // The first byte holds a continuation flag in bit 7, an invert flag in bit 6 and the low 6
        // value bits. For example, 100 is read as 0xA4 then 0x01: 36 | (1<<6). The value -1 is the
        // single byte 0x40.
        int b = input.read();
        if ( b < 0 )
            throw new EOFException();
        
        // read sign bit
        boolean invert = (b & 0x40)!=0;
        
        // first six bits
        long val = ((long)b) & 0x3F;
        
        // read subsequent bytes
        int shift = 6;
        // Each further byte adds 7 bits while its top bit is set. After 6 + 7*7 bits, shift is 55.
        while ((b & 0x80) != 0) {
            b = input.read();
            if ( b < 0 )
                throw new EOFException();
            
            // The ninth byte supplies all 8 bits, 55 to 62, and ends the value whatever its top
            // bit. Bit 63 is then set only by inversion.
            if ( shift==55 ) {
                // final required bits 1 + 8 = 9
                val = val | ((long)b << shift);
                break;
                }
            else {
                // next 7 bits
                val = val | ((long)(b & 0x7F) << shift);
                shift += 7;
                }
            }
        
        // uninvert if necessary
        if ( invert )
            val = (val ^ 0xFFFFFFFFFFFFFFFFL);
        
        return val;
    }

    /** @see java.io.DataInput#readFloat() */
    public float readFloat() throws IOException
    {
        // The float's raw bits travel as a variable-length int.
        return Float.intBitsToFloat(readInt());
    }

    /** @see java.io.DataInput#readDouble() */
    public double readDouble() throws IOException
    {
        // The double's raw bits travel as a variable-length long. A negative double has its sign
        // bit set, so it uses the invert flag.
        return Double.longBitsToDouble(readLong());
    }
    
    
    //------------------------------
    // OTHER PUBLIC METHODS
    //------------------------------
    
    /** Closes the given input stream so it can no longer be read from */
    public void close () throws IOException
    {
        // Closes the wrapped stream as well.
        input.close();
    }
}
