/*
 * Formats an int as a percent escape made of exactly two uppercase hex digits.
 */
package hr.fenroria.templater;

final class PercentByteEncoder extends AbstractFunction implements Mapper
{
    @Override
    public final Object apply(final Object o) {
        final String upperCase = Integer.toHexString(DefaultUnprocessedHandler.toInt(o)).toUpperCase();
        // One digit gets a leading zero, and longer results keep their last two digits: 10 gives
        // %0A, 255 gives %FF, and -1, whose hex is FFFFFFFF, gives %FF.
        return new StringAppender().append("%").append((upperCase.length() == 1) ? new StringAppender().append("0").append(upperCase).toString() : upperCase.substring(upperCase.length() - 2)).toString();
    }

    public PercentByteEncoder() {}
}
