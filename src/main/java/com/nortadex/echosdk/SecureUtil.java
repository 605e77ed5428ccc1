package com.nortadex.echosdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digest helpers for the request signature (s, c) of the auth request. */
class SecureUtil {

	/**
	 * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked.
	 */
	static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String tohex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Two lowercase hex digits per byte; the masks drop sign extension, e.g. byte -1 gives
			// "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
