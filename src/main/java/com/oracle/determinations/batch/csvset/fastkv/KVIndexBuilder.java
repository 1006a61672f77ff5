package com.oracle.determinations.batch.csvset.fastkv;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keys are buffered and written as one node for every MAXKEYS entries. Each node written while a
 * metaindex exists adds its first key, position and length to that metaindex, which may itself
 * spill into a higher level.
 */
public class KVIndexBuilder
{
    static int MAXKEYS = 32;

    DataOutputStream stream;
    boolean ismeta;

    List<byte[]> keys = new ArrayList<>();
    List<Long> offsets = new ArrayList<>();
    List<Integer> lengths = new ArrayList<>(); // for metaindex

    KVIndexBuilder metaindex;
    int indexLength;

    /**
     * Creates a KVIndexBuilder, which is able to construct a sparse KV lookup
     * index, potentially including multiple index levels. The resultant index
     * looks like this:
     *
     * type, keylen, key, offset(, offsetlen)*, -1
     *
     * Here the type byte is 1 for base level index and 2 for index over indexes.
     */
    KVIndexBuilder(DataOutputStream stream, boolean ismeta)
    {
        this.stream = stream;
        this.ismeta = ismeta;
    }

    /**
     * Adds a block to the index. This may trigger the creation of a
     * metaindex or storing of the data in the index.
     */
    void add(byte[] key, long offset, long nodeLen) throws IOException
    {
        // The metaindex is created only when a 33rd key arrives. An index with at most 32 keys is
        // therefore one type-1 node with no higher level.
        if (keys.size() == MAXKEYS)
        {
            if (metaindex == null)
                metaindex = new KVIndexBuilder(stream, true);

            spill();
        }

        keys.add(key);
        offsets.add(offset);

        // The length is kept only in type-2 nodes, where it tells the reader how many bytes of the
        // child node to load.
        if (ismeta)
            lengths.add((int)nodeLen);
    }

    /**
     * Returns the offset of the highest metaindex
     */
    long close() throws IOException
    {
        // Writes the remaining keys even if there are none. In that case the node is just the type
        // byte and the -1 terminator.
        long pos = spill();

        //If a metaindex exists, it is closed.
        if (metaindex != null)
            pos = metaindex.close();

        // All levels share one stream. Only the base builder closes it, after the metaindex levels
        // have written their nodes.
        if (!ismeta)
            stream.close();

        return pos;
    }

    /**
     * Writes a leafnode (type 1) or indexnode (type 2). Leaf nodes don't have
     * offset lengths.
     * @return offset of node
     */
    private long spill() throws IOException
    {
        // DataOutputStream.size counts the bytes written so far, which is this node's offset in
        // the index file.
        long pos = stream.size();

        if (ismeta)
            stream.writeByte(2);
        else
            stream.writeByte(1);

        for (int idx = 0; idx < keys.size(); idx++)
        {
            byte[] data = keys.get(idx);

            stream.writeInt(data.length);
            stream.write(data);
            stream.writeLong(offsets.get(idx));

            if (ismeta)
                stream.writeInt(lengths.get(idx));
        }

        stream.writeInt(-1); //EOS

        // For example, a leaf with 32 keys of 8 bytes each takes 1 + 32 * (4 + 8 + 8) + 4 = 645
        // bytes.
        long nodeLen = stream.size() - pos;

        if (metaindex != null && keys.size() > 0)
        {
            byte[] firstKey = keys.get(0);
            metaindex.add(firstKey, pos, nodeLen);
        }

        keys.clear();
        offsets.clear();
        lengths.clear();

        // After close, the value reported through getIndexLength is the length of the last node
        // written at the top level, which is the root the reader starts from.
        indexLength = (int)nodeLen;
        return pos;
    }

    public int getIndexLength()
    {
        if (metaindex != null)
        {
            return metaindex.getIndexLength();
        }

        return indexLength;
    }
}
