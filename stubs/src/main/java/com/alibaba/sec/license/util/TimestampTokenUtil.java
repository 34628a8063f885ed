// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.util;

/**
 * Judges licence tokens. The vendor's token scheme is not public and this stand-in holds no key,
 * so it accepts no token and issues none: every licence stays refused.
 */
public final class TimestampTokenUtil {

    private TimestampTokenUtil() {
    }

    public static boolean verifyToken(String token) {
        return false;
    }

    public static String generateToken() {
        throw new UnsupportedOperationException("the licence stand-in issues no tokens");
    }
}
