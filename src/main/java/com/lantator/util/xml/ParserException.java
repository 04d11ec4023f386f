package com.lantator.util.xml;

/**
 *	This exception is thrown whenever any kind of parser error occurs.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept in a field of its own, separate from Throwable's cause; getException returns it.
	 */
	private Exception cause;

	/**
	 *	Creates a new exception object instance.
	 */
	public ParserException() {
		super();
	}

	/**
	 *	Creates a new exception with a detail message.
	 */
	public ParserException(String msg) {
		super(msg);
	}

	/**
	 *	Creates a new exception with a previous exception.
	 */
	public ParserException(Exception cause) {
		super();
		this.cause = cause;
	}

	/**
	 *	Creates a new exception with a detail message and a previous exception.
	 */
	public ParserException(String msg, Exception cause) {
		super(msg);
		this.cause = cause;
	}

	public String getMessage() {
		String msg = super.getMessage();
		// With no message of its own, the message of the wrapped exception is used.
		if (msg == null && cause != null) {
			return cause.getMessage();
		}
		return msg;
	}

	public String toString() {
		// When a cause is present, the text shows only the cause, not this exception.
		if (cause != null) {
			return cause.toString();
		}
		return super.toString();
	}

	/**
	 *	Returns the internal exception object; maybe <code>null</code> .
	 */
	public Exception getException() {
		return cause;
	}
}
