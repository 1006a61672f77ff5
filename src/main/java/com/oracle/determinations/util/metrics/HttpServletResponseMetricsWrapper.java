package com.oracle.determinations.util.metrics;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Counts the bytes of the response body that the servlet writes, through its output stream or its
 * writer, and reports the response's status code.
 */
public class HttpServletResponseMetricsWrapper extends HttpServletResponseWrapper
{
	private long bytesWritten = 0;
	private ServletOutputStream countingStream;
	private PrintWriter writer;

	public HttpServletResponseMetricsWrapper(HttpServletResponse response)
	{
		super(response);
	}

	/**
	 * @return the number of body bytes written so far
	 */
	public long getBytesWritten()
	{
		return bytesWritten;
	}

	/**
	 * @return the status code of the response (200 unless another was set)
	 */
	public int getResponseCode()
	{
		return getStatus();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException
	{
		if (countingStream == null)
		{
			final ServletOutputStream out = super.getOutputStream();

			countingStream = new ServletOutputStream()
			{
				@Override
				public void write(int b) throws IOException
				{
					out.write(b);
					bytesWritten++;
				}

				@Override
				public void write(byte[] buf, int off, int len) throws IOException
				{
					out.write(buf, off, len);
					bytesWritten += len;
				}

				@Override
				public void flush() throws IOException
				{
					out.flush();
				}

				@Override
				public void close() throws IOException
				{
					out.close();
				}

				@Override
				public boolean isReady()
				{
					return out.isReady();
				}

				@Override
				public void setWriteListener(WriteListener listener)
				{
					out.setWriteListener(listener);
				}
			};
		}

		return countingStream;
	}

	/**
	 * The container's writer, counting the bytes its characters take in the response's encoding.
	 */
	@Override
	public PrintWriter getWriter() throws IOException
	{
		if (writer == null)
		{
			final PrintWriter out = super.getWriter();
			String encoding = getCharacterEncoding();
			final Charset charset = encoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding);

			writer = new PrintWriter(new Writer()
			{
				@Override
				public void write(char[] buf, int off, int len)
				{
					out.write(buf, off, len);
					bytesWritten += new String(buf, off, len).getBytes(charset).length;
				}

				@Override
				public void flush()
				{
					out.flush();
				}

				@Override
				public void close()
				{
					out.close();
				}
			});
		}

		return writer;
	}
}
