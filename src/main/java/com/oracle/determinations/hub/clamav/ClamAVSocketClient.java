package com.oracle.determinations.hub.clamav;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Client class for ClamAV's <code>clamd</code> service.
 * 
 * <p>Provides programmatic access to the ClamAV service. The full list of methods is:</p>
 * 
 * <ul>
 * <li><code>ping()</code> - Send a ping command to the service</li>
 * <li><code>version()</code> - Return version information</li>
 * <li><code>stats()</code> - Return service statistics; may block if the service is busy</li>
 * <li><code>reload()</code> - Instruct the service to reload the virus database</li>
 * <li><code>stream(ByteBuffer)</code> - scans the contents of a buffer</li>
 * <li><code>stream(InputStream)</code> - scans arbitrary blocks of data</li>
 * </ul>
 */
public final class ClamAVSocketClient implements ClamAVScanner {
	
	/**
	 * Read-only view so the shared command constants can't be altered; writeBuffer reads through a
	 * duplicate, so their position stays at 0 across calls.
	 */
	private static ByteBuffer readOnlyASCIIBuffer(String data) {
		return ByteBuffer.wrap(data.getBytes(StandardCharsets.US_ASCII)).asReadOnlyBuffer();
	}
	
	/**
	 * The "z" prefix and trailing NUL select clamd's NUL-terminated command form, so replies end
	 * in a NUL that parseResult trims.
	 */
	static private final ByteBuffer PING_BYTES = readOnlyASCIIBuffer("zPING\0");
	static private final ByteBuffer VERSION_BYTES = readOnlyASCIIBuffer("zVERSION\0");
	static private final ByteBuffer STATS_BYTES = readOnlyASCIIBuffer("zSTATS\0");
	static private final ByteBuffer RELOAD_BYTES = readOnlyASCIIBuffer("zRELOAD\0");
	static private final ByteBuffer INSTREAM_BYTES = readOnlyASCIIBuffer("zINSTREAM\0");
	/**
	 * 0xcee is 3310, 0x1388 is 5000 ms (inside the 0 to 60000 range the other constructors accept)
	 * and 0x2000 is 8192 bytes per INSTREAM chunk.
	 */
	static private final int DEFAULT_CLAMD_PORT = 0xcee;
	static private final int DEFAULT_SOCKET_TIMEOUT = 0x1388;
	static private final int CHUNK_LEN = 0x2000;
	
	private final String serverName;
	private final int serverPort, timeout;
	
	/**
	 * Create a new <code>ClamAVSocketClient</code> instance.
	 * @param serverAddress the service address in the form <code>name[:port]</code> -
	 *        does not support IPv6 form for localhost (<code>::1</code>)
	 */
	public ClamAVSocketClient(String serverAddress) {
		
		// Splits at the last colon only when it comes after any ']'. "host:1234" gives port 1234
		// and "[::1]:3310" keeps "[::1]" as the name. "host" or ":80" use the default port, while
		// "::1" splits into ":" and port 1. A non-numeric port throws NumberFormatException.
		final int colon, rbracket;
		if (((colon = serverAddress.lastIndexOf(':')) > 0) && (rbracket = serverAddress.lastIndexOf(']')) < colon) {
			final String portString = serverAddress.substring(colon + 1);
			this.serverName = serverAddress.substring(0, colon);
			this.serverPort = Integer.parseInt(portString);
		} else {
			this.serverName = serverAddress;
			this.serverPort = DEFAULT_CLAMD_PORT;
		}
		
		this.timeout = DEFAULT_SOCKET_TIMEOUT;
		
		// Checked after parsing, so "host:70000" is rejected here.
		if ((this.serverPort < 0) || (this.serverPort > 0xffff)) {
			throw new IllegalArgumentException("port number out of range");
		}
	}
	
