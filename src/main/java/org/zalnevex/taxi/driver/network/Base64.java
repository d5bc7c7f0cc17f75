/*
 * Thin wrapper that passes the bytes and the caller's flags to android.util.Base64.encodeToString.
 */
package org.zalnevex.taxi.driver.network;

public final class Base64 {

    /**
     * Encodes the bytes as Base64 text; flags are those of android.util.Base64 (2 = NO_WRAP).
     */
    public static String encode(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
