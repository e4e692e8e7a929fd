package com.galvedor.barcode;

/**
 * A barcode URN in the namespace <i>iz-barcode</i> together with the
 * {@link BarcodeBuilder} it represents.
 */
public final class BarcodeURN {
	private final String urn;
	private final BarcodeBuilder builder;

	/** Creates a {@code BarcodeURN} of a URN string and its builder. */
	BarcodeURN(String urn, BarcodeBuilder builder) {
		this.urn = urn;
		this.builder = builder;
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
