package com.oracle.determinations.hub.clamav;

import java.util.Objects;

/**
 * Response content from a ClamAV <code>INSTREAM</code> request.
 */
public final class StreamResponse {
	
	/** Enumeration of possible known ClamAV <code>INSTREAM</code> response codes. */
	public static enum ResponseCode {
		/** Indicates no threats were found in the stream */
		Ok,
		/** Indicates that a threat was found in the stream */
		Found,
		/** Indicates an internal ClamAV error */
		Error,
		/** Indicates an unrecognised response code */
		Other;
	}
	
	/**
	 * Parses as code Error with message "Thread interrupted"; one shared instance is returned for
	 * every interrupted scan.
	 */
	public static final StreamResponse INTERRUPTED = new StreamResponse("Thread interrupted ERROR");
	
	private final String rawResponse;
	private final ResponseCode code;
	private final String message;
	
	/**
	 * The last space-separated word picks the code and is cut off; an unknown word leaves the text
	 * whole with code Other. "stream: OK" gives Ok and "", "stream: Eicar FOUND" gives Found and
	 * "Eicar".
	 */
	StreamResponse(String response) {
		
		this.rawResponse = Objects.requireNonNull(response);
		
		if (response.length() > 0) {
			
			final StringBuilder builder = new StringBuilder(this.rawResponse);
			
			final int idx = response.lastIndexOf(' ');
			
			if (idx > 0) {
				
				final String code = response.substring(idx + 1);
				
				switch (code) {
				case "OK": this.code = ResponseCode.Ok; builder.setLength(idx); break;
				case "FOUND": this.code = ResponseCode.Found; builder.setLength(idx); break;
				case "ERROR": this.code = ResponseCode.Error; builder.setLength(idx); break;
				default: this.code = ResponseCode.Other;
				}
				
			} else {
				this.code = ResponseCode.Other;
			}
			
			// Strips the "name: " prefix only when the first space directly follows the colon, so
			// a prefix containing spaces stays.
			final int colon = builder.indexOf(": ");
			if (colon > 0 && (builder.length() > (colon + 1))) {
				if (builder.indexOf(" ") == (colon + 1)) {
					// strip the leading "name: " prefix from the message
					builder.delete(0, colon + 2);
				}
			} else if (((builder.indexOf(":")) == ((builder.length() - 1))) && builder.indexOf(" ") < 0) {
				// message consists only of the "name:" prefix
				builder.setLength(0);
			}
			
			this.message = builder.toString();
			
		} else {
			// An empty reply, such as a connection closed with no data, gives Other with an empty
			// message.
			this.code = ResponseCode.Other;
			this.message = response;
		}
	}
	
	/**
	 * Get the raw response from the service.
	 * @return the complete response (possibly including a message and response code)
	 */
	public String getRawResponse() {
		return this.rawResponse;
	}
	
	/**
	 * Get the response code.
	 * @return either Ok, Found, Error or Other
	 */
	public ResponseCode getCode() {
		return this.code;
	}
	
	/**
	 * Get the message associated with the response (if any). For most responses
	 * this is an empty string, but for <code>FOUND</code> and <code>ERROR</code>
	 * responses may be more interesting.
	 * @return the message (possibly empty)
	 */
	public String getMessage() {
		return this.message;
	}
	
	@Override
	public String toString() {
		
		final StringBuilder sb = new StringBuilder()
				.append(this.code);
		
		if (this.message.length() > 0) {
			sb.append(": ").append(this.message);
		}
		
		return sb.toString();
	}
}
