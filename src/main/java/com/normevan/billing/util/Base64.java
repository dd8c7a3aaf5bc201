package com.normevan.billing.util;

/**
 * Base64 decoding that reports bad input with a checked exception.
 */
public class Base64 {

	public static byte[] decode(String source) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
