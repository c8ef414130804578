/*
 * Keeps one licence per package in a preferences store, written as a hex string beside an
 * XTools.MD5 digest of that string. createLicence builds the licence text, DES-encrypts it and
 * hex-encodes it, and put stores the result with its digest. hasLicence only checks that both
 * entries exist and agree. checkLicence also decrypts the stored licence and compares its mac
 * field with a given MAC address.
 */
package com.sollevik.security;

import android.content.Context;

import com.sollevik.util.DESUtil;
import com.sollevik.util.XTools;
import com.sollevik.x.XPreferences;

import java.util.Locale;

public class LicenceManager {

    private XPreferences pref;

    public LicenceManager(Context ctx) {
        pref = new XPreferences(ctx, "sollevik_licence_prefs");
    }

    /**
     * Each package maps to a fixed preference key: the lowercased digest of its name.
     */
    public static String makeKey(String packageName) {
        if (packageName == null) {
            throw new RuntimeException("packageName can not be null!");
        }
        String key = XTools.MD5(packageName).toLowerCase(Locale.ENGLISH);
        return key;
    }

    /**
     * The signature entry's key is the package key plus ".sign", so both entries of a package
     * derive from its name alone.
     */
    public static String makeSignatureKey(String packageName) {
        if (packageName == null) {
            throw new RuntimeException("packageName can not be null!");
        }
        String result = makeKey(packageName);
        return result + ".sign";
    }

    /**
     * The digest is not lowercased here, so the readers compare it ignoring case.
     */
    public static String makeSignature(String licenceHexStr) {
        if (licenceHexStr == null) {
            throw new RuntimeException("licenceHexStr can not be null!");
        }
        String result = XTools.MD5(licenceHexStr);
        return result;
    }

    /**
     * Both entries are rewritten on every call, so a second put for the same package replaces the
     * earlier licence.
     */
    public void put(String packageName, String licenceHexStr) {
        if (packageName == null) {
            throw new RuntimeException("packageName can not be null!");
        }
        if (licenceHexStr == null) {
            throw new RuntimeException("licenceHexStr can not be null!");
        }
        String key = makeKey(packageName);
        String signatureKey = makeSignatureKey(packageName);
        String signature = makeSignature(licenceHexStr);

        // put
        pref.put(key, licenceHexStr);
        pref.put(signatureKey, signature);

    }

    public void clear() {
        if (pref == null) {
            throw new RuntimeException("pref can not be null!");
        }
        pref.clear();
    }

    public boolean hasLicence(String packageName) {
        if (packageName == null) {
            throw new RuntimeException("packageName can not be null!");
        }
        String key = makeKey(packageName);
        String signatureKey = makeSignatureKey(packageName);
        String licenceHexStr = pref.getString(key, null);
        String signature = pref.getString(signatureKey, null);

        boolean has = true;
        // A missing entry, or a stored digest that no longer matches the stored hex, both count as
        // no licence.
        if (licenceHexStr == null || signature == null) {
            has = false;
        } else if (!signature.equalsIgnoreCase(makeSignature(licenceHexStr))) {
            has = false;
        }
        return has;
    }

    /**
     * Null arguments return false here, where hasLicence throws.
     */
    public boolean checkLicence(String packageName, String ethMac) {
        if (packageName == null || ethMac == null) {
            return false;
        }
        String key = makeKey(packageName);
        String signatureKey = makeSignatureKey(packageName);
        String licenceHexStr = pref.getString(key, null);
        String signature = pref.getString(signatureKey, null);

        boolean has = true;
        if (licenceHexStr == null || signature == null) {
            has = false;
        } else if (!signature.equalsIgnoreCase(makeSignature(licenceHexStr))) {
            has = false;
        } else {
            // Reset so that only a licence that decrypts, parses and carries a matching mac field
            // (any letter case) succeeds.
            has = false;
            String encrypt_key = "http://www.vendor.example/";
            byte[] data = XTools.Hex2Bytes(licenceHexStr);
            // Decrypted with the same key createLicence encrypts with; a null result means the
            // licence could not be decrypted.
            String content = DESUtil.decrypt(data, encrypt_key);
            if (content != null) {
                LicenceInfo info = LicenceInfo.parse(content);
                String mac = info.get("mac");
                if (mac != null && ethMac.equalsIgnoreCase(mac)) {
                    has = true;
                }
            }
        }
        return has;
    }
    
    public String createLicence(String mac, String packageName, String versionName) {
        // The text is a header line followed by "key=value" lines; LicenceInfo.parse skips the
        // header because it has no '='. A null mac throws NullPointerException here.
        String macLine = "mac=" + mac.toLowerCase(Locale.ENGLISH) + "\n";
        String packageLine = "package=" + packageName + "\n";
        String versionLine = "version=" + versionName + "\n";
        byte[] bytes = DESUtil.encrypt("[ExampleLicence]\n" + macLine + packageLine + versionLine,
                "http://www.vendor.example/");
        String hex = XTools.Bytes2Hex(bytes);
        return hex;
    }
    
}
