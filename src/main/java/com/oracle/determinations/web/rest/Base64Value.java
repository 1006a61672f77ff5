/*
 * Wraps a byte buffer so it can be written into JSON as a quoted Base64 string. The bytes are
 * streamed in chunks through a Base64 encoder, a Latin-1 byte-to-character adapter and a buffered
 * writer onto the target appendable, rather than built up as one string.
 */
package com.oracle.determinations.web.rest;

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
		this.base64Value = Objects.requireNonNull(base64Value);
		// Rewinds the caller's buffer, setting its position to zero while keeping its limit, so
		// encoding covers everything from the start up to the limit.
		base64Value.rewind();
	}

	public ByteBuffer getBase64Value() {
		// The read-only view shares the content but has its own position, so callers cannot move
		// the wrapped buffer's position or change its bytes through it.
		return base64Value.asReadOnlyBuffer();
	}

	@Override
	public void appendJSON(Appendable appender) throws IOException {
		AppendableWriter aw = new AppendableWriter(appender);
		BufferedWriter bos = new BufferedWriter(aw);
		Latin1WriterOutputStream latin1OS = new Latin1WriterOutputStream(bos);
		Base64EncoderOutputStream os = new Base64EncoderOutputStream(latin1OS);
		// Reading through a separate view leaves the wrapped buffer's position untouched, so each
		// appendJSON call encodes all the bytes again.
		ByteBuffer buffer = base64Value.asReadOnlyBuffer();
		byte[] bb = new byte[BUFF_LEN];
		bos.write('"');
		while (buffer.hasRemaining()) {
			// For example, 20000 remaining bytes are copied in chunks of 8192, 8192 and 3616.
			int count = Math.min(BUFF_LEN, buffer.remaining());
			buffer.get(bb, 0, count);
			os.write(bb, 0, count);
		}
		// finish is called before the closing quote is written, so the encoder's remaining output
		// reaches the buffered writer ahead of the quote.
		os.finish();
		bos.write('"');
		os.close();
	}

	@Override
	public String toString() {
		return "Base64Value { " + base64Value.toString() + '}';
	}


}
