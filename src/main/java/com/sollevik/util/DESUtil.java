/*
 * Encrypts a string to DES bytes and decrypts them back, with both directions turning text and key
 * into bytes through the same GBK charset. The string key is cut or zero-filled to the 8 bytes DES
 * takes. The cipher runs in ECB mode without padding, so encrypt zero-fills the data to a multiple
 * of 8 and decrypt strips trailing zeros again. Cipher failures are printed and returned as null.
 */
package com.sollevik.util;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {

	private static final String CIPHER_ALGORITHM = "DES/ECB/NoPadding";

	private static final String KEY_ALGORITHM = "DES";
	
	private static final Charset CHARSET = Charset.forName("GBK");


	/**
	 * DES 加密数据 <br>
	 * (密钥将被放入八位长的字节数组，不足部分将被以零补齐) <br>
	 * (与 {@link #decrypt(byte[], String)} 对应)
	 * 
	 * @param data
	 *            待加密数据
	 * @param key
	 *            密钥(字符串)
	 * @return 加密后的数据
	 */
	public static byte[] encrypt(String data, String key) {

		/* Make a 8 size bytes */
		byte[] t_key = key.getBytes(CHARSET);
		byte keyBytes[] = new byte[8];
		System.arraycopy(t_key, 0, keyBytes, 0, t_key.length<8?t_key.length:8);

		/* Make nx(8-size) length bytes */
		byte[] t_data = data.getBytes(CHARSET);
		// Rounds up to the 8-byte block: 5 bytes give (5+7)/8*8 = 8, 8 stay 8, and 9 give 16. The
		// added bytes stay zero from array creation.
		int t_lenght = ( (t_data.length + 7) / 8 ) * 8;
		byte[] dataBytes = new byte[t_lenght];
		System.arraycopy(t_data, 0, dataBytes, 0, t_data.length);
		
		return encrypt(dataBytes,keyBytes);
	}

	private static byte[] encrypt(byte[] data, byte[] key) {

		byte[]encrypted;
		
		try {

			SecretKey skey = new SecretKeySpec(key, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, skey);
			encrypted = cipher.doFinal(data);

		} catch (Exception e) {
			e.printStackTrace();
			encrypted = null;
		}
		
		return encrypted;
	}

	/**
	 * DES 解密数据<br>
	 * (密钥将被放入八位长的字节数组，不足部分将被以零补齐) <br>
	 * (与 {@link #encrypt(String, String)} 对应)
	 * 
	 * @param data
	 *            待解密数据
	 * @param key
	 *            密钥(字符串)
	 * @return 解密后的数据
	 */
	public static String decrypt(byte[] data, String key) {

		/* Make a 8 size bytes */
		byte[] t_key = key.getBytes(CHARSET);
		byte keyBytes[] = new byte[8];
		System.arraycopy(t_key, 0, keyBytes, 0, t_key.length<8?t_key.length:8);
		
		return decrypt(data,keyBytes);
	}

	private static String decrypt(byte[] data, byte[] key) {
 
		String output;
		byte[] result;
		try {

			SecretKey skey = new SecretKeySpec(key, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, skey);
			// Input whose length is not a multiple of 8 makes doFinal throw, so this method
			// returns null.
			result = cipher.doFinal(data);

			/* Drop right '0' */
			for (int i = result.length-1 ; i>=0 ; i--) {
				if (result[i]== 0) continue;
				result = Arrays.copyOf(result, i+1);
				break;
			}
			
			output = new String(result, CHARSET);

		} catch (Exception e) {
			e.printStackTrace();
			output = null;
		}

		return output;
	}

}
