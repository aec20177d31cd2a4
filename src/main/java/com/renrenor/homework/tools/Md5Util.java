/*
 * Computes an uppercase hexadecimal MD5 of a string. The signature variant hashes SECURITYKEY
 * placed in front of the input.
 */
package com.renrenor.homework.tools;

import java.security.MessageDigest;

public class Md5Util {
	private static final String SECURITYKEY = "YOUR_SECURITY_KEY";

	public static final String MD5(String s) {
		try {
			// getBytes uses the platform default charset, so the hash of non-ASCII input depends
			// on that charset.
			byte[] bytes = s.getBytes();
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(bytes);
			byte[] md = messageDigest.digest();
			StringBuffer hexValue = new StringBuffer();
			for (int i = 0; i < md.length; i++) {
				// Masking gives 0–255, and values below 16 get a leading zero: 0x0a becomes "0a",
				// which keeps the output at 32 characters.
				int val = ((int) md[i]) & 0xff;
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}

			return hexValue.toString().toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getsignature(String urls) {
		String signatures = MD5(SECURITYKEY + urls);
		return signatures;
	}
}
