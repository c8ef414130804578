/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, and turns the key and IV strings
 * into 16-byte values on every call. The byte-array methods do the cipher work in one doFinal. The
 * String methods encode the plaintext as UTF-8 and carry the ciphertext as Base64 text, and the
 * two-argument forms pass a null IV.
 */
package com.sollevik.core;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	private static final String Algorithm = "AES";
	private static final String CipherMode = "AES/CBC/PKCS5Padding";
	private static final Charset CHARSET = Charset.forName("UTF-8");
	
	private AES() {
	}
	
	/**
	 * Copies the key's UTF-8 bytes into a 16-byte array, so AES always gets a 128-bit key. Longer
	 * keys are cut to their first 16 bytes and shorter ones are padded with zero bytes, e.g. "abc"
	 * becomes 3 key bytes followed by 13 zeros.
	 */
	private static SecretKeySpec createKey(String key) {
		byte[] data = new byte[16]; // 128 bit key need!
		if(key != null && !key.isEmpty()) {
			byte[] keyBytes = key.getBytes(CHARSET); // only allow ANSI(one byte per char) string here!
			if(keyBytes.length < 16)
				System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
			else
				System.arraycopy(keyBytes, 0, data, 0, data.length);
		}
		return new SecretKeySpec(data, Algorithm);
	}
	
	/**
	 * Fits the IV the same way as createKey fits the key. CBC needs an IV of exactly one 16-byte
	 * block, and this size holds even for the null IV passed by the two-argument overloads.
	 */
	private static IvParameterSpec createIV(String iv) {
		byte[] data = new byte[16]; // 128 bit iv need!
		if(iv != null && !iv.isEmpty()) {
			byte[] keyBytes = iv.getBytes(CHARSET); // only allow ANSI(one byte per char) string here!
			if(keyBytes.length < 16)
				System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
			else
				System.arraycopy(keyBytes, 0, data, 0, data.length);
		}
		return new IvParameterSpec(data);
	}
	
	public static byte[] encrypt(byte[] content, String key, String iv) {
		try {
			SecretKeySpec skey = AES.createKey(key);
			Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.ENCRYPT_MODE, skey, AES.createIV(iv));
			return cipher.doFinal(content);
		}
		catch(Exception e) {
			// Every exception is printed and turned into a null result, so a caller sees a failure
			// only as null.
			e.printStackTrace();
			return null;
		}
	}

	public static byte[] decrypt(byte[] content, String key, String iv) {
		try {
			SecretKeySpec skey = AES.createKey(key);
			Cipher cipher = Cipher.getInstance(CipherMode);
			// Decryption recovers the plaintext only when the key and IV strings fit to the same
			// 16 bytes as the ones used to encrypt.
			cipher.init(Cipher.DECRYPT_MODE, skey, createIV(iv));
			return cipher.doFinal(content);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String encrypt(String content, String key, String iv) {
		byte[] contentBytes = content.getBytes(CHARSET);
		return Base64.encode(encrypt(contentBytes, key, iv), 1);
	}

	public static String decrypt(String content, String key, String iv) {
		byte[] ciphertext = Base64.decode(content);
		byte[] resultBytes = decrypt(ciphertext, key, iv);
		// Decodes as UTF-8, the same charset the String encrypt used to turn the plaintext into
		// bytes.
		return new String(resultBytes, CHARSET);
	}

	public static byte[] encrypt(byte[] content, String key) {
		return encrypt(content, key, null);
	}

	public static byte[] decrypt(byte[] content, String key) {
		return decrypt(content, key, null);
	}

	public static String encrypt(String content, String key) {
		return encrypt(content, key, null);
	}

	public static String decrypt(String content, String key) {
		return decrypt(content, key, null);
	}
}
