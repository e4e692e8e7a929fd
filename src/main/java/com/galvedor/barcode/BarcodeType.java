package com.galvedor.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;

import java.util.Locale;

/**
 * The barcode types a {@link BarcodeBuilder} can generate, each named after
 * its {@code com.google.zxing.BarcodeFormat}.
 */
public enum BarcodeType {
	AZTEC(true), CODABAR(false), CODE_39(false), CODE_93(false),
	CODE_128(false), DATA_MATRIX(true), EAN_13(false), ITF(false),
	PDF_417(true), QR_CODE(true), UPC_A(false), UPC_E(false);

	/** One writer serves every type, as it picks the encoder by format. */
	private static final Writer WRITER = new MultiFormatWriter();

	/** The ZXing format of the same name. */
	public final BarcodeFormat format;
	/** The name in lower case, the type part of a barcode URN. */
	public final String lowerCase;
	/** Whether the SVG is drawn from the whole matrix, not its first row. */
	public final boolean isTwoDimensional;

	BarcodeType(boolean twoDimensional) {
		format = BarcodeFormat.valueOf(name());
		lowerCase = name().toLowerCase(Locale.ENGLISH);
		isTwoDimensional = twoDimensional;
	}

	/**
	 * Returns a writer that encodes this type's {@link #format}.
	 * 
	 * @return the barcode writer
	 */
	public Writer getWriter() {
		return WRITER;
	}

	/**
	 * Returns a new, non-validating builder of this type.
	 * 
	 * @return the builder
	 */
	public BarcodeBuilder builder() {
		return new BarcodeBuilder(this);
	}
}
