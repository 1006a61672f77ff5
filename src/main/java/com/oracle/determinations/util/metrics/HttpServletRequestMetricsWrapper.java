/*
 * Wraps a request so that every read of the body goes through one counting stream. getReader
 * decodes that same stream, so bytes read as characters are counted too, and getBytesRead reports
 * the running total. The stream and the reader are each made on the first call and reused after
 * that.
 */
package com.oracle.determinations.util.metrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Counts the bytes of the request body that the servlet reads, through its input stream or its
 * reader.
 */
public class HttpServletRequestMetricsWrapper extends HttpServletRequestWrapper
{
	/**
	 * Counts bytes as they leave the underlying stream, not characters, so a reader's read-ahead
	 * can raise it before the servlet consumes them.
	 */
	private long bytesRead = 0;
	private ServletInputStream countingStream;
	private BufferedReader reader;

	public HttpServletRequestMetricsWrapper(HttpServletRequest request)
	{
		super(request);
	}

	/**
	 * @return the number of body bytes read so far
	 */
	public long getBytesRead()
	{
		return bytesRead;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException
	{
		if (countingStream == null)
		{
			final ServletInputStream in = super.getInputStream();

			countingStream = new ServletInputStream()
			{
				@Override
				public int read() throws IOException
				{
					int b = in.read();

					// A return of -1 marks end of stream and must not be counted.
					if (b >= 0)
					{
						bytesRead++;
					}

					return b;
				}

				@Override
				public int read(byte[] buf, int off, int len) throws IOException
				{
					int n = in.read(buf, off, len);

					// Only a positive n is added, so -1 at end of stream and 0 from a zero-length
					// read leave the total unchanged; for example, a 10-byte read followed by -1
					// adds 10.
					if (n > 0)
					{
						bytesRead += n;
					}

					return n;
				}

				@Override
				public boolean isFinished()
				{
					return in.isFinished();
				}

				@Override
				public boolean isReady()
				{
					return in.isReady();
				}

				@Override
				public void setReadListener(ReadListener listener)
				{
					in.setReadListener(listener);
				}

				@Override
				public void close() throws IOException
				{
					in.close();
				}
			};
		}

		return countingStream;
	}

	@Override
	public BufferedReader getReader() throws IOException
	{
		if (reader == null)
		{
			String encoding = getCharacterEncoding();
			// With no declared encoding, ISO-8859-1 is used; an unknown encoding name makes
			// Charset.forName throw.
			Charset charset = encoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding);
			// Calls this class's getInputStream rather than super's, so that text read through the
			// reader is also counted.
			reader = new BufferedReader(new InputStreamReader(getInputStream(), charset));
		}

		return reader;
	}
}
