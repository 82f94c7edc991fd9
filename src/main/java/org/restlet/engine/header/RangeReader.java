package org.restlet.engine.header;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.Range;

/**
 * Reads a Range header of byte ranges (RFC 9110 section 14.2).
 */
public final class RangeReader {

    private RangeReader() {
    }

    /**
     * Reads the byte ranges of a Range header. A header in another unit or with an invalid range
     * is ignored, as the RFC allows, so the list is empty.
     *
     * @param header The header value, possibly null.
     * @return The ranges, never null.
     */
    public static List<Range> read(String header) {
        List<Range> result = new ArrayList<>();
        if (header == null) {
            return result;
        }
        String value = header.trim();
        int equals = value.indexOf('=');
        if (equals == -1 || !value.substring(0, equals).trim().equalsIgnoreCase("bytes")) {
            return result;
        }
        for (String spec : HeaderReader.split(value.substring(equals + 1), ",", false)) {
            Range range = readRange(spec);
            if (range == null) {
                result.clear();
                break;
            }
            result.add(range);
        }
        return result;
    }

    /** Reads "first-last", "first-" or "-suffix"; null when invalid. */
    private static Range readRange(String spec) {
        int dash = spec.indexOf('-');
        if (dash == -1) {
            return null;
        }
        String first = spec.substring(0, dash).trim();
        String last = spec.substring(dash + 1).trim();
        if (first.isEmpty()) {
            return isNumber(last) ? new Range(Range.INDEX_LAST, Long.parseLong(last)) : null;
        } else if (!isNumber(first)) {
            return null;
        } else if (last.isEmpty()) {
            return new Range(Long.parseLong(first), Range.SIZE_MAX);
        } else if (!isNumber(last) || Long.parseLong(last) < Long.parseLong(first)) {
            return null;
        }
        return new Range(Long.parseLong(first), Long.parseLong(last) - Long.parseLong(first) + 1);
    }

    /** Indicates if a text is an ASCII decimal number that fits a long. */
    private static boolean isNumber(String text) {
        return !text.isEmpty() && text.length() <= 18
                && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }
}
