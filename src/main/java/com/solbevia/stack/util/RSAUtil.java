/*
 * Generates the key pair and opens blocks sealed with its public key; each call builds its own
 * generator or Cipher.
 */
package com.solbevia.stack.util;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

/**
 * The app's RSA key pair, with which the box sends its DES keys.
 */
public class RSAUtil {

	/**
	 * A 512-bit pair: PortStack announces 512 bits with the public key.
	 */
	public static KeyPair generateKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(512);
		return generator.generateKeyPair();
	}

	/**
	 * PKCS#1 v1.5, named in full (a bare "RSA" means no padding on Android). Returns an empty
	 * array when decryption fails.
	 */
	public static byte[] decrypt(RSAPrivateKey key, byte[] data) {
		try {
			// With a 512-bit key, each ciphertext is one 64-byte block and holds at most 53 bytes
			// of plaintext.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}
}
