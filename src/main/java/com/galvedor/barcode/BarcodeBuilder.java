package com.galvedor.barcode;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.galvedor.Utilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

/**
 * A builder for barcodes generated with the {@code com.google.zxing} classes.
 * <p>
 * Setter methods return the builder so they can be chained. When
 * {@link #validate(boolean) validating} is on, setters throw a
 * {@code BarcodeValidationException} for values that do not apply to the
 * {@link BarcodeType}.
 * <p>
 * The barcode can be produced as a URN string, an SVG string, a
 * {@code BufferedImage}, or written as an image to a stream or file. All
 * generation errors are rethrown as {@code BarcodeException}s.
 */
public final class BarcodeBuilder implements Serializable, Cloneable {
	private static final long serialVersionUID = 3487306102027295909L;

	/** Pairs of hint type and parameter name, in output order. */
	private static final Object[] HINT_NAMES = new Object[] {
			EncodeHintType.ERROR_CORRECTION, "errorcorrection",
			EncodeHintType.CHARACTER_SET, "charset",
			EncodeHintType.DATA_MATRIX_SHAPE, "shape", EncodeHintType.MARGIN,
			"margin", EncodeHintType.PDF417_COMPACT, "compact",
			EncodeHintType.PDF417_COMPACTION, "compaction",
			EncodeHintType.PDF417_DIMENSIONS, "dimensions",
			EncodeHintType.AZTEC_LAYERS, "layers", EncodeHintType.QR_VERSION,
			"version" };

	final BarcodeType barcodeType;
	/**
	 * Indicates whether the setters validate their values.
	 */
	boolean validating;

	String text;
	/** Preferred width in pixels, 0 if not set. */
	private int width;
	/** Preferred height in pixels, 0 if not set. */
	private int height;
	private HashMap<EncodeHintType, Object> hints;

	/** Creates an unvalidated {@code BarcodeBuilder} of the designated type. */
	BarcodeBuilder(BarcodeType type) {
		barcodeType = type;
	}

