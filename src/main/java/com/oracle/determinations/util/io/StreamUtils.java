package com.oracle.determinations.util.io;

import com.oracle.determinations.util.Hex;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@code StreamUtils} - Collection of methods useful for data processing.
  */
public final class StreamUtils {

    private static final Logger log = LogManager.getLogger(StreamUtils.class);

    public static final int READ_BUFFER_SIZE = 4096;

    public static final int WRITE_BUFFER_SIZE = 4096;


    private StreamUtils() {
    }

    /**
     * Read InputStream as UTF string. Stream left open.
     *
     * @param stream
     * @return string content of the stream
     */
    //==================================================================================================================
    public static String toUTF8String(final InputStream stream) {
        // The reader is never closed, which leaves the caller's stream open. IOException is
        // rethrown unchecked.
        final char[] cbuff = new char[READ_BUFFER_SIZE];
        final StringBuilder sb = new StringBuilder();
        int len;
        try {
            final InputStreamReader inReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            while ((len = inReader.read(cbuff)) != -1) {
                sb.append(cbuff, 0, len);
            }
        } catch (final IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }

        return sb.toString();
    }

    /**
     * Convert String to {@link InputStream}
     *
     * @param s
     * @return the stream
     */
    //==================================================================================================================
    public static ByteArrayInputStream fromUTF8String(final String s) {

        try {
            // getBytes(String) declares UnsupportedEncodingException, a subclass of IOException.
            // UTF-8 is always available, so the catch is there for the compiler.
            return new ByteArrayInputStream(s.getBytes("UTF-8"));
        } catch (final IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads all data from file. Closing stream after reading is completed.
     *
     * @param filePath
     * @return 'byte' array of the content of file
     */
    //==================================================================================================================
    public static byte[] readAll(final String filePath) {
        return readAll(new File(filePath));
    }

    /**
     * Reads all data from file. Closing stream after reading is completed.
     *
     * @param f
     * @return 'byte' array of the content of file
     */
    //==================================================================================================================
    public static byte[] readAll(final File f) {
        // The stream is closed twice, once by readAll(InputStream) and again here. A second close
        // of a FileInputStream has no effect. FileNotFoundException is wrapped unchecked.
        try (final FileInputStream fis = new FileInputStream(f)) {
            return readAll(fis);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads all data until end of stream. Closing stream after reading is completed.
     *
     * @param stream
     * @return data
     */
    //==================================================================================================================
    public static byte[] readAll(final InputStream stream) {
        try {
            return readUntilEnd(stream);
        } finally {
            // Runs even when reading fails. Close errors are only logged, so they never replace
            // the read exception.
            close(stream);
        }
    }

    /**
     * Reads all data until end of stream. Stream left open.
     *
     * @param stream
     * @return data
     */
    //==================================================================================================================
    public static byte[] readUntilEnd(final InputStream stream) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            final byte[] buffer = new byte[READ_BUFFER_SIZE];
            int n = 0;

            // Loops until -1 because a single read may return fewer bytes than requested.
            while ((n = stream.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, n);
            }

            output.flush();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        return output.toByteArray();
    }

    /**
     * Reads data from file into {@link ByteBuffer}.
     *
     * @param filename
     * @return byte buffer instance
     */
    //==================================================================================================================
    public static ByteBuffer readFileToBuffer(final File filename) {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename))) {
            return readStreamToBuffer(bis);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads data from file into {@link ByteBuffer}.
     *
     * @param filename
     * @return byte buffer instance
     */
    //==================================================================================================================
    public static ByteBuffer readFileToBuffer(final String filename) {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filename))) {
            return readStreamToBuffer(bis);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads data from {@link InputStream} into {@link ByteBuffer}. Stream left open.
     *
     * @param stream
     * @return byte buffer instance
     */
    //==================================================================================================================
    public static ByteBuffer readStreamToBuffer(final InputStream stream) {
        final ByteBufferOutputStream bbos = new ByteBufferOutputStream();

        try {
            final byte[] buff = new byte[READ_BUFFER_SIZE];
            // A blocking read into a non-empty buffer returns at least one byte or -1, so the size
            // > 0 test ends the loop only at end of stream.
            int size = stream.read(buff);

            while (size > 0) {
                bbos.write(buff, 0, size);
                size = stream.read(buff);
            }
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }

        // Position 0 and limit equal the bytes read. Capacity may be larger.
        return bbos.toByteBuffer();
    }

    /**
     * Reads at most {@code maxBytes} bytes from {@link InputStream} into {@link ByteBuffer}, stopping earlier at the
     * end of the stream. Stream left open, positioned after the bytes read.
     *
     * @param stream
     * @param maxBytes the most bytes to read
     * @return byte buffer instance
     */
    //==================================================================================================================
    public static ByteBuffer readStreamToBuffer(final InputStream stream, final int maxBytes) {
        final byte[] buff = new byte[maxBytes];
        int total = 0;
        try {
            while (total < maxBytes) {
                final int size = stream.read(buff, total, maxBytes - total);
                if (size < 0) {
                    break;
                }
                total += size;
            }
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
        return ByteBuffer.wrap(buff, 0, total);
    }

    /**
     * Read ZipEntry data from open {@link ZipInputStream}.
     *
     * @param zipstream
     * @param entry
     * @return data as byte array
     */
    //==================================================================================================================
    public static byte[] readZipEntry(final ZipInputStream zipstream, final ZipEntry entry) {

        // ZipEntry reports -1 when the size is not stored in the header, so the entry is read to
        // its end instead. Both paths leave the zip stream open so the next entry can be read.
        if (entry.getSize() == -1)
            return readUntilEnd(zipstream);
        else
            return readBytes(zipstream, (int) entry.getSize());
    }

    /**
     * @param stream
     * @param bytes
     * @return exactly 'bytes' bytes; fails if the stream ends earlier
     */
    //==================================================================================================================
    public static byte[] readBytes(final InputStream stream, final int bytes) {
        // Loops because read may return fewer bytes than asked. A count of 0 returns an empty
        // array without reading, and a negative count fails at array creation. EOFException
        // reaches the caller wrapped in RuntimeException.
        try {
            int pos = 0;
            final byte[] data = new byte[bytes];
            int readLength;

            while (pos < bytes) {
                readLength = stream.read(data, pos, bytes - pos);
                if (readLength == -1)
                    throw new EOFException("stream does not contain enough bytes");

                pos += readLength;
            }

            return data;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads exactly 'bytes' count of data from provided {@link InputStream}; fails if the stream ends earlier.
     *
     * @param stream
     * @param bytes
     * @return bytes data
     */
    //==================================================================================================================
    public static ByteBuffer readBytesToBuffer(final InputStream stream, final int bytes) {
        try {
            int pos = 0;
            final byte[] data = new byte[bytes];
            int readLength;

            while (pos < bytes) {
                readLength = stream.read(data, pos, bytes - pos);
                if (readLength == -1)
                    throw new EOFException("stream does not contain enough bytes");

                pos += readLength;
            }

            // Position 0 and limit equal to bytes.
            return ByteBuffer.wrap(data);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copy data available on {@link InputStream} into {@link OutputStream}.
     *
     * @param in
     * @param out
     * @return number of bytes transferred
     */
    //==================================================================================================================
    public static int copyStream(final InputStream in, final OutputStream out) {
        // Neither stream is closed or flushed. A read of 0 bytes simply continues; only -1 stops.
        int bytesRead = 0;
        try {
            final byte[] buff = new byte[WRITE_BUFFER_SIZE];
            int b = in.read(buff);
            while (b >= 0) {
                out.write(buff, 0, b);
                bytesRead += b;

                b = in.read(buff);
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        return bytesRead;
    }

    /**
     * Copy data available on {@link Reader} into {@link Appendable}.
     *
     * @param reader
     * @param writer
     * @return number of characters transferred
     */
    //==================================================================================================================
    public static int copyReader(final Reader reader, final Appendable writer) {
        int charsRead = 0;
        try {
            final char[] buff = new char[WRITE_BUFFER_SIZE];
            int b = reader.read(buff);

            while (b >= 0) {
                // The wrapper does not copy buff. The target must take the characters during
                // append, because the next read overwrites buff.
                writer.append(CharBuffer.wrap(buff, 0, b));
                charsRead += b;

                b = reader.read(buff);
            }

        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        return charsRead;
    }

    /**
     * Copy data available on {@link Reader} into {@link Writer}.
     *
     * @param reader
     * @param writer
     * @return number of characters transferred
     */
    //==================================================================================================================
    public static int copyReader(final Reader reader, final Writer writer) {
        // The writer is neither flushed nor closed, so buffered output may still be pending on
        // return.
        int charsRead = 0;
        try {
            final char[] buff = new char[WRITE_BUFFER_SIZE];
            int b = reader.read(buff);

            while (b >= 0) {
                writer.write(buff, 0, b);
                charsRead += b;

                b = reader.read(buff);
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

        return charsRead;
    }

    /**
     * @param buffer
     * @param stream
     */
    //==================================================================================================================
    public static void writeBufferToStream(final ByteBuffer buffer, final OutputStream stream) {
        // Consumes the buffer: its position ends at its limit. Copying through get() works for
        // direct and read-only buffers, which have no accessible array.
        try {
            final byte[] buff = new byte[WRITE_BUFFER_SIZE];

            while (buffer.hasRemaining()) {
                final int count = Math.min(WRITE_BUFFER_SIZE, buffer.remaining());
                buffer.get(buff, 0, count);

                stream.write(buff, 0, count);
            }
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * @param s
     * @param digestName
     * @return digest string
     */
    //==================================================================================================================
    public static String digestFromStream(final InputStream s, final String digestName) {

        try {
            // Unlike the other readers here, this always closes the stream, even when the
            // algorithm name is unknown. Both failure kinds surface as IllegalStateException.
            final MessageDigest md = MessageDigest.getInstance(digestName);
            final byte[] buff = new byte[StreamUtils.WRITE_BUFFER_SIZE];
            int size = s.read(buff);
            while (size >= 0) {
                md.update(buff, 0, size);
                size = s.read(buff);
            }

            return Hex.bytesToHex(md.digest());
        } catch (final IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot generate " + digestName + " value: " + e.getMessage(), e);
        } finally {
            StreamUtils.close(s);
        }
    }

    /**
     * Update provided {@link ByteBuffer} data to a hash.
     *
     * @param buffer
     * @param digestName
     * @return digest string
     */
    //==================================================================================================================
    public static String digestFromBuffer(final ByteBuffer buffer, final String digestName) {
        try {
            final MessageDigest md = MessageDigest.getInstance(digestName);
            // Digests the bytes from position to limit and leaves the position at the limit, so
            // the caller must rewind before reusing the buffer.
            md.update(buffer);

            return Hex.bytesToHex(md.digest());
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Cannot generate " + digestName + " value: " + e.getMessage(), e);
        }
    }

    /**
     * Closes the specified {@link AutoCloseable} resource.
     *
     * @param closeable
     */
    //==================================================================================================================
    public static void close(final AutoCloseable closeable) {

        // Null is ignored, and close failures are logged, not thrown. This lets callers use
        // close() in finally blocks without masking an earlier exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception e) {
                log.error("Error closing Closeable", e);
            }
        }
    }

    /**
     * Closes the specified {@link InputStream} resource.
     *
     * @param iStream
     */
    //==================================================================================================================
    public static void close(final InputStream iStream) {
        // The cast selects the AutoCloseable overload; without it this call would resolve to
        // itself and recurse.
        close((AutoCloseable) iStream);
    }

    /**
     * Closes the specified {@link OutputStream} resource.
     *
     * @param oStream
     */
    //==================================================================================================================
    public static void close(final OutputStream oStream) {
        close((AutoCloseable) oStream);
    }

    /**
     * Closes the specified {@link Reader} resource.
     *
     * @param reader
     */
    //==================================================================================================================
    public static void close(final Reader reader) {
        close((AutoCloseable) reader);
    }

    /**
     * Closes the specified {@link Writer} resource.
     *
     * @param writer
     */
    //==================================================================================================================
    public static void close(final Writer writer) {
        close((AutoCloseable) writer);
    }

    /**
     * Create a temporary file from the given byte array and prefix/suffix.
     *
     * @param data
     * @param prefix
     * @param suffix
     * @return Temporary file instance.
     * @throws IOException
     */
    public static File createTempFile(final byte[] data, final String prefix, final String suffix) throws IOException {

        FileOutputStream outputStream = null;
        try {
            // File.createTempFile rejects prefixes shorter than three characters with
            // IllegalArgumentException.
            final File outFile = File.createTempFile(prefix, suffix);
            outputStream = new FileOutputStream(outFile);
            outputStream.write(data, 0, data.length);
            outputStream.flush();
            // An explicit close lets write errors raised on close reach the caller. The finally
            // close covers the failure path, and closing again afterwards has no effect.
            outputStream.close();
            return outFile;
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(outputStream);
        }
    }

    /**
     * Delete the specified file.
     *
     * @param file
     */
    public static void deleteFile(final File file) {
        try {
            // A false return from delete() is ignored, and any exception, including a null file,
            // is swallowed.
            file.delete();
        } catch (Exception e) {
            // No exceptions are being thrown as we are just trying to clean up.
        }
    }
}
