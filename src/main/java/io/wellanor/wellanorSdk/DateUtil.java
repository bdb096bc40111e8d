package io.wellanor.wellanorSdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between epoch milliseconds and the server's UTC timestamps, which carry six fraction
 * digits, for example 2017-03-01T10:15:30.250000Z.
 */
final class DateUtil {
    private static final Pattern TIMESTAMP = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?Z?");

    private DateUtil() {
    }

    private static SimpleDateFormat secondsFormat() {
        // A new instance per call, since SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatTimestamp(long millis) {
        long fraction = ((millis % 1000) + 1000) % 1000;
        return secondsFormat().format(millis - fraction) + String.format(Locale.US, ".%03d000Z", fraction);
    }

    /**
     * Fraction digits past the millisecond are dropped. A missing Z is read as UTC too.
     * Returns 0 for null or a string of another shape.
     */
    static long parseTimestamp(String timestamp) {
        if (timestamp == null) {
            return 0;
        }
        Matcher matcher = TIMESTAMP.matcher(timestamp.trim());
        if (!matcher.matches()) {
            return 0;
        }
        try {
            long millis = secondsFormat().parse(matcher.group(1)).getTime();
            String fraction = matcher.group(2);
            if (fraction != null) {
                millis += Long.parseLong((fraction + "00").substring(0, 3));
            }
            return millis;
        } catch (ParseException e) {
            return 0;
        }
    }
}
