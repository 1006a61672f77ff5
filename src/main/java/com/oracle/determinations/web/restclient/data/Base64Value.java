/*
 * Writes a ByteBuffer's bytes into JSON output as one quoted base64 string, using the same encoder
 * chain as Base64File but copying from memory in chunks of at most 8192 bytes.
 */
package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.io.AppendableWriter;
import com.oracle.determinations.util.io.Base64EncoderOutputStream;
import com.oracle.determinations.util.io.Latin1WriterOutputStream;
import com.oracle.determinations.util.json.JSONAppendable;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class Base64Value implements JSONAppendable {
    private static final int BUFF_LEN = 8192;

    private final ByteBuffer base64Value;

    public Base64Value(ByteBuffer base64Value) {
        // Rewinding sets the caller's buffer position to zero, so encoding covers everything from
        // the start up to the limit.
        this.base64Value = Objects.requireNonNull(base64Value);
        this.base64Value.rewind();
    }

    public ByteBuffer getBase64Value() {
        // The view shares content with the stored buffer but has its own position, so reading it
        // cannot move the stored position.
        return base64Value.asReadOnlyBuffer();
    }

    @Override
    public void appendJSON(Appendable appender) throws IOException {
        AppendableWriter aw = new AppendableWriter(appender);
        BufferedWriter bos = new BufferedWriter(aw);
        Latin1WriterOutputStream latin1OS = new Latin1WriterOutputStream(bos);
        Base64EncoderOutputStream os = new Base64EncoderOutputStream(latin1OS);

        // Reading through a fresh view leaves the stored position at zero, so repeated appendJSON
        // calls produce the same output.
        ByteBuffer buffer = base64Value.asReadOnlyBuffer();
        byte[] bb = new byte[BUFF_LEN];
        
        bos.write('"');

        while (buffer.hasRemaining()) {
            // For 20000 remaining bytes the chunks are 8192, 8192 and 3616.
            int count = Math.min(BUFF_LEN, buffer.remaining());
            buffer.get(bb, 0, count);
            os.write(bb, 0, count);
        }
        os.finish();
        bos.write('"');
        os.close();
    }

    @Override
    public String toString() {
        return "Base64Value { " + base64Value.toString() + '}';
    }
}
