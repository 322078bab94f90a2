/*
 * Formats date and time values for tags named format, in any letter case, or format(pattern), and
 * leaves other tags and value types untouched. The bare tag produces a default rendering, and
 * date-time values at exactly midnight are shortened to the date alone. The pattern form uses
 * SimpleDateFormat for java.util.Date and a cached DateTimeFormatter for java.time types.
 */
package hr.fenroria.templater;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

final class DateFormatPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new DateFormatPlugin();
    /**
     * Holds DateTimeFormatter instances keyed by pattern text. These formatters are immutable, so
     * one instance per pattern is reused across calls.
     */
    private static final ConcurrentHashMap<String, DateTimeFormatter> FORMATTERS = new ConcurrentHashMap<>();
    private final static char[] FORMAT_PREFIX = "format(".toCharArray();


    public DateFormatPlugin() {
    }


    private static Object formatTemporal(Object value, String tag, Temporal t) {
        // An empty or absent argument returns the value unchanged. An invalid pattern throws from
        // ofPattern, and a pattern asking for a field the temporal lacks, such as HH on a
        // LocalDate, throws from format.
        final var pattern = ArgParser.extractArgument(tag, FORMAT_PREFIX);
        if (pattern.isEmpty()) {
            return value;
        }
        final var key = pattern;
        final var formatter = FORMATTERS.get(key);

        if (formatter != null) {
            return formatter.format(t);
        }
        // Two concurrent calls may both build a formatter for the same pattern, and the later put
        // replaces the earlier one.
        final var f2 = DateTimeFormatter.ofPattern(pattern);

        FORMATTERS.put(key, f2);
        return f2.format(t);
    }


    @Override
    public Object lookup(Object value, String tag) {
        // Both "format" and "format(...)" are at least 6 characters long and start with f or F, so
        // other tags are rejected here before any type checks.
        if (tag.length() < 6) {
            return value;
        }
        if (!(tag.charAt(0) == 'f' || tag.charAt(0) == 'F')) {
            return value;
        }
        if (value instanceof Date d && tag.equalsIgnoreCase("format")) {
            final var ms = d.getTime();
            // Uses a calendar in the default time zone. The copy is truncated to midnight to test
            // whether the date carries a time of day.
            final var cal = Calendar.getInstance();

            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // A value at local midnight prints as a short localized date, and any other value uses
            // Date.toString.
            if (ms == cal.getTimeInMillis()) {
                final var df = DateFormat.getDateInstance(DateFormat.SHORT);
                return df.format(d);
            }
            return d.toString();
        }


        if (value instanceof Date) {
            final var pattern = ArgParser.extractArgument(tag, FORMAT_PREFIX);
            if (pattern.isEmpty()) {
                return value;
            }
            // A new SimpleDateFormat is built on every call, and an invalid pattern throws
            // IllegalArgumentException.
            return (new SimpleDateFormat(pattern)).format((Date) value);

        } else if (value instanceof LocalDate d) {
            if (tag.equalsIgnoreCase("format")) {
                return d.toString();
            }
            return formatTemporal(value, tag, d);

        } else if (value instanceof OffsetDateTime d) {
            if (tag.equalsIgnoreCase("format")) {
                // At exactly 00:00:00.0 only the date part is printed, the same as for a
                // LocalDate. Otherwise the full toString, including the offset, is used.
                if ((d.getHour() == 0 && d.getMinute() == 0 && d.getSecond() == 0 && d.getNano() == 0)) {
                    return d.toLocalDate().toString();
                }
                return value.toString();
            }
            return formatTemporal(value, tag, d);

        } else if (value instanceof ZonedDateTime d) {
            if (tag.equalsIgnoreCase("format")) {
                if ((d.getHour() == 0 && d.getMinute() == 0 && d.getSecond() == 0 && d.getNano() == 0)) {
                    return d.toLocalDate().toString();
                }
                return d.toString();
            }
            return formatTemporal(value, tag, d);

        } else if (value instanceof LocalDateTime d) {
            if (tag.equalsIgnoreCase("format")) {
                if ((d.getHour() == 0 && d.getMinute() == 0 && d.getSecond() == 0 && d.getNano() == 0)) {
                    return d.toLocalDate().toString();
                }
                return d.toString();
            }
            return formatTemporal(value, tag, d);

        } else if (value instanceof LocalTime d) {
            if (tag.equalsIgnoreCase("format")) {
                // Pure time types have no midnight special case.
                return d.toString();
            }
            return formatTemporal(value, tag, d);

        } else if (value instanceof OffsetTime d) {
            if (tag.equalsIgnoreCase("format")) {
                return d.toString();
            }
            return formatTemporal(value, tag, d);
        }
        // Non-date values, including null, pass through even when the tag matches.
        return value;
    }
}
