package com.oracle.determinations.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.jupiter.api.Test;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.BinaryInputStream;
import com.oracle.determinations.util.BinaryOutputStream;
import com.oracle.determinations.util.InvalidBase64DataException;

class Base64StreamsTest {

    @Test
    void encoderAndDecoderStreamsRoundTrip() throws IOException {
        byte[] data = new byte[10001];
        new Random(1).nextBytes(data);
        StringWriter text = new StringWriter();
        Base64EncoderOutputStream enc = new Base64EncoderOutputStream(new Latin1WriterOutputStream(new AppendableWriter(text)));
        enc.write(data, 0, 5000);
        enc.write(data, 5000, 5001);
        enc.finish();
        assertEquals(Base64.encodeToString(data), text.toString());

        ByteBufferOutputStream bytes = new ByteBufferOutputStream();
        try (Base64DecoderOutputStream dec = new Base64DecoderOutputStream(bytes)) {
            String t = text.toString();
            dec.write((t.substring(0, 100) + "\r\n" + t.substring(100)).getBytes("US-ASCII"));
        }
        ByteBuffer decoded = bytes.toByteBuffer();
        assertEquals(ByteBuffer.wrap(data), decoded);

        assertThrows(IOException.class, () -> new Base64DecoderOutputStream(new ByteArrayOutputStream()).write('*'));
        assertThrows(InvalidBase64DataException.class, () -> Base64.decode("abc*"));
        assertArrayEquals("hi".getBytes(), Base64.decode(" aG\nk= "));
    }

    @Test
    void binaryStreamsRoundTrip() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryOutputStream bos = new BinaryOutputStream(out);
        long[] longs = { 0, 1, -1, 63, 64, -64, -65, 100, -100, Long.MAX_VALUE, Long.MIN_VALUE, 1L << 55, -(1L << 56) };
        for (long l : longs) {
            bos.writeLong(l);
        }
        bos.writeInt(Integer.MIN_VALUE);
        bos.writeUTF("a\u00e9\u20ac\u0000");
        bos.writeDouble(-2.5);
        bos.writeBoolean(true);
        byte[] written = out.toByteArray();
        // the reader's documented forms: 100 is 0xA4 0x01, -100 is 0xE3 0x01
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        new BinaryOutputStream(small).writeLong(100);
        new BinaryOutputStream(small).writeLong(-100);
        assertArrayEquals(new byte[] { (byte) 0xA4, 0x01, (byte) 0xE3, 0x01 }, small.toByteArray());

        BinaryInputStream in = new BinaryInputStream(new ByteArrayInputStream(written));
        for (long l : longs) {
            assertEquals(l, in.readLong());
        }
        assertEquals(Integer.MIN_VALUE, in.readInt());
        assertEquals("a\u00e9\u20ac\u0000", in.readUTF());
        assertEquals(-2.5, in.readDouble());
        assertTrue(in.readBoolean());
    }
}
