/*
 * Holds a byte buffer and writes its contents into JSON as one quoted base64 string, encoding in
 * 8192-byte chunks through the same stream chain as Base64File. The caller's buffer is stored as
 * given, not copied, and is read only through read-only views.
 */
package com.oracle.determinations.hub.restclient.data;

import com.oracle.determinations.util.io.AppendableWriter;
import com.oracle.determinations.util.io.Base64EncoderOutputStream;
import com.oracle.determinations.util.io.Latin1WriterOutputStream;
import com.oracle.determinations.util.json.JSONAppendable;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * JSON appendable mime base 64 encoded value
 */
public final class Base64Value implements JSONAppendable {

    private static final int BUFF_LEN = 8192;

    private final ByteBuffer base64Value;

    public Base64Value(ByteBuffer base64String) {

        // rewind sets the caller's buffer position back to 0, so encoding covers everything from
        // the first byte up to the limit.
        base64Value = Objects.requireNonNull(base64String);
        base64String.rewind();
    }

    public ByteBuffer getBase64Value() {
        return base64Value.asReadOnlyBuffer();
    }

    @Override
    public void appendJSON(Appendable appender) throws IOException {

        final AppendableWriter aw = new AppendableWriter(appender);
        final BufferedWriter bos = new BufferedWriter(aw);
        final Latin1WriterOutputStream latin1OS = new Latin1WriterOutputStream(bos);

        final Base64EncoderOutputStream os = new Base64EncoderOutputStream(latin1OS);
        // A read-only view has its own position, so reading from it leaves the stored buffer's
        // position untouched and every call emits the same text.
        final ByteBuffer buffer = base64Value.asReadOnlyBuffer();

        final byte[] bb = new byte[BUFF_LEN] ;

        bos.write('"');
        while (buffer.hasRemaining()) {
            // For 20000 bytes the chunks are 8192, 8192 and 3616.
            final int count = Math.min(BUFF_LEN,buffer.remaining());
            buffer.get(bb,0,count);
            os.write(bb,0,count);
        }

        os.finish();
        bos.write('"');
        os.close();
    }

    @Override
    public String toString() {

        // ByteBuffer.toString shows position, limit and capacity, not the bytes themselves.
        return "Base64Value { " + base64Value.toString() + '}';
    }
}
