/*
 * Checks BarcodeBuilder end to end: setters and their checks against the type, URN output and its
 * round trip through BarcodeURN, SVG and raster output, image writing, equality and cloning, and
 * the failure of each generator when no text is set. Each test starts from a fresh builder got
 * from BarcodeType.builder(). The darkPixels helper lets SVG squares and image pixels be compared
 * one for one.
 */
package com.galvedor.barcode;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.EncodeHintType;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarcodeBuilderTest {

	/**
	 * The first block checks that validated hints do reach the writer. The later blocks check that
	 * a validating builder rejects a value that does not fit the type, and that a non-validating
	 * one drops it.
	 */
	@Test
	void settersApplyHintsAndValidateThemAgainstTheType() {
		// Version 5 is 37 modules wide, so the hints reach the writer
		BarcodeBuilder qr = BarcodeType.QR_CODE.builder().validate(true)
				.text("hi").version(5).margin(0).charset("UTF-8")
				.errorCorrection(ErrorCorrectionLevel.H);
		assertDoesNotThrow(() -> assertEquals(37,
				qr.asBufferedImage().getWidth()));
		assertEquals(ErrorCorrectionLevel.H, qr.getErrorCorrection());

		BarcodeBuilder ean = BarcodeType.EAN_13.builder().validate(true);
		assertThrows(BarcodeValidationException.class,
				() -> ean.text("letters"));
		assertThrows(BarcodeValidationException.class,
				() -> ean.shape(SymbolShapeHint.FORCE_SQUARE));
		// Layers apply to Aztec, so a QR builder that validates rejects them.
		assertThrows(BarcodeValidationException.class, () -> qr.layers(3));
		assertThrows(BarcodeValidationException.class, () -> qr.version(41));
		assertThrows(BarcodeValidationException.class,
				() -> qr.charset("no-such-charset"));
		assertThrows(BarcodeValidationException.class,
				() -> BarcodeType.PDF_417.builder().validate(true)
						.dimensions(5, 2, 3, 10));
		// Without validation a setter that does not apply is ignored
		ean.validate(false).text("letters").compact(true);
		// The ignored setters never create a hint map, so none exists.
		assertNull(ean.getHints());

		// These ranges are checked with validation off too, so the builders here never call
		// validate(true).
		assertThrows(IllegalArgumentException.class, () -> ean.size(-1));
		assertThrows(IllegalArgumentException.class,
				() -> BarcodeType.AZTEC.builder().errorCorrection(101));
		assertThrows(IllegalArgumentException.class,
				() -> BarcodeType.PDF_417.builder().errorCorrection(9));
	}

	@Test
	void urnNamesTypeEncodedTextSizeAndHintsInOrder()
			throws BarcodeException {
		BarcodeBuilder qr = BarcodeType.QR_CODE.builder().text("hi").size(100)
				.errorCorrection(ErrorCorrectionLevel.Q);
		assertEquals(
				"urn:iz-barcode:qr_code:hi:width=100:height=100:errorcorrection=q",
				qr.asURNString());
		assertEquals("urn:iz-barcode:pdf_417:Hello%3A%20world%2F%C3%BC"
				+ ":compact=true:compaction=byte:dimensions=2,5,3,30",
				BarcodeType.PDF_417.builder().text("Hello: world/ü")
						.dimensions(2, 5, 3, 30).compaction(Compaction.BYTE)
						.compact(true).asURNString());

		// Making the URN leaves qr validating, while the URN's builder matches a non-validating
		// clone.
		BarcodeURN urn = qr.validate(true).asURN();
		assertEquals(qr.asURNString(), urn.toString());
		// equals takes the validating flag into account, so the clone must have validation
		// switched off to match.
		assertEquals(qr.clone().validate(false), urn.getBuilder());
		assertTrue(qr.isValidating());
		// The URN keeps its own copy of the builder
		urn.getBuilder().size(5);
		assertEquals(100, urn.getBuilder().getWidth());
	}

	@Test
	void svgHasOneSquarePerDarkModule() throws BarcodeException {
		BarcodeBuilder qr = BarcodeType.QR_CODE.builder().text("hi")
				.margin(0);
		// With margin 0 the QR output is expected to be 21 units square, one unit per module.
		String svg = qr.asSVG();
		assertTrue(svg.contains("width=\"21px\" height=\"21px\" "
				+ "viewBox=\"0 0 21 21\"><path d=\""));
		// Splitting on a marker and subtracting one counts its occurrences. Here it shows that all
		// dark modules share one path element.
		assertEquals(1, svg.split("<path").length - 1);
		// Each dark module is drawn as one unit square, "h1v1h-1z". The image has one pixel per
		// module, so the two counts must be equal.
		assertEquals(darkPixels(qr.asBufferedImage()),
				svg.split("h1v1h-1z").length - 1);

		BarcodeBuilder ean = BarcodeType.EAN_13.builder().text("590123412345")
				.margin(0).size(190, 60);
		String linear = ean.asSVG();
		assertTrue(linear.contains("width=\"190px\" height=\"60px\" "
				+ "viewBox=\"0 0 190 1\" preserveAspectRatio=\"none\">"));
		// A height of 1 gives a single-row image that lines up with the one-unit-high viewBox of
		// the linear SVG.
		assertEquals(darkPixels(ean.size(190, 1).asBufferedImage()),
				linear.split("h1v1h-1z").length - 1);
	}

	@Test
	void bufferedImageHasTheRequestedSize() throws BarcodeException {
		BufferedImage image = BarcodeType.DATA_MATRIX.builder().text("hi")
				.size(120, 80).asBufferedImage();
		assertEquals(120, image.getWidth());
		assertEquals(80, image.getHeight());
		assertTrue(darkPixels(image) > 0);
	}

	@Test
	void imagesAreWrittenToStreamsAndFiles(@TempDir Path dir)
			throws Exception {
		BarcodeBuilder code = BarcodeType.CODE_128.builder().text("abc")
				.size(100, 30);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		code.toOutputStream(png);
		BufferedImage read = ImageIO
				.read(new ByteArrayInputStream(png.toByteArray()));
		// The PNG is read back and compared by dark pixel count, which checks that the stream
		// holds the same picture.
		assertEquals(darkPixels(code.asBufferedImage()), darkPixels(read));

		File jpg = code.toFile("jpg", dir.resolve("code.jpg").toFile());
		assertEquals(30, ImageIO.read(jpg).getHeight());
		assertEquals(100, ImageIO.read(code.toFile(dir.resolve("c.png")
				.toFile())).getWidth());
		// An unknown image format name makes both writers fail with IOException.
		assertThrows(IOException.class,
				() -> code.toOutputStream("nosuch", png));
		assertThrows(IOException.class,
				() -> code.toFile("nosuch", dir.resolve("x").toFile()));
	}

	@Test
	void buildersDescribeCompareAndCopyThemselves() {
		BarcodeBuilder pdf = BarcodeType.PDF_417.builder().text("x")
				.errorCorrection(2).dimensions(2, 5, 3, 30);
		// Width and height were never set, so they are written empty.
		assertEquals("format=PDF_417,text=x,width=,height=,errorcorrection=2"
				+ ",dimensions=[2,5,3,30]", pdf.getParamsString());
		assertEquals(BarcodeBuilder.class.getName() + "["
				+ pdf.getParamsString() + "]", pdf.toString());
		// An integer level is not an ErrorCorrectionLevel
		assertNull(pdf.getErrorCorrection());

		BarcodeBuilder copy = pdf.clone();
		assertEquals(pdf, copy);
		assertEquals(pdf.hashCode(), copy.hashCode());
		copy.margin(3);
		assertNotEquals(pdf, copy);
		// The clone owns its own hint map, so setting its margin leaves the original's map as it
		// was.
		assertFalse(pdf.getHints().containsKey(EncodeHintType.MARGIN));
		// Clearing the map returned by getHints leaves the builder's margin in place, so that map
		// is a copy.
		copy.getHints().clear();
		assertEquals(3, copy.getHints().get(EncodeHintType.MARGIN));
		// Switching on validation alone is enough to make a clone unequal.
		assertNotEquals(pdf, pdf.clone().validate(true));

		// A hint set and cleared leaves an empty map, equal to none
		BarcodeBuilder cleared = BarcodeType.QR_CODE.builder().text("x")
				.margin(1).margin(-1);
		BarcodeBuilder plain = BarcodeType.QR_CODE.builder().text("x");
		assertEquals(plain, cleared);
		assertEquals(plain.hashCode(), cleared.hashCode());
		assertNull(cleared.getHints());
	}

	@Test
	void everyGeneratorFailsWithoutText(@TempDir Path dir) {
		// Every output method, the URN string included, throws BarcodeException when no text has
		// been set.
		BarcodeBuilder none = BarcodeType.QR_CODE.builder();
		assertThrows(BarcodeException.class, none::asURNString);
		assertThrows(BarcodeException.class, none::asURN);
		assertThrows(BarcodeException.class, none::asSVG);
		assertThrows(BarcodeException.class, none::asBufferedImage);
		assertThrows(BarcodeException.class,
				() -> none.toOutputStream(new ByteArrayOutputStream()));
		assertThrows(BarcodeException.class,
				() -> none.toFile(dir.resolve("none.png").toFile()));
	}

	/**
	 * Counts pixels whose lowest RGB byte, the blue channel, is below 128. In the black-and-white
	 * images the builder writes, that byte picks out the black pixels.
	 */
	private static int darkPixels(BufferedImage image) {
		int dark = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFF) < 128)
					dark++;
		return dark;
	}
}
