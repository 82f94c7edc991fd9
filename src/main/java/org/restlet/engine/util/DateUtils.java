package org.restlet.engine.util;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Locale;

/**
 * Parses and formats HTTP dates (RFC 9110 section 5.6.7), always in GMT.
 */
public final class DateUtils {

    /** IMF-fixdate, the preferred format, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    private static final DateTimeFormatter RFC_1123 = DateTimeFormatter
            .ofPattern("EEE, dd MMM uuuu HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /**
     * Obsolete RFC 850 format, e.g. "Sunday, 06-Nov-94 08:49:37 GMT". A two-digit year is taken
     * in the century that puts it at most 50 years ahead of now.
     */
    private static final DateTimeFormatter RFC_850 = new DateTimeFormatterBuilder()
            .appendPattern("EEEE, dd-MMM-")
            .appendValueReduced(ChronoField.YEAR, 2, 2, LocalDate.now(ZoneOffset.UTC).minusYears(49))
            .appendPattern(" HH:mm:ss 'GMT'")
            .toFormatter(Locale.US).withZone(ZoneOffset.UTC);

    /** Obsolete asctime format, e.g. "Sun Nov  6 08:49:37 1994" (spaces collapsed before parsing). */
    private static final DateTimeFormatter ASCTIME = DateTimeFormatter
            .ofPattern("EEE MMM d HH:mm:ss uuuu", Locale.US).withZone(ZoneOffset.UTC);

    private static final DateTimeFormatter[] FORMATS = {
            DateTimeFormatter.RFC_1123_DATE_TIME, RFC_850, ASCTIME };

    private DateUtils() {
    }

    /**
     * Formats a date as an IMF-fixdate in GMT (HeaderUtils writes Date, Retry-After and the like with it).
     *
     * @param date The date.
     * @return The formatted date.
     */
    public static String format(Date date) {
        return RFC_1123.format(date.toInstant());
    }

    /**
     * Parses a date in one of the three HTTP formats.
     *
     * @param date The date text.
     * @return The date, or null when the text is null or matches no format.
     */
    public static Date parse(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim().replaceAll("\\s+", " ");
        for (DateTimeFormatter format : FORMATS) {
            try {
                return Date.from(Instant.from(format.parse(text)));
            } catch (DateTimeException e) {
                // Tries the next format.
            }
        }
        return null;
    }
}
