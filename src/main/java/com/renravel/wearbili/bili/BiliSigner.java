/*
 * Stateless: the one static method, sign, writes appkey into the caller's map and returns a digest
 * over every entry then in it, so entries added after the call are not covered by it.
 */
package com.renravel.wearbili.bili;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the TV sign-in forms: adds appkey, then MD5 of the key-sorted, URL-encoded form with the
 * app secret appended, as lowercase hex.
 */
public final class BiliSigner {
    private static final String APP_KEY = "44c3bdf60bd45c6f";
    private static final String APP_SECRET = "599b64efb7957882f147148bd085ff3a";

    BiliSigner() {
    }

    public static String sign(Map<String, String> form) throws Exception {
        // The map must accept put; an existing appkey entry is replaced.
        form.put("appkey", APP_KEY);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> item : new TreeMap<String, String>(form).entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(item.getValue(), "UTF-8"));
        }
        query.append(APP_SECRET);
        byte[] digest = MessageDigest.getInstance("MD5").digest(query.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking gives 0 to 255 and %02x pads to two digits, so byte -1 becomes ff and 10
            // becomes 0a; 16 digest bytes give 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
