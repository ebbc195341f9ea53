/*
 * String helpers: a blank-text check and a generator of random letter-and-digit strings, using one
 * shared SecureRandom.
 */
package com.peltaro.assistbox.util;

import java.security.SecureRandom;

public class StringUtil {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static boolean isNotNullAndNotEmpty(String text) {
        // Whitespace-only text counts as empty, e.g. "  " gives false.
        return text != null && text.trim().length() != 0;
    }

    /**
     * A length of 0 returns an empty string.
     */
    public static String getRandomAlphaNumericString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) returns 0 to 61 uniformly, so each of the 62 characters is equally
            // likely at every position.
            builder.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
        }
        return builder.toString();
    }
}
