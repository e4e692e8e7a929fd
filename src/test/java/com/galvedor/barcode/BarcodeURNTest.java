/*
 * Reads URN strings back through BarcodeURN for every barcode type and each hint kind, and checks
 * that writing the result again gives the same string. It also checks that the text is decoded and
 * that a '+' stays a '+'. Malformed URNs are checked for a message that names the fault.
 */
package com.galvedor.barcode;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class BarcodeURNTest {

	@Test
	void everyTypeAndHintReadsBackToTheSameURN() throws BarcodeException {
		// The text holds a '+', a ':', a '/' and a non-ASCII letter. Together these reach each
		// escape path of the encoder and the '+' handling of the decoder.
		String text = "a+b: c/ü";
		List<BarcodeBuilder> builders = List.of(
				BarcodeType.QR_CODE.builder().text(text).size(80)
						.errorCorrection(ErrorCorrectionLevel.H).version(3)
						.charset("ISO-8859-1").margin(2),
				BarcodeType.AZTEC.builder().text(text).layers(-3)
						.errorCorrection(40),
				BarcodeType.PDF_417.builder().text(text).compact(true)
						.compaction(Compaction.BYTE).dimensions(2, 8, 3, 40),
				// A fixed size: each minimum equals its maximum
				BarcodeType.PDF_417.builder().text(text).dimensions(4, 4, 9, 9),
				BarcodeType.DATA_MATRIX.builder().text(text)
						.shape(SymbolShapeHint.FORCE_RECTANGLE),
				BarcodeType.CODABAR.builder().text("A123B").size(0, 20),
				BarcodeType.CODE_39.builder().text("ABC"),
				BarcodeType.CODE_93.builder().text("ABC"),
				BarcodeType.CODE_128.builder().text("a: b/c"),
				BarcodeType.EAN_13.builder().text("590123412345"),
				BarcodeType.ITF.builder().text("1234"),
				BarcodeType.UPC_A.builder().text("01234567890"),
				BarcodeType.UPC_E.builder().text("0123456").margin(0));
		// Each URN must survive parsing unchanged, rebuild into a builder that writes the same
		// string, and give a non-validating builder.
		for (BarcodeBuilder b : builders) {
			String urn = b.asURNString();
			BarcodeURN read = new BarcodeURN(urn);
			assertEquals(urn, read.toString());
			assertEquals(urn, read.getBuilder().asURNString());
			assertFalse(read.getBuilder().isValidating());
		}
		assertEquals(text, new BarcodeURN(builders.get(0).asURNString())
				.getBuilder().getText());
		// Hints are lower-cased alike under any default locale
		Locale defaultLocale = Locale.getDefault();
		try {
			// Under Turkish rules, lower-casing 'I' gives a dotless i, so any lower-casing that
			// followed the default locale would change the URN.
			Locale.setDefault(Locale.forLanguageTag("tr-TR"));
			String urn = builders.get(0).asURNString();
			assertEquals(urn, new BarcodeURN(urn).toString());
		} finally {
			Locale.setDefault(defaultLocale);
		}
		// A plain '+' is not read as a space
		assertEquals("a+b", new BarcodeURN("urn:iz-barcode:qr_code:a+b")
				.getBuilder().getText());
	}

	@Test
	void malformedURNsThrowNamingTheProblem() {
		assertMessage("Not an iz-barcode URN", "urn:isbn:0451450523");
		assertMessage("Unknown barcode type \"qr\"", "urn:iz-barcode:qr:hi");
		assertMessage("Missing barcode text", "urn:iz-barcode:qr_code");
		// An empty text between the type and the first parameter counts as missing.
		assertMessage("Missing barcode text",
				"urn:iz-barcode:qr_code::width=10");
		// "%4" is an incomplete escape, which the decoder rejects and the parser wraps in a
		// BarcodeException.
		assertMessage("Malformed % escape", "urn:iz-barcode:qr_code:a%4");
		assertMessage("Invalid numerical value for parameter \"width=abc\"",
				"urn:iz-barcode:qr_code:hi:width=abc");
		// Parameters are validated against the type
		assertMessage("Invalid value for parameter \"layers=2\"",
				"urn:iz-barcode:qr_code:hi:layers=2");
	}

	/**
	 * The actual message is passed as the failure text, so a mismatch shows what was thrown.
	 */
	private static void assertMessage(String expected, String urn) {
		BarcodeException e = assertThrows(BarcodeException.class,
				() -> new BarcodeURN(urn));
		assertTrue(e.getMessage().contains(expected), e.getMessage());
	}
}