	/**
	 * Creates a {@code BarcodeBuilder} of the designated {@link BarcodeType}
	 * from the specified {@code barcodeText} and parameter string. The
	 * parameters are validated while they are set; validation is turned off
	 * afterwards.
	 * 
	 * @param type
	 *            the barcode type of the {@code BarcodeBuilder}
	 * @param barcodeText
	 *            the text of the barcode
	 * @param paramsString
	 *            a colon-separated string of parameters of the form
	 *            {@code name1=value1:name2=value2:...}
	 * @throws BarcodeException
	 *             if a parameter is malformed, unknown or has an invalid value
	 */
	BarcodeBuilder(BarcodeType type, String barcodeText, String paramsString)
			throws BarcodeException {

		barcodeType = type;
		text = barcodeText;
		// Validation is turned on here so each setter below rejects parameters that do not apply
		// to this type.
		validating = true;

		// Colon is the separator, and StringTokenizer skips empty tokens. So "width=10::height=20"
		// parses like a single colon, and an empty string sets nothing.
		StringTokenizer st = new StringTokenizer(paramsString, ":");
		while (st.hasMoreTokens()) {
			String paramDefinition = st.nextToken();
			// Splitting at the first '=' keeps any later '=' in the value; "a=b=c" gives name "a"
			// and value "b=c".
			int eq = paramDefinition.indexOf('=');
			if (eq < 0)
				throw new BarcodeException(
						"Parameter \"" + paramDefinition
								+ "\" is missing value (no '=')");

			String name = paramDefinition.substring(0, eq);
			String value = paramDefinition.substring(eq + 1);
			if (value.isEmpty())
				throw new BarcodeException(
						"Parameter \"" + paramDefinition
								+ "\" has no value (after '=')");

			try {
				switch (name) {
				case "width":
					width = Integer.parseInt(value);
					// Negative sizes are rejected here whether or not validation is on, as in
					// size().
					if (width < 0)
						throw new BarcodeException(
								"Invalid width: " + width + " (negative)");
					break;
				case "height":
					height = Integer.parseInt(value);
					if (height < 0)
						throw new BarcodeException(
								"Invalid height: " + height + " (negative)");
					break;
				case "errorcorrection":
					// QR_CODE takes an ErrorCorrectionLevel name, matched case-insensitively by
					// upper-casing in English. Every other type takes an integer, and the int
					// overload applies its range.
					if (barcodeType == BarcodeType.QR_CODE)
						errorCorrection(ErrorCorrectionLevel
								.valueOf(value.toUpperCase(Locale.ENGLISH)));
					else
						errorCorrection(Integer.parseInt(value));
					break;
				case "charset":
					charset(value);
					break;
				case "shape":
					shape(SymbolShapeHint
							.valueOf(value.toUpperCase(Locale.ENGLISH)));
					break;
				case "margin":
					margin(Integer.parseInt(value));
					break;
				case "compact":
					// Only the exact lowercase words are accepted; "TRUE" or "yes" fail.
					if (value.equals("true")) {
						compact(true);
					} else if (value.equals("false")) {
						compact(false);
					} else {
						throw new IllegalArgumentException(
								"boolean value must be \"true\" or \"false\"");
					}
					break;
				case "compaction":
					compaction(Compaction
							.valueOf(value.toUpperCase(Locale.ENGLISH)));
					break;
				case "layers":
					layers(Integer.parseInt(value));
					break;
				case "version":
					version(Integer.parseInt(value));
					break;
				case "dimensions":
					// Four numbers are read in the order minCols,maxCols,minRows,maxRows, and
					// extra tokens are ignored. For example, "2,5,3,10,99" uses 2,5,3,10.
					StringTokenizer vals = new StringTokenizer(value,
							",");
					int minColumns = Integer.parseInt(vals.nextToken());
					int maxColumns = Integer.parseInt(vals.nextToken());
					int minRows = Integer.parseInt(vals.nextToken());
					int maxRows = Integer.parseInt(vals.nextToken());
					dimensions(minColumns, maxColumns, minRows, maxRows);
					break;
				default:
					throw new BarcodeException("Invalid parameter \""
							+ paramDefinition + "\"=\"" + value + "\"");
				}
			} catch (BarcodeException be) {
				// Rethrown as is, so the Throwable clause below does not wrap a message that
				// already names the parameter.
				throw be;
			} catch (NumberFormatException nfe) {
				throw new BarcodeException(
						"Invalid numerical value for parameter \""
								+ paramDefinition + "\"=\"" + value
								+ "\"",
						nfe);
			} catch (Throwable t) {
				// This catches IllegalArgumentException from the enum valueOf calls and the
				// compact check. It also catches NoSuchElementException when dimensions has fewer
				// than four numbers.
				throw new BarcodeException("Invalid value for parameter \""
						+ paramDefinition + "\"=\"" + value + "\"", t);
			}
		}
		// Validation stays on only while the parameter string is parsed, so the finished builder
		// is non-validating. An exception thrown mid-parse leaves no builder behind.
		validating = false;
	}

	/**
	 * Turns {@link BarcodeBuilder} attribute validation on or off until
	 * changed.
	 * <p>
	 * With validation on, set methods will immediately throw a {@code
	 * BarcodeValidationException} if the parameter is inappropriate for the
	 * {@link #getBarcodeType}.
	 * 
	 * @param turnOn
	 *            {@code true} to turn validation on.
	 * @return this builder with validation {@link #isValidating} set as
	 *         requested
	 */
	public BarcodeBuilder validate(boolean turnOn) {
		validating = turnOn;
		return this;
	}

	public BarcodeBuilder text(String s) throws BarcodeValidationException {
		// Null is rejected regardless of validation; the fit check below runs only while
		// validating.
		text = Objects.requireNonNull(s);
		if (validating) {
			try {
				// Encoding at size 0 checks that the text fits the barcode type
				barcodeType.getWriter().encode(s, barcodeType.format, 0, 0);
			} catch (WriterException | RuntimeException e) {
				throw new BarcodeValidationException(
						"Invalid barcode text \"" + s + "\": " + e.getMessage(),
						e);
			}
		}
		return this;
	}

	/**
	 * Sets both the {@link #getHeight() height} and {@link #getWidth() width}.
	 * 
	 * @param d
	 *            the size in pixels
	 * @return this BarcodeBuilder with height and width set to d
	 * @throws IllegalArgumentException
	 *             if d is <i>negative</i>
	 */
	public BarcodeBuilder size(int d) {
		if (d < 0)
			throw new IllegalArgumentException(
					"size cannot be negative: " + d);
		height = d;
		width = d;
		return this;
	}

