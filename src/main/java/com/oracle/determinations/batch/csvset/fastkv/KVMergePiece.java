/*
 * Reads one piece file sequentially as records made of a 4-byte key length, the key bytes, a
 * 4-byte value length and the value bytes, the layout KVMerge writes.
 */
package com.oracle.determinations.batch.csvset.fastkv;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class KVMergePiece
{
    DataInputStream stream;

    public KVMergePiece(File sourceFile) throws IOException
    {
        stream = new DataInputStream(new BufferedInputStream(new FileInputStream(sourceFile)));
    }

    public InsertRecord next() throws IOException
    {
        try
        {
            int keyLen = stream.readInt();
            byte[] key = new byte[keyLen];

            // A read may return fewer bytes than asked for, so the loop keeps reading until the
            // array is full.
            int read = stream.read(key);
            while (read < keyLen)
            {
                read += stream.read(key, read, keyLen - read);
            }

            int dataLen = stream.readInt();
            byte[] data = new byte[dataLen];

            read = stream.read(data);
            while (read < dataLen)
            {
                read += stream.read(data, read, dataLen - read);
            }

            return new InsertRecord(key, data);
        }
        catch (EOFException ex)
        {
            // Running out of input at a record header ends the piece, which is signalled by
            // returning null.
            return null;
        }
    }

    public void close() throws IOException
    {
        stream.close();
    }
}
