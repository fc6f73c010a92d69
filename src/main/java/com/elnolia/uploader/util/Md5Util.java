/*
 * Computes an MD5 digest of text and renders bytes as uppercase hexadecimal, two characters per
 * byte with no separators.
 */
package com.elnolia.uploader.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	private static final String hexDigit(int x) {
		return x < 10 ? new StringBuffer().append((char) ('0' + x)).toString()
				: new StringBuffer().append((char) ('A' + (x - 10))).toString();
	}

	public static final String md5Hex(String source)
			throws NoSuchAlgorithmException {

		if (source == null)
			throw new IllegalArgumentException("Input cannot be null!");

		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] digest = md5.digest(source.getBytes());
		return toHex(digest);

	}

	public static final String toHex(byte buff[]) {

		StringBuilder hexStr = new StringBuilder();

		int len = buff.length;

		for (int j = 0; j < len; j++) {
			int b = buff[j];

			// Maps a negative byte to its unsigned value, the same as b & 0xFF: for -16, (16 - 1)
			// ^ 0xFF gives 240, which prints as "F0".
			if (b < 0)
				b = (Math.abs(b) - 1) ^ 0xFF;

			hexStr.append(hexDigit(b >>> 4) + hexDigit(b & 0x0F));
		}

		return hexStr.toString();
	}
}
