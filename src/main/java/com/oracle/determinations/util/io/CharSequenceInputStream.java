/*
 * Encodes the sequence lazily. Whenever the byte buffer is drained, fill encodes as many
 * characters as fit, and the read methods copy bytes from that buffer. The encoder replaces
 * malformed or unmappable input instead of failing. The encoder's flush runs once, after the last
 * characters are consumed, so its trailing bytes are still read.
 */
package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * {@code CharSequenceInputStream} - the bytes of a {@link CharSequence} in a character set
 * (UTF-8 unless given), encoded as they are read.
 */
public class CharSequenceInputStream extends InputStream {

    private final CharsetEncoder encoder;
    private final CharBuffer chars;
    private final ByteBuffer bytes;
    private boolean flushed;

    public CharSequenceInputStream(final CharSequence text) {
        this(text, StandardCharsets.UTF_8);
    }

    public CharSequenceInputStream(final CharSequence text, final Charset charset) {
        this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.chars = CharBuffer.wrap(text);
        // Holds 256 characters at the charset's worst case, with a floor of 16 bytes; UTF-8's
        // maxBytesPerChar of 3 gives 768 bytes.
        this.bytes = ByteBuffer.allocate(Math.max(16, (int) Math.ceil(encoder.maxBytesPerChar() * 256)));
        // Flipping the empty buffer leaves nothing remaining, so the first read triggers fill.
        this.bytes.flip();
    }

    private boolean fill() {
        if (bytes.hasRemaining()) {
            return true;
        }
        if (flushed) {
            return false;
        }
        bytes.clear();
        final CoderResult result = encoder.encode(chars, bytes, true);
        // Flushes only when all input is consumed and this encode did not stop for lack of room;
        // after an overflow, the next fill encodes the rest first.
        if (!chars.hasRemaining() && !result.isOverflow()) {
            encoder.flush(bytes);
            flushed = true;
        }
        if (result.isError()) {
            try {
                result.throwException();
            } catch (CharacterCodingException e) {
                throw new IllegalStateException(e);
            }
        }
        bytes.flip();
        return bytes.hasRemaining();
    }

    @Override
    public int read() {
        return fill() ? bytes.get() & 0xFF : -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len && fill()) {
            final int count = Math.min(len - n, bytes.remaining());
            bytes.get(b, off + n, count);
            n += count;
        }
        // Returns -1 only when nothing was copied at all, which marks the end of the stream.
        return n == 0 ? -1 : n;
    }

    @Override
    public int available() {
        return bytes.remaining();
    }
}
