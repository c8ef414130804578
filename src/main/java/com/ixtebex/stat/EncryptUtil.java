/*
 * Static pass-through to the project's AES class: both methods hand the text and key straight on,
 * so decrypt needs the key that encrypt used.
 */
package com.ixtebex.stat;

import com.sollevik.core.AES;

/**
 * Text-safe encryption of the stat fields; hands on to the project's AES (CBC + Base64).
 */
public class EncryptUtil {

    public static String encrypt(String plain, String key) {
        return AES.encrypt(plain, key);
    }

    public static String decrypt(String cipher, String key) {
        return AES.decrypt(cipher, key);
    }
}
