/*
 * Formats Date values for the query "format" or "format(pattern)". Anything that is not a Date is
 * returned as it came.
 */
package hr.fenroria.templater;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Custom date functions: <code>format(date-pattern)</code>/<code>format()</code>. */
final class DateFormatTagHandler implements Resolver {

    public static DateFormatTagHandler MODULE$ = new DateFormatTagHandler();

    private final char[] prefix;

    @Override
    public final Object resolve(Object value, String query) {
        boolean hasDateOpApplicable = value instanceof Date;
        Date date = null;
        String formatted = "";


        if (value instanceof Date) {
            date = (Date) value;
            // The bare name, in any letter case, picks the form automatically. A Date at exactly
            // midnight in the default time zone prints in the locale's short date style; any other
            // Date prints through Date.toString, so its time is kept.
            if (query.equalsIgnoreCase("format")) {
                // Builds the same day with hour, minute, second and millisecond cleared, to test
                // whether the value has a time part.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date onlyDate = calendar.getTime();
                if (date == null ? onlyDate == null : date.equals(onlyDate)) {
                    formatted = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
                } else {
                    formatted = date.toString();
                }

                return formatted;
            }
        }

        if (hasDateOpApplicable) {

            // A pattern such as "yyyy-MM-dd" from "format(yyyy-MM-dd)" is passed to
            // SimpleDateFormat. An empty or missing argument leaves the Date unchanged.
            final String pattern = ParseUtil.argumentOf(query, prefix);
            value = pattern.isEmpty()
                    ? value
                    : new SimpleDateFormat(pattern).format(date);

        }

        return value;
    }

    private DateFormatTagHandler() {
        prefix = "format(".toCharArray();
    }

}
