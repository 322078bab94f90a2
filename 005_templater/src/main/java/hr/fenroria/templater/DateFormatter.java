/*
 * Resolver that renders java.util.Date values as text and returns every other value untouched. A
 * bare format option chooses between a short locale date and Date.toString, while format(pattern)
 * applies a SimpleDateFormat pattern.
 */
package hr.fenroria.templater;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatter
 */
final class DateFormatter implements Resolver {

    public static DateFormatter instance = new DateFormatter();

    private final char[] keyword = "format(".toCharArray();

    private DateFormatter() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        boolean isDate = false;
        Date date = null;
        if(value instanceof Date) {
            isDate = true;
            date = (Date)value;
            // Only the exact word format, in any case, takes this branch; format(...) falls
            // through to the pattern step below.
            if(option.equalsIgnoreCase("format")) {
                // a date without a time part is shown as a short date
                Calendar startOfDay = Calendar.getInstance();
                startOfDay.setTime(date);
                startOfDay.set(Calendar.HOUR_OF_DAY, 0);
                startOfDay.set(Calendar.MINUTE, 0);
                startOfDay.set(Calendar.SECOND, 0);
                startOfDay.set(Calendar.MILLISECOND, 0);
                Date startOfDayDate = startOfDay.getTime();
                // Midnight is judged in the default time zone used by Calendar.getInstance; a date
                // at 14:30 fails the equality and is printed with Date.toString instead.
                return date.equals(startOfDayDate) ? DateFormat.getDateInstance(DateFormat.SHORT).format(date) : date.toString();
            }
        }
        if (isDate) {
            String optionValue = TextUtil.extractArgument(option, keyword);
            // Example: format(yyyy-MM-dd) extracts the pattern yyyy-MM-dd; an empty argument
            // leaves the Date itself as the result.
            return optionValue.isEmpty() ? value : new SimpleDateFormat(optionValue).format(date);
        }
        return value;
    }
}
