/*
 * Holds the key/value pairs read from decrypted licence text so callers can look fields up by
 * name; parse is the only way entries are added.
 */
package com.sollevik.security;

import java.util.HashMap;
import java.util.Map;

public class LicenceInfo {

    private Map<String, String> map = new HashMap<String, String>();

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public static LicenceInfo parse(String content) {
        LicenceInfo info = new LicenceInfo();
        String[] lines = content.split("(\\r\\n)|\\n");
        for (String line : lines) {
            line = line.trim();
            // Splitting at the first '=' keeps any later '=' in the value, lines without '=' are
            // skipped, and a repeated key keeps its last value.
            int pos = line.indexOf('=');
            if (pos != -1) {
                String key = line.substring(0, pos);
                String value = line.substring(pos + 1);
                info.map.put(key, value);
            }
        }
        return info;
    }

    public String get(String key) {
        return map.get(key);
    }
}
