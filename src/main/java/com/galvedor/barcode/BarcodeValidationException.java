package com.galvedor.barcode;

/**
 * Thrown by a validating {@link BarcodeBuilder} when a value does not apply
 * to its {@link BarcodeType}. Unchecked, since the setters throw it.
 */
public class BarcodeValidationException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a {@code BarcodeValidationException} with the given message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public BarcodeValidationException(String message) {
		super(message);
	}

	/**
	 * Creates a {@code BarcodeValidationException} with the given message
	 * and cause.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the failure that caused this exception
	 */
	public BarcodeValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
