package com.galvedor.barcode;

/**
 * Thrown when a barcode cannot be generated or its parameters cannot be
 * parsed.
 */
public class BarcodeException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a {@code BarcodeException} with the given message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public BarcodeException(String message) {
		super(message);
	}

	/**
	 * Creates a {@code BarcodeException} with the given message and cause.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the failure that caused this exception
	 */
	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
