package com.nortadex.echosdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES encryption of the auth request's data (p) with the app's key hash, key cut or zero-padded to 16 bytes. */
class AES {

	static String encrypt(String plain, String key) throws GeneralSecurityException {
		// Keys longer than 16 UTF-8 bytes are cut and shorter ones padded with zero bytes, so the
		// cipher always gets a 128-bit key.
		byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		// NO_WRAP keeps the Base64 output free of line breaks.
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}
}