	/**
	 * Sets the {@link #getWidth() preferred width} and {@link #getHeight()
	 * height} passed to the {@link BarcodeType#getWriter()} barcode writer.
	 * These may differ from the actual barcode dimensions.
	 * 
	 * @param w
	 *            the {@code width} in pixels, ignored if 0
	 * @param h
	 *            the desired {@code height} in pixels, ignored if 0
	 * @return this builder
	 * @throws IllegalArgumentException
	 *             if either {@code w} or {@code h} is <i>negative</i>
	 */
	public BarcodeBuilder size(int w, int h) {
		if (w < 0)
			throw new IllegalArgumentException("width cannot be negative: " + w);
		if (h < 0)
			throw new IllegalArgumentException(
					"height cannot be negative: " + h);
		width = w;
		height = h;
		return this;
	}

	/**
	 * Sets the error correction level of a {@link BarcodeType#QR_CODE}, or
	 * removes it if {@code null}.
	 */
	public BarcodeBuilder errorCorrection(ErrorCorrectionLevel level) {
		switch (barcodeType) {
		case QR_CODE:
			if (level != null) {
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.ERROR_CORRECTION, level);
			} else if (hints != null) {
				hints.remove(EncodeHintType.ERROR_CORRECTION);
			}
			break;
		default:
			// A null level is always accepted on a type without this hint, so it acts as a no-op
			// clear for any type.
			if (validating && level != null)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the error correction level to "
								+ ErrorCorrectionLevel.class.getSimpleName()
								+ "." + level);
			break;
		}
		return this;
	}

	/**
	 * Sets the numeric error correction level of AZTEC and PDF_417 barcodes.
	 * Like other value setters this method also overwrites previous settings.
	 * 
	 * @param ecLevel
	 *            the error correction level: a percentage from 0 to 100 for
	 *            AZTEC, a level from 0 to 8 for PDF_417
	 * @return this builder
	 * @throws IllegalArgumentException
	 *             if ecLevel is out of range for the current barcodeType
	 */
	public BarcodeBuilder errorCorrection(int ecLevel) {
		switch (barcodeType) {
		case AZTEC:
			// Range errors throw IllegalArgumentException even when validation is off. Only the
			// unsupported-type case depends on validating.
			if (ecLevel >= 0 && ecLevel <= 100) {
				if (hints == null)
					hints = new HashMap<>();
				// The level is stored as an Integer under the same key a QR_CODE uses for its
				// enum, so getErrorCorrection returns null for AZTEC and PDF_417.
				hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
			} else {
				throw new IllegalArgumentException(
						"Invalid error correction level for AZTEC (percent range 0-100): "
								+ ecLevel);
			}
			break;
		case PDF_417:
			if (ecLevel >= 0 && ecLevel <= 8) {
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.ERROR_CORRECTION, ecLevel);
			} else {
				throw new IllegalArgumentException(
						"Invalid error correction level for PDF_417 (range 0-8): "
								+ ecLevel);
			}
			break;
		default:
			if (validating)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the error correction level to "
								+ ErrorCorrectionLevel.class.getSimpleName()
								+ "." + ecLevel);
			break;
		}
		return this;
	}

	public BarcodeBuilder charset(String charsetName) {
		switch (barcodeType) {
		case AZTEC:
		case PDF_417:
		case QR_CODE:
			if (charsetName != null) {
				// The name is checked only while validating. Otherwise an unknown name is stored
				// and fails later at encoding, wrapped in a BarcodeException.
				if (validating)
					try {
						Charset.forName(charsetName);
					} catch (IllegalCharsetNameException
							| UnsupportedCharsetException e) {
						throw new BarcodeValidationException(
								"Barcode format or type " + barcodeType
										+ " cannot set the charSet encoding \""
										+ charsetName + "\": " + e.getMessage(),
								e);
					}
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.CHARACTER_SET, charsetName);
			} else if (hints != null) {
				hints.remove(EncodeHintType.CHARACTER_SET);
			}
			break;
		default:
			if (validating && charsetName != null)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the charsetName: " + charsetName);
			break;
		}
		return this;
	}

	public BarcodeBuilder charset(Charset charset) {
		switch (barcodeType) {
		case AZTEC:
		case PDF_417:
		case QR_CODE:
			if (charset != null) {
				if (hints == null)
					hints = new HashMap<>();
				// The canonical charset name is stored, so the hint is always a String whichever
				// overload set it.
				hints.put(EncodeHintType.CHARACTER_SET, charset.name());
			} else if (hints != null) {
				hints.remove(EncodeHintType.CHARACTER_SET);
			}
			break;
		default:
			if (validating && charset != null)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the charset: " + charset);
			break;
		}
		return this;
	}

	public BarcodeBuilder shape(SymbolShapeHint shape) {
		switch (barcodeType) {
		case DATA_MATRIX:
			if (shape != null) {
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.DATA_MATRIX_SHAPE, shape);
			} else if (hints != null) {
				hints.remove(EncodeHintType.DATA_MATRIX_SHAPE);
			}
			break;
		default:
			if (validating && shape != null)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the shape: " + shape);
			break;
		}
		return this;
	}

	public BarcodeBuilder margin(int margin) {
		switch (barcodeType) {
		case CODABAR:
		case CODE_39:
		case CODE_93:
		case CODE_128:
		case EAN_13:
		case ITF:
		case PDF_417:
		case QR_CODE:
		case UPC_A:
		case UPC_E:
			// A negative margin clears the hint, while 0 is kept as an explicit zero margin.
			if (margin >= 0) {
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.MARGIN, margin);
			} else if (hints != null) {
				hints.remove(EncodeHintType.MARGIN);
			}
			break;
		default:
			// Negative margins are accepted for every type even while validating, since they only
			// mean clear.
			if (validating && margin >= 0)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the margin: " + margin);
			break;
		}
		return this;
	}

	public BarcodeBuilder compact(boolean compact) {
		switch (barcodeType) {
		case PDF_417:
			if (hints == null)
				hints = new HashMap<>();
			// There is no clearing value: once set, the hint stays true or false until
			// overwritten.
			hints.put(EncodeHintType.PDF417_COMPACT, compact);
			break;
		default:
			if (validating)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the PDF417 compact mode: "
								+ compact);
			break;
		}
		return this;
	}

	public BarcodeBuilder compaction(Compaction compaction) {
		switch (barcodeType) {
		case PDF_417:
			if (compaction != null) {
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.PDF417_COMPACTION, compaction);
			} else if (hints != null) {
				hints.remove(EncodeHintType.PDF417_COMPACTION);
			}
			break;
		default:
			if (validating && compaction != null)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the PDF417 compaction: "
								+ compaction);
			break;
		}
		return this;
	}

	public BarcodeBuilder dimensions(int minCols, int maxCols, int minRows,
			int maxRows) {
		switch (barcodeType) {
		case PDF_417:
			// Any zero argument clears the hint. Without validation, negative or reversed bounds
			// are passed to Dimensions as given.
			if (minCols != 0 && maxCols != 0 && minRows != 0 && maxRows != 0) {
				if (validating) {
					String clashMessage = null;
					if (minCols < 0)
						clashMessage = "minCols<0: " + minCols;
					else if (maxCols < 0)
						clashMessage = "maxCols<0: " + maxCols;
					else if (minRows < 0)
						clashMessage = "minRows<0: " + minRows;
					else if (maxRows < 0)
						clashMessage = "maxRows<0: " + maxRows;
					else if (minCols > maxCols)
						clashMessage = "minCols>maxCols: minCols=" + minCols
								+ ", maxCols=" + maxCols;
					else if (minRows > maxRows)
						clashMessage = "minRows>maxRows: minRows=" + minRows
								+ ", maxRows=" + maxRows;
					if (clashMessage != null)
						throw new BarcodeValidationException(
								"Cannot set the PDF417 dimensions: "
										+ clashMessage);
				}
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.PDF417_DIMENSIONS, new Dimensions(
						minCols, maxCols, minRows, maxRows));
			} else if (hints != null) {
				hints.remove(EncodeHintType.PDF417_DIMENSIONS);
			}
			break;
		default:
			if (validating)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the PDF417 dimensions");
			break;
		}
		return this;
	}

	public BarcodeBuilder layers(int layers) {
		switch (barcodeType) {
		case AZTEC:
			// 0 clears the hint. The -4 to 32 range is checked only while validating, so other
			// values pass through when it is off.
			if (layers != 0) {
				if (validating && (layers < -4 || layers > 32)) {
					throw new BarcodeValidationException(
							"Invalid AZTEC layer number (range -4 to 32): "
									+ layers);
				}
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.AZTEC_LAYERS, layers);
			} else if (hints != null) {
				hints.remove(EncodeHintType.AZTEC_LAYERS);
			}
			break;
		default:
			if (validating)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the AZTEC layer number: "
								+ layers);
			break;
		}
		return this;
	}

	public BarcodeBuilder version(int version) {
		switch (barcodeType) {
		case QR_CODE:
			// 0 clears the hint, and the 1 to 40 range is enforced only while validating.
			if (version != 0) {
				if (validating && (version < 1 || version > 40)) {
					throw new BarcodeValidationException(
							"Invalid QR_CODE version number (range 1 to 40): "
									+ version);
				}
				if (hints == null)
					hints = new HashMap<>();
				hints.put(EncodeHintType.QR_VERSION, version);
			} else if (hints != null) {
				hints.remove(EncodeHintType.QR_VERSION);
			}
			break;
		default:
			if (validating)
				throw new BarcodeValidationException(
						"Barcode format or type " + barcodeType
								+ " cannot set the QR_CODE version number: "
								+ version);
			break;
		}
		return this;
	}

	/**
	 * Checks that the text is set and the size is not negative, and drops an
	 * empty hints map.
	 * 
	 * @return this BarcodeBuilder
	 * 
	 * @throws BarcodeValidationException
	 *             if the barcode text is unset or the width or height is
	 *             negative
	 */
	public BarcodeBuilder checkParams() throws BarcodeValidationException {
		if (text == null)
			throw new BarcodeValidationException("Missing barcode text contents");
		if (width < 0)
			throw new BarcodeValidationException(
					"Invalid barcode negative width: " + width);
		if (height < 0)
			throw new BarcodeValidationException(
					"Invalid barcode negative height: " + height);

		// An empty map is replaced with null so the writer receives no hints. This also keeps
		// equals, hashCode and clone treating both forms alike.
		if (hints != null && hints.isEmpty()) {
			hints = null;
		}
		return this;
	}

	/**
	 * Returns a URN string in the namespace <i>iz-barcode</i> representing
	 * this barcode. The barcode is encoded first so that invalid settings fail
	 * here.
	 * <p>
	 * The format of the URN is: <i>{@code
	 * urn:iz-barcode:<barcodetype>:<text>:<name>=<value>...}</i>
	 * <p>
	 * The text is encoded with {@link Utilities#encodeURIComponent}, the
	 * width and height are included if positive, followed by the set hints.
	 * 
	 * @return the barcode in URN syntax
	 * @throws BarcodeException
	 *             for any barcode generation failure
	 */
	public String asURNString() throws BarcodeException {
		try {
			checkParams();
			// The result is discarded. Encoding here makes invalid text or hints fail before any
			// URN is produced.
			barcodeType.getWriter().encode(text, barcodeType.format, width,
					height, hints);

			StringBuilder sb = new StringBuilder(BarcodeURN.PREFIX);
			sb.append(barcodeType.lowerCase).append(':')
					.append(Utilities.encodeURIComponent(text));
			// Zero means unset, so width and height appear only when positive. For example, width
			// 200 and height 0 give only ":width=200".
			if (width > 0) {
				sb.append(":width=").append(width);
			}
			if (height > 0) {
				sb.append(":height=").append(height);
			}
			if (hints != null && !hints.isEmpty()) {
				// HINT_NAMES holds key/name pairs, so each pass steps i twice: the get reads the
				// key at the even index and increments i, then HINT_NAMES[i] is the paired name.
				// Output order follows the array, not the map.
				for (int i = 0; i < HINT_NAMES.length; i++) {
					Object hint = hints.get(HINT_NAMES[i++]);
					if (hint instanceof Dimensions) {
						Dimensions d = (Dimensions) hint;
						sb.append(":dimensions=").append(d.getMinCols())
								.append(',').append(d.getMaxCols()).append(',')
								.append(d.getMinRows()).append(',')
								.append(d.getMaxRows());
					} else if (hint != null) {
						// Values are lower-cased so enum names come out in a form the constructor
						// upper-cases again, and dimensions use the comma form the constructor
						// splits.
						sb.append(':').append(HINT_NAMES[i]).append('=')
								.append(hint.toString()
										.toLowerCase(Locale.ENGLISH));
					}
				}
			}
			return sb.toString();
		} catch (Throwable t) {
			// Every failure, including errors thrown by the writer, is rethrown as a
			// BarcodeException naming the type.
			throw new BarcodeException("Barcode format or type " + barcodeType
					+ " encoding exception: " + t.getMessage(), t);
		}
	}

	/**
	 * Returns a {@code BarcodeURN} representing a non-validating copy of this
	 * {@code BarcodeBuilder}.
	 * 
	 * @return the barcode URN
	 * @throws BarcodeException
	 *             for any barcode generation failure
	 */
	public BarcodeURN asURN() throws BarcodeException {
		// Only the clone is switched to non-validating, so this builder's own flag is left as it
		// was.
		BarcodeBuilder clone = clone().validate(false);
		return new BarcodeURN(clone.asURNString(), clone);
	}

	/**
	 * Returns an SVG image of the barcode made of one path: a full matrix for
	 * two-dimensional types, the first row stretched to the height otherwise.
	 * 
	 * @return SVG text for the barcode image
	 * @throws BarcodeException
	 *             for any barcode generation failure
	 */
	public String asSVG() throws BarcodeException {
		try {
			checkParams();
			final BitMatrix encoded = barcodeType.getWriter().encode(text,
					barcodeType.format, width, height, hints);
			// The requested size is passed on so the SVG helpers can raise it to at least the
			// matrix size; a 0 width or height yields the module count.
			return barcodeType.isTwoDimensional
					? toMatrixSvg(encoded, width, height)
					: toLinearSvg(encoded, width, height);
		} catch (final Throwable t) {
			// Any failure is wrapped the same way as in asURNString.
			throw new BarcodeException("Barcode format or type " + barcodeType
					+ " encoding exception: " + t.getMessage(), t);
		}
	}

	/**
	 * Returns a raster image of the barcode encoding of this builder type and
	 * contents.
	 * 
	 * @return a BufferedImage for the barcode encoding and contents of this
	 *         builder
	 * @throws BarcodeException
	 *             for any barcode or generation failure
	 */
	public BufferedImage asBufferedImage() throws BarcodeException {
		try {
			checkParams();
			final BitMatrix encoded = barcodeType.getWriter().encode(text,
					barcodeType.format, width, height, hints);
			return MatrixToImageWriter.toBufferedImage(encoded);
		} catch (final Throwable t) {
			throw new BarcodeException("Barcode format or type " + barcodeType
					+ " encoding exception: " + t.getMessage(), t);
		}
	}

	/**
	 * Generates a PNG image for the barcode for this builder settings/content
	 * to the provided output stream.
	 * 
	 * @param os
	 *            the stream to receive the image bytes
	 * @throws IOException
	 *             if there is an IOException writing to the OutputStream
	 * @throws BarcodeException
	 *             for any barcode generation or other failure
	 */
	public void toOutputStream(OutputStream os)
			throws BarcodeException, IOException {
		toOutputStream("png", os);
	}

	/**
	 * Generates an image of the specified {@code formatName} for the barcode
	 * for this builder settings/content to the provided output stream.
	 * 
	 * @param formatName
	 *            the image format name ("png", "jpg")
	 * @param os
	 *            the stream to receive the image bytes
	 * @throws IOException
	 *             if there is an IOException writing to output stream, or an
	 *             unsupported {@code formatName} is specified with no image
	 *             writers found
	 * @throws BarcodeException
	 *             for any barcode generation failure
	 */
	public void toOutputStream(String formatName, OutputStream os)
			throws BarcodeException, IOException {
		// ImageIO.write returns false when no writer handles the format, and that is turned into
		// an IOException here.
		if (!ImageIO.write(asBufferedImage(), formatName, os)) {
			throw new IOException(
					"Unsupported formatName \"" + formatName
							+ "\": no image writers found");
		}
	}

	/**
	 * Generates a PNG image for the barcode for this builder settings/content
	 * to the provided file.
	 * 
	 * @param file
	 *            the File to receive the image bytes
	 * @return the file
	 * @throws IOException
	 *             if there is an IOException writing to the file
	 * @throws BarcodeException
	 *             for any barcode generation failure
	 */
	public File toFile(File file) throws BarcodeException, IOException {
		return toFile("png", file);
	}

	/**
	 * Generates an image of the specified {@code formatName} for the barcode
	 * for this builder settings/content to the provided file.
	 * 
	 * @param formatName
	 *            the image format name ("png", "jpg")
	 * @param file
	 *            the File to receive the image bytes
	 * @return the file
	 * @throws IOException
	 *             if there is an IOException writing to the file, or an
	 *             unsupported {@code formatName} is specified with no image
	 *             writers found
	 * @throws BarcodeException
	 *             for any barcode generation failure
	 */
	public File toFile(String formatName, File file)
			throws BarcodeException, IOException {
		// As in toOutputStream, false from ImageIO.write means no writer exists for formatName.
		if (!ImageIO.write(asBufferedImage(), formatName, file)) {
			throw new IOException(
					"Unsupported formatName \"" + formatName
							+ "\": no image writers found");
		}
		return file;
	}

	/**
	 * Returns a comma-separated String of the format, text, size and set
	 * hints of this builder.
	 */
	public String getParamsString() {
		// Unlike the URN, this uses commas, brackets around dimensions, raw text and unmodified
		// values. It always writes width= and height=, left empty when unset.
		StringBuilder sb = new StringBuilder("format=").append(barcodeType);
		if (text != null) {
			sb.append(",text=").append(text);
		}
		sb.append(",width=");
		if (width > 0) {
			sb.append(width);
		}
		sb.append(",height=");
		if (height > 0) {
			sb.append(height);
		}
		if (hints != null && !hints.isEmpty()) {
			// This is the same pairwise walk as asURNString: the key is read at the even index and
			// its name at the following odd one.
			for (int i = 0; i < HINT_NAMES.length; i++) {
				Object hint = hints.get(HINT_NAMES[i++]);
				if (hint instanceof Dimensions) {
					Dimensions d = (Dimensions) hint;
					sb.append(",dimensions=[").append(d.getMinCols())
							.append(',').append(d.getMaxCols()).append(',')
							.append(d.getMinRows()).append(',')
							.append(d.getMaxRows()).append(']');
				} else if (hint != null) {
					sb.append(',').append(HINT_NAMES[i]).append('=')
							.append(hint);
				}
			}
		}
		return sb.toString();
	}

	/** Returns a String representing this {@code BarcodeBuilder}. */
	@Override
	public String toString() {
		return getClass().getName() + "[" + getParamsString() + "]";
	}

	/**
	 * Compares the specified object with this builder for equality.
	 * 
	 * @param o
	 *            the object to compare this builder with.
	 * @return {@code true} if the given object is a {@code BarcodeBuilder} and
	 *         is equal to the values of this object; {@code false} otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof BarcodeBuilder) {
			BarcodeBuilder bb = (BarcodeBuilder) o;
			// The validating flag is part of equality, so two builders with the same content
			// differ if only one validates.
			if (barcodeType == bb.barcodeType && validating == bb.validating
					&& width == bb.width && height == bb.height
					&& Objects.equals(text, bb.text)) {
				HashMap<EncodeHintType, Object> ownHints = hints;
				// An empty hints map counts as none, consistent with hashCode and checkParams.
				if (ownHints != null && ownHints.isEmpty()) {
					ownHints = null;
				}
				HashMap<EncodeHintType, Object> otherHints = bb.hints;
				if (otherHints != null && otherHints.isEmpty()) {
					otherHints = null;
				}
				return Objects.equals(ownHints, otherHints);
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Empty hints hash like null, so builders that are equal under equals also hash alike.
		HashMap<EncodeHintType, Object> ownHints = hints;
		if (ownHints != null && ownHints.isEmpty()) {
			ownHints = null;
		}
		return Objects.hash(barcodeType, validating, width, height, text,
				ownHints);
	}

	/** Returns a clone of this {@code BarcodeBuilder}. */
	@Override
	public BarcodeBuilder clone() {
		try {
			BarcodeBuilder copy = (BarcodeBuilder) super.clone();
			// The map is copied so setters on the copy do not change this builder's hints, though
			// the hint values themselves are shared. An empty map becomes null.
			if (copy.hints != null) {
				copy.hints = copy.hints.isEmpty() ? null
						: (HashMap<EncodeHintType, Object>) copy.hints.clone();
			}
			return copy;
		} catch (CloneNotSupportedException cnse) {
			throw new InternalError("Shouldn't be", cnse);
		}
	}

	/**
	 * Returns the BarcodeType that this builder should use to generate a
	 * barcode.
	 * 
	 * @return the BarcodeType of this BarcodeBuilder
	 */
	public BarcodeType getBarcodeType() {
		return barcodeType;
	}

	/**
	 * Returns whether this {@code BarcodeBuilder} will throw {@code
	 * BarcodeValidationExceptions} if inappropriate parameters are set.
	 * 
	 * @return {@code true} if {@link #validate(boolean)}{@code (true)} has
	 *         been called last
	 */
	public boolean isValidating() {
		return validating;
	}

	public String getText() {
		return text;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns the {@link ErrorCorrectionLevel} set for this builder, if any.
	 * 
	 * @return the error correction level, or {@code null} if none was set
	 */
	public ErrorCorrectionLevel getErrorCorrection() {
		ErrorCorrectionLevel c = null;
		if (hints != null) {
			Object value = hints.get(EncodeHintType.ERROR_CORRECTION);
			// The instanceof check returns null when the hint holds the Integer level stored for
			// AZTEC or PDF_417.
			if (value instanceof ErrorCorrectionLevel) {
				c = (ErrorCorrectionLevel) value;
			}
		}
		return c;
	}

	/**
	 * Returns a copy of the currently set hints of this builder, if any.
	 * 
	 * @return a clone of the hints map, null if no hints are set
	 */
	@SuppressWarnings("unchecked")
	public Map<EncodeHintType, ?> getHints() {
		Map<EncodeHintType, ?> copy = null;
		if (hints != null && !hints.isEmpty())
			copy = (Map<EncodeHintType, ?>) hints.clone();
		return copy;
	}

	/** Generates an SVG path of a one-dimensional barcode from its first row. */
	static String toLinearSvg(BitMatrix matrix, int linearWidth,
			int linearHeight) {

		BitArray bits = matrix.getRow(0, null);
		int rowWidth = bits.getSize();
		// The pixel width is raised to at least one pixel per module. For example, 95 modules with
		// width 50 render 95px wide.
		if (linearWidth < rowWidth) {
			linearWidth = rowWidth;
		}
		if (linearHeight < 1) {
			linearHeight = 1;
		}

		StringBuilder sb = new StringBuilder(
				"<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\"");
		// A viewBox one unit tall with preserveAspectRatio="none" stretches each one-unit bar to
		// the full pixel height. For example, 95 modules at 190x60 give bars 2px wide and 60px
		// tall.
		sb.append(linearWidth).append("px\" height=\"").append(linearHeight)
				.append("px\" viewBox=\"0 0 ").append(rowWidth)
				.append(" 1\" preserveAspectRatio=\"none\">");
		sb.append("<path d=\"");

		boolean spaced = false; // separator space for multiple segments
		for (int x = 0; x < rowWidth; x++) {
			if (bits.get(x)) {
				if (spaced) {
					sb.append(' ');
				}
				// Each set module becomes its own unit square and neighbouring bars are not
				// merged, so path length grows with the number of dark modules.
				sb.append('M').append(x).append(",0h1v1h-1z");
				spaced = true;
			}
		}
		sb.append("\"/></svg>");
		return sb.toString();
	}

	/**
	 * Generates an SVG path of a two-dimensional barcode, one unit square per
	 * set module.
	 */
	static String toMatrixSvg(BitMatrix matrix, int matrixWidth,
			int matrixHeight) {

		int rowWidth = matrix.getWidth();
		int rowHeight = matrix.getHeight();
		// For example, a 21x21 matrix with width 0 and height 0 renders at 21px by 21px.
		if (matrixWidth < rowWidth)
			matrixWidth = rowWidth;
		if (matrixHeight < rowHeight)
			matrixHeight = rowHeight;

		StringBuilder sb = new StringBuilder(
				"<svg version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\" width=\"");
		sb.append(matrixWidth).append("px\" height=\"").append(matrixHeight)
				.append("px");
		// Without preserveAspectRatio the SVG default keeps modules square, so a 21x21 matrix
		// drawn at 100x50 px is scaled to fit the 50px side and centred.
		sb.append("\" viewBox=\"0 0 ").append(rowWidth).append(" ")
				.append(rowHeight).append("\">");
		sb.append("<path d=\"");

		boolean spaced = false; // separator space for multiple segments
		BitArray bits = null;
		for (int y = 0; y < rowHeight; y++) {
			// Passing the previous BitArray back lets getRow reuse it instead of allocating one
			// per row.
			bits = matrix.getRow(y, bits);
			for (int x = 0; x < rowWidth; x++) {
				if (bits.get(x)) {
					if (spaced) {
						sb.append(' ');
					}
					sb.append('M').append(x).append(',').append(y)
							.append("h1v1h-1z");
					spaced = true;
				}
			}
		}
		sb.append("\"/></svg>");
		return sb.toString();
	}

}
