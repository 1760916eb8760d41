/*
 * Encrypts and decrypts with single DES through the standard JCE Cipher. A new Cipher is made on
 * every call, so the methods share no state.
 */
package com.solbevia.stack.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) for the encrypted frames, with a key the box sent.
 */
public class DesUtil {

	public static byte[] createEncryptor(byte[] key, byte[] data) {
		return des(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] createDecryptor(byte[] key, byte[] data) {
		return des(Cipher.DECRYPT_MODE, key, data);
	}

	/**
	 * Returns an empty array when the key or the data are not valid for DES.
	 */
	private static byte[] des(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses the first 8 bytes of key, and a shorter key fails here and gives the
			// empty array. Padding makes 5 bytes of data encrypt to 8 and 8 bytes to 16.
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
