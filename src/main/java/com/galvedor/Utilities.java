package com.galvedor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Helper functions shared by the galvedor packages. */
public final class Utilities {
	private Utilities() {
	}

	/**
	 * Encodes a string as JavaScript's {@code encodeURIComponent} does: its
	 * UTF-8 bytes, all but {@code A-Z a-z 0-9 - _ . ! ~ * ' ( )} written as
	 * {@code %XX} with upper-case hex digits.
	 * 
	 * @param s
	 *            the string to encode
	 * @return the encoded string, which holds no {@code ':'}
	 */
	public static String encodeURIComponent(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			// Bytes above 127 would pass isLetterOrDigit as Latin-1 letters
			if (c < 128 && (Character.isLetterOrDigit(c)
					|| "-_.!~*'()".indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append(String.format("%%%02X", (int) c));
		}
		return sb.toString();
	}

	/**
	 * Decodes a string encoded by {@link #encodeURIComponent}: {@code %XX}
	 * sequences are read as UTF-8 bytes, and a {@code '+'} stays a
	 * {@code '+'}.
	 * 
	 * @param s
	 *            the string to decode
	 * @return the decoded string
	 * @throws IllegalArgumentException
	 *             if a {@code '%'} is not followed by two hex digits
	 */
	public static String decodeURIComponent(String s) {
		// URLDecoder reads '+' as a space, so it is escaped first
		return URLDecoder.decode(s.replace("+", "%2B"),
				StandardCharsets.UTF_8);
	}
}
