/*
 * Carries raw rulebase bytes as a worker message, written as an int length followed by the bytes.
 * Reading rejects a negative length and fills a buffer that grows as data arrives.
 */
package com.oracle.determinations.remote.worker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class RulebaseData extends WorkerMessage {
    
    public final byte[] data;
    
    public RulebaseData(byte[] extData) {
        this.data = extData;
    }
    
    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        output.write(this.data);
    }
    
    public static RulebaseData read(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0)
            throw new IOException("Invalid rulebase data length: " + length);
        byte[] data = readBytes(input, length);
        return new RulebaseData(data);
    }
    
    private static byte[] readBytes(DataInput input, int length) throws IOException {
        // The buffer starts at no more than 65536 bytes and doubles on each pass, so a false
        // length hits end of stream before any huge allocation. For a length of 200000, it reads
        // 65536, then 131072, then 200000.
        byte[] data = new byte[Math.min(length, 65536)];
        int offset = 0;
        while (true) {
            input.readFully(data, offset, data.length - offset);
            offset = data.length;
            if (offset == length)
                return data;
            // Long arithmetic keeps the doubled size from overflowing int before it is capped at
            // the length.
            data = Arrays.copyOf(data, (int) Math.min(length, 2L * offset));
        }
    }
}
