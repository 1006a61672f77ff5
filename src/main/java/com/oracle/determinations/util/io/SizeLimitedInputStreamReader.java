package com.oracle.determinations.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;

/**
 * Extension of the {@link java.io.InputStreamReader} class, which puts a limit on the total number of bytes read from the stream.
 * Though not exact, the size specified is the maximum number of bytes allowed to be read from the wrapped {@link InputStream}.
 */
public class SizeLimitedInputStreamReader extends InputStreamReader {

  private static final long BYTES_PER_MB = 1024 * 1024;

  private final int maximumSizeMB;
  private final long maximumSizeB;

  private long totalBytesRead = 0l;

  /**
   * Construct new {@code SizeLimitedInputStreamReader} for specified {@link InputStream} and specified size.
   *
   * @param inputStream   {@link InputStream} to wrap
   * @param maximumSizeMB maximum number of bytes (MB) to read
   */
  public SizeLimitedInputStreamReader(final InputStream inputStream, final int maximumSizeMB) {
    super(inputStream);
    this.maximumSizeMB = maximumSizeMB;
    // BYTES_PER_MB is long, so the product is computed in long and large MB values do not wrap; 5
    // gives 5242880.
    this.maximumSizeB = maximumSizeMB * BYTES_PER_MB;
  }

  /**
   * Construct new {@code SizeLimitedInputStreamReader} for specified {@link InputStream}, character set and size.
   *
   * @param inputStream   {@link InputStream} to wrap
   * @param charsetName   name of the character set of the stream
   * @param maximumSizeMB maximum number of bytes (MB) to read
   * @throws java.io.UnsupportedEncodingException the character set is not supported
   */
  public SizeLimitedInputStreamReader(final InputStream inputStream, final String charsetName, final int maximumSizeMB)
      throws java.io.UnsupportedEncodingException {
    super(inputStream, charsetName);
    this.maximumSizeMB = maximumSizeMB;
    this.maximumSizeB = maximumSizeMB * BYTES_PER_MB;
  }

  /**
   * Increments the total bytes read count and throws excepion if maximum size is exceeded.
   *
   * @param bytesRead number of bytes read
   * @throws IOException maximum number of bytes exceeded
   */
  private void addToTotalBytesRead(final long bytesRead) throws IOException {
    // The count is taken after the read, so the read that crosses the limit has already consumed
    // its data before the exception. The total can overshoot by up to one request. Each unit
    // counted is a char returned, not a byte taken from the stream.
    totalBytesRead += bytesRead;

    // Throw exception if maximum bytes exceeded.
    if (totalBytesRead > this.maximumSizeB) throw new IOException("Maximum size of " + this.maximumSizeMB + "MB has been exceeded");
  }

  // Customize read methods: They will throw an exception if reading more than the maximum number of bytes is attempted.
  //==================================================================================================================

  @Override
  public int read() throws IOException {
    final int i = super.read();
    if (i != -1) this.addToTotalBytesRead(1l);
    return i;
  }

  @Override
  public int read(final char[] cbuf, final int offset, final int length) throws IOException {
    final int n = super.read(cbuf, offset, length);
    if (n > 0) this.addToTotalBytesRead(n);
    return n;
  }

  @Override
  public int read(final char[] cbuf) throws IOException {
    final int n = super.read(cbuf, 0, cbuf.length);
    if (n > 0) this.addToTotalBytesRead(n);
    return n;
  }

  @Override
  public int read(final CharBuffer target) throws IOException {
    final int n = super.read(target);
    if (n > 0) this.addToTotalBytesRead(n);
    return n;
  }

  // Customize other methods for completion sake
  //==================================================================================================================

  @Override
  public void reset() throws IOException {
    super.reset();
    this.totalBytesRead = 0l;
  }

  @Override
  public boolean markSupported() {
    // Mark is refused so the reader cannot be rewound to re-read data under a reset count.
    return false;
  }

  @Override
  public void mark(final int readAheadLimit) throws IOException {
    throw new IOException("Mark is not supported");
  }

  @Override
  public long skip(final long n) throws IOException {
    // Skipped characters count toward the limit too, through the overridden read, so skipping cannot be used to read past it.
    return super.skip(n);
  }
}
