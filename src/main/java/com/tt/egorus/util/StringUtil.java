package com.tt.egorus.util;

public class StringUtil {

    public static boolean isNotNullAndNotEmpty(String text) {
        // Whitespace-only text counts as empty, e.g. "  " gives false.
        return text != null && text.trim().length() != 0;
    }
}