	/**
	 * Create a new <code>ClamAVSocketClient</code> instance.
	 * @param serverAddress the service address in the form <code>name[:port]</code> -
	 *        does not support IPv6 form for localhost (<code>::1</code>)
	 * @param timeout the number of milliseconds the IO layer should wait before
	 *        failing a blocking socket operation if no data arrives
	 */
	public ClamAVSocketClient(String serverAddress, int timeout) {
		
		// Same address parsing as the single-argument constructor.
		final int colon, rbracket;
		if (((colon = serverAddress.lastIndexOf(':')) > 0) && (rbracket = serverAddress.lastIndexOf(']')) < colon) {
			final String portString = serverAddress.substring(colon + 1);
			this.serverName = serverAddress.substring(0, colon);
			this.serverPort = Integer.parseInt(portString);
		} else {
			this.serverName = serverAddress;
			this.serverPort = DEFAULT_CLAMD_PORT;
		}
		
		this.timeout = timeout;

		if ((this.serverPort < 0) || (this.serverPort > 0xffff)) {
			throw new IllegalArgumentException("port number out of range");
		}
		
		// A timeout of 0 means blocking reads never time out.
		if ((this.timeout < 0) || (this.timeout > 60000)) {
			throw new IllegalArgumentException("socket timeout out of range");
		}
	}
	
	/**
	 * Create a new <code>ClamAVSocketClient</code> instance.
	 * @param serverName the <code>clamd</code> service host name
	 * @param serverPort the <code>clamd</code> service port
	 * @param timeout the number of milliseconds the IO layer should wait before
	 *        failing a blocking socket operation if no data arrives
	 */
	public ClamAVSocketClient(String serverName, int serverPort, int timeout) {
		this.serverName = Objects.requireNonNull(serverName);
		this.serverPort = serverPort;
		this.timeout = timeout;
		
		if ((serverPort < 0) || (serverPort > 0xffff)) {
			throw new IllegalArgumentException("port number out of range");
		}
		
		if ((timeout < 0) || (timeout > 60000)) {
			throw new IllegalArgumentException("socket timeout out of range");
		}
	}
	
	/**
	 * Send a "ping" command to the service.
	 * @return <code>true</code> if the service responded with <code>PONG</code>
	 */
	@Override
	public boolean ping() throws ClamAVServiceException {
		return "PONG".equals(simpleRequest(PING_BYTES));
	}
	
	/**
	 * Get the service version.
	 * @return a string with version information
	 */
	@Override
	public String version() throws ClamAVServiceException {
		return simpleRequest(VERSION_BYTES);
	}
	
	/**
	 * Get the current service statistics (may block if the service is busy).
	 * @return a string with statistics information
	 */
	public String stats() throws ClamAVServiceException {
		return simpleRequest(STATS_BYTES);
	}
	
	/**
	 * Instruct the service to reload the virus database.
	 * @return <code>true</code> if the service acknowledged
	 */
	public boolean reload() throws ClamAVServiceException {
		return "RELOADING".equals(simpleRequest(RELOAD_BYTES));
	}
	
