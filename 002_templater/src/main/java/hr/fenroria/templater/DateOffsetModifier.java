/*
 * Shifts a Date by a whole number of days taken from an "offset(" pattern; other values and
 * patterns without an argument pass through unchanged.
 */
package hr.fenroria.templater;

import java.util.Calendar;
import java.util.Date;

import scala.Predef$;
import scala.collection.immutable.StringOps;

final class DateOffsetModifier implements hr.fenroria.templater.Filter {
    public static DateOffsetModifier INSTANCE;
    static {
        new DateOffsetModifier();
    }

    private final char[] offsetPrefix;

    @Override
    public final Object format(Object value, String pattern) {
        final String s = TemplateUtils.INSTANCE.extractArgument(pattern, offsetPrefix);
        if(s.isEmpty()) return value;
        else {
            if(value instanceof Date) {
                final Date date = (Date)value;
                // The argument must parse as an int or toInt throws; Calendar.add rolls across
                // month and year ends, so "-3" moves the date three days back.
                final int i = new StringOps(Predef$.MODULE$.augmentString(s)).toInt();
                final Calendar c = Calendar.getInstance();
                c.setTime(date);
                c.add(Calendar.DATE, i);
                return c.getTime();
            }
            else return value;
        }
    }

    private DateOffsetModifier() {
        INSTANCE = this;
        this.offsetPrefix = "offset(".toCharArray();
    }
}
