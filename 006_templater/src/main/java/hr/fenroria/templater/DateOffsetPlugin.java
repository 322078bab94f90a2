/*
 * Shifts dates by a whole number of days given in tags such as offset(3) or offset(-1) and returns
 * a new value of the same type. Other tags and other types, including LocalTime and OffsetTime,
 * pass through unchanged.
 */
package hr.fenroria.templater;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

final class DateOffsetPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new DateOffsetPlugin();
    private final static char[] OFFSET_PREFIX = "offset(".toCharArray();


    public DateOffsetPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        final var arg = ArgParser.extractArgument(tag, OFFSET_PREFIX);
        if (arg.isEmpty()) {
            return value;
        }
        // parseInt accepts a sign, so negative offsets move backwards. Non-numeric text throws
        // NumberFormatException.
        final var n = Integer.parseInt(arg);

        if (value instanceof Date d) {
            // Uses a calendar in the default time zone. Adding days rolls over months and years,
            // so day 31 plus one day lands on the 1st of the next month.
            final var cal = Calendar.getInstance();
            cal.setTime(d);
            cal.add(Calendar.DAY_OF_MONTH, n);
            return cal.getTime();
        } else if (value instanceof LocalDate d) {
            return d.plusDays(n);
        } else if (value instanceof OffsetDateTime d) {
            return d.plusDays(n);
        } else if (value instanceof ZonedDateTime d) {
            return d.plusDays(n);
        } else if (value instanceof LocalDateTime d) {
            return d.plusDays(n);
        }
        return value;
    }
}
