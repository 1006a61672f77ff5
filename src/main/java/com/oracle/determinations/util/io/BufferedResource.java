package com.oracle.determinations.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * {@code BufferedResource} - a named resource (a file of a policy model, a generated document, a
 * web resource) held in memory, with its MIME type (from the file name unless given) and the time
 * it was last modified (0 if not known).
 */
public class BufferedResource {

    private final ByteBuffer content;
    private final String fileName;
    private final String mimeType;
    private final long modificationTime;

    public BufferedResource(final byte[] content, final String fileName) {
        this(ByteBuffer.wrap(content), fileName, 0L);
    }

    public BufferedResource(final byte[] content, final String fileName, final long modificationTime) {
        this(ByteBuffer.wrap(content), fileName, modificationTime);
    }

    public BufferedResource(final ByteBuffer content, final String fileName) {
        this(content, fileName, 0L);
    }

    public BufferedResource(final ByteBuffer content, final String fileName, final long modificationTime) {
        this(content, fileName, MimeTypeMapper.getMIMEFromExt(fileName), modificationTime);
    }

    public BufferedResource(final ByteBuffer content, final String fileName, final String mimeType,
                            final long modificationTime) {
        this.content = content.asReadOnlyBuffer();
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.modificationTime = modificationTime;
    }

    /**
     * A new stream over the whole content each time.
     */
    public InputStream getContent() {
        return new ByteBufferInputStream(getContentAsBuffer());
    }

    /**
     * A read-only view of the whole content, positioned at its start.
     */
    public ByteBuffer getContentAsBuffer() {
        return content.duplicate();
    }

    public byte[] getContentAsBytes() {
        final ByteBuffer b = getContentAsBuffer();
        final byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    public int getContentLength() {
        return content.remaining();
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getModificationTime() {
        return modificationTime;
    }
}
