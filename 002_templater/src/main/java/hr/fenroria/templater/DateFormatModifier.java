/*
 * Formats Date values when the pattern is "format" or carries a "format(" argument; values that
 * are not dates are returned unchanged.
 */
package hr.fenroria.templater;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final class DateFormatModifier implements hr.fenroria.templater.Filter {
    public static DateFormatModifier INSTANCE;
    static {
        new DateFormatModifier();
    }

    private final char[] formatPrefix;

    @Override
    public final Object format(Object value, String pattern) {
        boolean matched = false;
        Date date = null;
        if (value instanceof java.util.Date) {
            matched = true;
            date = (java.util.Date) value;
            // The time is truncated in Calendar's default time zone. A date at exactly local
            // midnight prints in the locale's short date form; any other time uses
            // Date.toString().
            if(pattern.equalsIgnoreCase("format")) {
                // dates without a time part are printed in the short date format
                final Calendar c = java.util.Calendar.getInstance();
                c.setTime(date);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                final java.util.Date d = c.getTime();
                if(date == null ? d == null : date.equals(d)) {
                    final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                    return df.format(date);
                }
                else return date.toString();
            }
        }
        if(matched) {
            // Reached for a Date with any other pattern. An empty extracted argument returns the
            // date unchanged; otherwise a new SimpleDateFormat is built from the argument on every
            // call.
            final String f = TemplateUtils.INSTANCE.extractArgument(pattern, formatPrefix);
            if (f.isEmpty()) return value;
            else return new SimpleDateFormat(f).format(date);
        }
        else return value;
    }

    private DateFormatModifier() {
        INSTANCE = this;
        this.formatPrefix = "format(".toCharArray();
    }
}
