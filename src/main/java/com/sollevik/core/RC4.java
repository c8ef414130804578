/*
 * Implements the RC4 stream cipher: the constructors turn the key into bytes and run key
 * scheduling into box, and cipher XORs the input with the keystream, so one call both encrypts and
 * decrypts.
 */
package com.sollevik.core;

public class RC4 {
	private int[] box = new int[0xff + 1];
	private int[] key;
	
	public RC4(String keystr) {
		// Each char gives two key bytes, low byte first; an empty key makes the modulo in
		// initialize throw ArithmeticException.
		key = new int[keystr.length() * 2];
		
		for(int i=0; i<keystr.length(); ++i) {
			int ch = keystr.charAt(i);
			key[i * 2 + 0] = ((ch >> 0) & 0xff);
			key[i * 2 + 1] = ((ch >> 8) & 0xff);
		}
		
		this.initialize();
	}
	
	public RC4(byte[] keyBytes) {
		key = new int[keyBytes.length];
		
		for(int i=0; i<key.length; ++i) {
			key[i] = (keyBytes[i] & 0xff); 
		}
		
		this.initialize();
	}
	
	private void swap(int i, int j) {
		int t = box[i];
		box[i] = box[j];
		box[j] = t;
	}
	
	private void initialize() {
		for(int i=0; i<box.length; ++i) {
			box[i] = i;
		}
		
		int j = 0;
		for(int i=0; i < box.length; ++i) {
			j = (box[i] + j + key[i % key.length]) % 256;
			this.swap(i, j);
		}
	}

	public byte[] cipher(byte[] in) {
		byte[] out = new byte[in.length];
		
		// i and j restart at zero on each call while box keeps its permutation, so reversing an
		// output needs a fresh instance with the same key and call order.
		int i = 0, j = 0;
		for(int k = 0; k < in.length; ++k) {
			i = (i + 1) % 256;
			j = (box[i] + j) % 256;
			swap(i, j);
			
			out[k] = (byte) (in[k] ^ box[(box[i] + box[j]) % 256]);
		}
		
		return out;
	}
	
	public static void main(String[] args) {
		String str = "文本和图像都可包含在锚内。作为锚的图像有一个边框表明该链接是否访问过。要避免显示此边框，你可设置 IMG 元素的 BORDER 标签属性为 0 或者省略 BORDER 标签属性。你还可以使用样式表 CSS 来覆盖 A 和 IMG 元素的默认外观。";
		byte[] dat = str.getBytes();
		RC4 rc4 = new RC4("hello");
		
		long t0 = System.currentTimeMillis();
		for(int i=0; i<1000000; ++i) {
			rc4.cipher(dat);
		}
		
		long t1 = System.currentTimeMillis();
		System.out.println((t1 - t0) + "ms");
	}
}
