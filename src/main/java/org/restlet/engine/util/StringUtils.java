package org.restlet.engine.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Indicates if a string is null or empty.
     *
     * @param value The string.
     * @return True if the string is null or has no character.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
