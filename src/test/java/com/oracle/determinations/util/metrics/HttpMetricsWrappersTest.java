/*
 * Drives both metrics wrappers over hand-built servlet fakes: a proxy request whose input stream
 * reads a fixed byte array, and a proxy response whose stream and writer both write into one
 * shared buffer. The request test reads a multibyte UTF-8 body one character at a time and expects
 * the byte count rather than the character count. The response test mixes writer and stream output
 * in one count, then checks the status the wrapper reports after an error.
 */
package com.oracle.determinations.util.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The request and response wrappers of the metrics filter count the body bytes that pass.
 */
class HttpMetricsWrappersTest
{
	private static HttpServletRequest request(byte[] body, String encoding)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream()
		{
			public int read()
			{
				return in.read();
			}

			public boolean isFinished()
			{
				// Reports finished once the array has no bytes left, which is at once for an empty
				// body.
				return in.available() == 0;
			}

			public boolean isReady()
			{
				return true;
			}

			public void setReadListener(ReadListener listener)
			{
			}
		};

		// Only getInputStream and getCharacterEncoding return values; any other request method
		// yields null.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getInputStream":
							return stream;
						case "getCharacterEncoding":
							return encoding;
						default:
							return null;
					}
				});
	}

	private static class FakeResponse
	{
		/**
		 * The writer and the output stream both write into this buffer, so the test can read back
		 * what either produced.
		 */
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		int status = 200;
		PrintWriter writer;

		HttpServletResponse proxy()
		{
			ServletOutputStream stream = new ServletOutputStream()
			{
				public void write(int b)
				{
					body.write(b);
				}

				public boolean isReady()
				{
					return true;
				}

				public void setWriteListener(WriteListener listener)
				{
				}
			};

			return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
						switch (method.getName())
						{
							case "getOutputStream":
								return stream;
							case "getWriter":
								if (writer == null)
									writer = new PrintWriter(new java.io.OutputStreamWriter(body, StandardCharsets.UTF_8));
								return writer;
							case "getCharacterEncoding":
								return "UTF-8";
							case "setStatus":
							case "sendError":
								// setStatus and sendError both carry the code as their first
								// argument, so either call changes what getStatus returns.
								status = (Integer) args[0];
								return null;
							case "getStatus":
								return status;
							default:
								return null;
						}
					});
		}
	}

	@Test
	void countsTheRequestBodyReadThroughTheReader() throws Exception
	{
		// The ë takes two bytes in UTF-8, so this 14-character body is 15 bytes, and the byte
		// count must be 15.
		byte[] body = "{\"name\":\"Zoë\"}".getBytes(StandardCharsets.UTF_8);
		HttpServletRequestMetricsWrapper wrapper = new HttpServletRequestMetricsWrapper(request(body, "UTF-8"));

		StringBuilder read = new StringBuilder();
		int c;
		// getReader is called on every pass, so the loop reads the whole body only if the wrapper
		// returns the same reader each time.
		while ((c = wrapper.getReader().read()) >= 0)
		{
			read.append((char) c);
		}

		assertEquals("{\"name\":\"Zoë\"}", read.toString());
		assertEquals(body.length, wrapper.getBytesRead());
	}

	@Test
	void countsTheResponseBytesOfWriterAndStreamAndReportsTheStatus() throws Exception
	{
		FakeResponse fake = new FakeResponse();
		HttpServletResponseMetricsWrapper wrapper = new HttpServletResponseMetricsWrapper(fake.proxy());

		wrapper.getWriter().print("héllo");
		// The PrintWriter buffers, so its bytes reach the count only after the flush; "héllo" is 5
		// characters but 6 bytes, because é takes two.
		wrapper.getWriter().flush();
		assertEquals(6, wrapper.getBytesWritten());
		assertEquals("héllo", fake.body.toString(StandardCharsets.UTF_8));

		wrapper.getOutputStream().write(new byte[] { 1, 2, 3 }, 0, 3);
		// The 3 stream bytes add to the 6 writer bytes, giving 9 across both paths.
		assertEquals(9, wrapper.getBytesWritten());

		// FakeResponse starts at status 200, and sendError sets the status to 500.
		assertEquals(200, wrapper.getResponseCode());
		wrapper.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		assertEquals(500, wrapper.getResponseCode());
	}
}
