/*
 * Decrypts the catalogue text: Base64 of AES ciphertext (ECB mode, PKCS5 padding) whose key is the
 * SHA-256 digest of the caller's key string.
 */
package com.welravex.model;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Security {

	public static String decrypt(String text, String key) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(
				key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)),
				"UTF-8");
	}
}