	/**
	 * Run a scan request against the service using the contents of the specified
	 * <code>ByteBuffer</code>.
	 * @param buff the buffer containing the data which must be scanned
	 * @return either a pass or fail response
	 */
	@Override
	public StreamResponse stream(ByteBuffer buff) throws ClamAVServiceException {
		
		try (Socket socket = openSocket()) {
			
			// INSTREAM frames each chunk with its length as a 4-byte big-endian int; a zero length
			// ends the data.
			final ByteBuffer bbLen = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
			
			// Scans from the start whatever the caller's position; the limit is kept, and the
			// buffer is left consumed up to it.
			buff.rewind();
			
			try (OutputStream os = socket.getOutputStream()) {
				
				writeBuffer(os, INSTREAM_BYTES);
				
				try (InputStream is = socket.getInputStream()) {
					
					// Header and payload share one array so each chunk goes out in a single write.
					// 20000 bytes are sent as chunks of 8192, 8192 and 3616, then the 0
					// terminator.
					final byte[] temp = new byte[CHUNK_LEN + 4];
					final Thread currentThread = Thread.currentThread();
					
					while (buff.hasRemaining()) {
						
						final int len = Math.min(CHUNK_LEN, buff.remaining());
						
						bbLen.rewind();
						bbLen.putInt(len);
						bbLen.flip();
						bbLen.get(temp, 0, 4);
						buff.get(temp, 4, len);
						
						os.write(temp, 0, len + 4);
						
						// Returns without sending the terminator; closing the socket abandons the
						// scan.
						if (currentThread.isInterrupted()) {
							return StreamResponse.INTERRUPTED;
						}

						// if the scan result has arrived, finish early
						if (is.available() > 0) {
							// The service replied before all data was sent, so that reply is read
							// and the rest is never sent.
							return parseStreamResponse(is);
						}
					}
					
					bbLen.rewind();
					bbLen.putInt(0);
					os.write(bbLen.array());
					os.flush();
					
					// parseResult reads until the service closes the connection; a silent service
					// ends in SocketTimeoutException, reported as ClamAVServiceException.
					return parseStreamResponse(is);
				}
			}
			
		} catch (SocketException ex) {
			throw new ClamAVServiceException("Connection error - is the service running and configured? "
					+ ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new ClamAVServiceException("IO exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Run a scan request against the service using the contents of the specified
	 * <code>InputStream</code>.
	 * @param stream the stream containing the data which must be scanned
	 * @return either a pass or fail response
	 */
	@SuppressWarnings("resource")
	@Override
	public StreamResponse stream(InputStream stream) throws ClamAVServiceException {
		
		try (Socket socket = openSocket()) {
			
			final ByteBuffer bbLen = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
			
			try (OutputStream os = socket.getOutputStream()) {
				
				writeBuffer(os, INSTREAM_BYTES);
				
				try (InputStream is = socket.getInputStream()) {
					
					final byte[] temp = new byte[CHUNK_LEN + 4];
					final Thread currentThread = Thread.currentThread();
					
					// The caller's stream is read but left open. Zero-length reads are skipped,
					// since a zero length header would end the request early.
					for (int len = stream.read(temp, 4, CHUNK_LEN); len >= 0; len = stream.read(temp, 4, CHUNK_LEN)) {
						if (len > 0) {
							bbLen.rewind();
							bbLen.putInt(len);
							bbLen.flip();
							bbLen.get(temp, 0, 4);
							os.write(temp, 0, len + 4);
						}
						
						if (currentThread.isInterrupted()) {
							return StreamResponse.INTERRUPTED;
						}

						// if the scan result has arrived, finish early
						if (is.available() > 0) {
							return parseStreamResponse(is);
						}
					}
					
					bbLen.rewind();
					bbLen.putInt(0);
					os.write(bbLen.array());
					os.flush();
					
					return parseStreamResponse(is);
				}
			}
			
		} catch (SocketException ex) {
			throw new ClamAVServiceException("Connection error - is the service running and configured? "
					+ ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new ClamAVServiceException("IO exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * One command per connection. Only IOException is caught, so connection failures get the
	 * generic message here.
	 */
	private String simpleRequest(ByteBuffer command) throws ClamAVServiceException {
		
		try (Socket socket = openSocket()) {
			
			try (OutputStream os = socket.getOutputStream()) {
				
				writeBuffer(os, command);
				
				try (InputStream is = socket.getInputStream()) {
					return parseResult(is);
				}
			}
			
		} catch (IOException ex) {
			throw new ClamAVServiceException("IO exception: " + ex.getMessage(), ex);
		}
	}
	
	private Socket openSocket() throws IOException {
		Socket sock;
		sock = new Socket(this.serverName, this.serverPort);
		// The timeout applies to each blocking read, not to the whole exchange.
		sock.setSoTimeout(this.timeout);
		return sock;
	}
	
	private static void writeBuffer(OutputStream os, ByteBuffer bb) throws IOException {
		
		// Copies from position 0 to the limit, so bb must be at position 0; duplicate() leaves the
		// shared constant's position untouched.
		final byte[] temp = new byte[bb.limit()];
		
		bb.duplicate().get(temp);
		os.write(temp);
	}
	
	private static StreamResponse parseStreamResponse(InputStream is) throws IOException {
		return new StreamResponse(parseResult(is));
	}
	
    private static String parseResult(InputStream is) throws IOException {
		
    	final StringBuilder builder = new StringBuilder();
		final byte[] buff = new byte[1024];
		
		// Collects everything until end of stream. ASCII decodes byte by byte, so a reply split
		// across reads decodes the same.
		for (int sz = is.read(buff); sz >= 0; sz = is.read(buff)) {
			builder.append(new String(buff, 0, sz, StandardCharsets.US_ASCII));
		}
		
		final int len = builder.length();
		if ((len > 0) && (builder.charAt(len - 1) == 0)) {
			// trim trailing null
			builder.setLength(len - 1);
		}
		
		return builder.toString();
	}
}
