package com.galvedor.barcode;

import com.galvedor.Utilities;

/**
 * A barcode URN in the namespace <i>iz-barcode</i> together with the
 * {@link BarcodeBuilder} it represents.
 */
public final class BarcodeURN {
	/** The start of every barcode URN. */
	static final String PREFIX = "urn:iz-barcode:";

	private final String urn;
	private final BarcodeBuilder builder;

	/** Creates a {@code BarcodeURN} of a URN string and its builder. */
	BarcodeURN(String urn, BarcodeBuilder builder) {
		this.urn = urn;
		this.builder = builder;
	}

	/**
	 * Reads a URN of the form <i>{@code
	 * urn:iz-barcode:<barcodetype>:<text>:<name>=<value>...}</i>, as written
	 * by {@link BarcodeBuilder#asURNString()}, back into a non-validating
	 * builder.
	 * 
	 * @param urn
	 *            the URN string
	 * @throws BarcodeException
	 *             if the prefix, type or text is missing or unknown, the text
	 *             has a malformed escape, or a parameter is invalid
	 */
	public BarcodeURN(String urn) throws BarcodeException {
		if (!urn.startsWith(PREFIX))
			throw new BarcodeException(
					"Not an iz-barcode URN (no \"" + PREFIX + "\"): " + urn);
		int typeEnd = urn.indexOf(':', PREFIX.length());
		if (typeEnd < 0)
			throw new BarcodeException("Missing barcode text in URN: " + urn);
		String typeName = urn.substring(PREFIX.length(), typeEnd);
		BarcodeType type = null;
		for (BarcodeType t : BarcodeType.values())
			if (t.lowerCase.equals(typeName))
				type = t;
		if (type == null)
			throw new BarcodeException("Unknown barcode type \"" + typeName
					+ "\" in URN: " + urn);
		// The encoded text holds no ':', so the next one starts the parameters
		int textEnd = urn.indexOf(':', typeEnd + 1);
		if (textEnd < 0)
			textEnd = urn.length();
		if (textEnd == typeEnd + 1)
			throw new BarcodeException("Missing barcode text in URN: " + urn);
		String text;
		try {
			text = Utilities.decodeURIComponent(
					urn.substring(typeEnd + 1, textEnd));
		} catch (IllegalArgumentException e) {
			throw new BarcodeException(
					"Malformed % escape in the text of URN: " + urn, e);
		}
		this.urn = urn;
		builder = new BarcodeBuilder(type, text, urn.substring(textEnd));
	}

	/**
	 * Returns a copy of the builder, so later changes to it leave this URN
	 * matching.
	 * 
	 * @return a clone of the builder this URN represents
	 */
	public BarcodeBuilder getBuilder() {
		return builder.clone();
	}

	/** Returns the URN string. */
	@Override
	public String toString() {
		return urn;
	}
}
