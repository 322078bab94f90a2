/*
 * Moves a Date by a number of days taken from an offset(n) query. Non-Date values, and queries
 * without an argument, are returned unchanged.
 */
package hr.fenroria.templater;

import java.util.Calendar;
import java.util.Date;

/** Date functions: <code>offset(n)</code> adds n days. */
final class DateOffsetTagHandler implements Resolver {

    public static DateOffsetTagHandler MODULE$ = new DateOffsetTagHandler();

    private final char[] prefix;

    @Override
    public final Object resolve(Object value, String query) {
        final String arg = ParseUtil.argumentOf(query, prefix);
        if (arg.isEmpty()) {
            return value;
        } else {
            if (value instanceof Date) {
                Date date = (Date) value;
                int days = new TextOps(arg).toInt();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar.add carries across month and year ends and keeps the time of day, so
                // offset(3) on the last day of a month lands on the third day of the next month.
                calendar.add(Calendar.DATE, days);
                value = calendar.getTime();
            }
            return value;
        }
    }

    private DateOffsetTagHandler() {
        prefix = "offset(".toCharArray();
    }

}
