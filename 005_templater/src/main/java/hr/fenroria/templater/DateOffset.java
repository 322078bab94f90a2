/*
 * Resolver that shifts a java.util.Date by a whole number of days given as offset(n), leaving
 * other values and options unchanged.
 */
package hr.fenroria.templater;

import java.util.Calendar;
import java.util.Date;

import scala.collection.immutable.StringOps;

/**
 * Date offset
 */
final class DateOffset implements Resolver {

    public static DateOffset instance = new DateOffset();

    private final char[] keyword = "offset(".toCharArray();

    private DateOffset() {
    }

    @Override
    public final Object resolve(Object value, String option) {
        String optionValue = TextUtil.extractArgument(option, keyword);
        if(optionValue.isEmpty()) {
            return value;
        }
        if(value instanceof Date) {
            Date date = (Date)value;
            // The argument goes through StringOps.toInt, so offset(-7) moves back a week and
            // non-numeric text throws NumberFormatException.
            int days = new StringOps(optionValue).toInt();
            Calendar offsetCalendar = Calendar.getInstance();
            offsetCalendar.setTime(date);
            // Adding to DAY_OF_MONTH rolls across month and year ends, e.g. January 31 plus 1
            // gives February 1.
            offsetCalendar.add(Calendar.DAY_OF_MONTH, days);
            value = offsetCalendar.getTime();
        }
        return value;
    }

}
