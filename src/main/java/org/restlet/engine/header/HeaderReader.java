package org.restlet.engine.header;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.restlet.engine.util.DateUtils;

/**
 * Base of the readers of list headers: splits a header value into its comma-separated elements
 * and reads each one.
 *
 * @param <V> The type of the values read.
 */
public abstract class HeaderReader<V> {

    /** Netscape cookie expiry format, e.g. "Wed, 09-Jun-2021 10:18:14 GMT". */
    private static final DateTimeFormatter COOKIE_DATE = DateTimeFormatter
            .ofPattern("EEE, dd-MMM-uuuu HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** The header value, possibly null (also read by the CookieReader and RecipientInfoReader overrides). */
    protected final String header;

    /**
     * Constructor.
     *
     * @param header The header value, possibly null.
     */
    public HeaderReader(String header) {
        this.header = header;
    }

    /**
     * Reads a date in an HTTP format.
     *
     * @param date   The date text.
     * @param cookie True to also accept the Netscape cookie format of Expires attributes.
     * @return The date, or null when absent or unparsable.
     */
    public static Date readDate(String date, boolean cookie) {
        if (cookie && date != null) {
            try {
                return Date.from(Instant.from(COOKIE_DATE.parse(date.trim())));
            } catch (DateTimeException e) {
                // Falls back to the HTTP formats.
            }
        }
        return DateUtils.parse(date);
    }

    /**
     * Reads each comma-separated element of the header and adds the values read. A malformed
     * element throws and adds nothing, so a caller that skips the header keeps none of it.
     *
     * @param values The collection to add to.
     */
    public void addValues(Collection<V> values) {
        List<V> read = new ArrayList<>();
        for (String text : split(header, ",", false)) {
            V value = readValue(text);
            if (value != null) {
                read.add(value);
            }
        }
        values.addAll(read);
    }

    /**
     * Reads one element of the header.
     *
     * @param text The trimmed, non-empty element text.
     * @return The value, or null to skip it.
     * @throws IllegalArgumentException When the element is malformed.
     */
    protected abstract V readValue(String text);

    /**
     * Splits a text at the separators found outside quoted strings (and outside parenthesized
     * comments when asked).
     *
     * @param text       The text, possibly null.
     * @param separators The separator characters.
     * @param comments   True when parentheses enclose comments.
     * @return The trimmed, non-empty parts.
     */
    public static List<String> split(String text, String separators, boolean comments) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && (quoted || depth > 0) && i + 1 < text.length()) {
                part.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"' && depth == 0) {
                quoted = !quoted;
            } else if (comments && !quoted && c == '(') {
                depth++;
            } else if (comments && !quoted && c == ')' && depth > 0) {
                depth--;
            } else if (!quoted && depth == 0 && separators.indexOf(c) >= 0) {
                addPart(result, part);
                continue;
            }
            part.append(c);
        }
        addPart(result, part);
        return result;
    }

    private static void addPart(List<String> parts, StringBuilder part) {
        String text = part.toString().trim();
        if (!text.isEmpty()) {
            parts.add(text);
        }
        part.setLength(0);
    }

    /**
     * Removes the quotes and escapes of a quoted string.
     *
     * @param text The text.
     * @return The unquoted text, or the text itself when it is not quoted.
     */
    public static String unquote(String text) {
        if (text.length() < 2 || text.charAt(0) != '"' || text.charAt(text.length() - 1) != '"') {
            return text;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() - 1) {
                c = text.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }
}
