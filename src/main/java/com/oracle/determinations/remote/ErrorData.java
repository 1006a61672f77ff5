package com.oracle.determinations.remote;

import java.io.Serializable;

/**
 * {@code ErrorData} encapsulates service error information.
 *
 */
public final class ErrorData implements Serializable {

	/**
	 * Both values are fixed at construction and there are no setters.
	 */
	private final String m_Message;
	private final String m_MessageDetail;

	private static final long serialVersionUID = -3141988555514448463L;

	/**
	 * Constructor.
	 *
	 * @param message the error message.
	 */
	public ErrorData(String message) {
		m_Message = message;
		// Callers of getDetail must handle null for errors built with this constructor.
		m_MessageDetail = null;
	}

	/**
	 * Constructor.
	 *
	 * @param message the error message.
	 * @param detail more specific error detail
	 */
	public ErrorData(String message, String detail) {
		m_Message = message;
		m_MessageDetail = detail;
	}

	/**
	 * Constructor for an error caused by an exception: its message, with the exception as detail.
	 *
	 * @param cause the exception.
	 */
	public ErrorData(Throwable cause) {
		this(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause.toString());
	}

	/**
	 * Gets the error message.
	 *
	 * @return the error message
	 */
	public String getMessage() {
		return m_Message;
	}

	/**
	 * Gets the more specific error detail
	 *
	 * @return the error detail message
	 */
	public String getDetail() {
		return m_MessageDetail;
	}

}
