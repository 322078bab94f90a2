/*
 * Right-aligns the value's text for a padleft(width) or padleft(width,char) query by putting pad
 * characters in front. The pad character is the first character of the second option, or a space
 * when only the width is given.
 */
package hr.fenroria.templater;

/** Prepends (op) to the value to fill up width of (width). */
final class PadLeftTagHandler implements Resolver {

    public static PadLeftTagHandler MODULE$ = new PadLeftTagHandler();

    private final char[] prefix;

    @Override
    public final Object resolve(Object value, String query) {
        final String arg = ParseUtil.argumentOf(query, prefix);
        if (arg.isEmpty()) {
            return value;
        } else {
            final String[] opts = new TextOps(arg).split(',');
            final char op = opts.length == 1
                    ? ' '
                    : DefaultUnprocessedHandler.toChar(IndexedSeqSupport.head(new TextOps(opts[1])));
            final String src = value.toString();
            final TextBuilder result = new TextBuilder();
            final TextLike padChar = new TextOps(Character.valueOf(op).toString());
            // The width comes from the first comma-separated option, read as an integer.
            final int width = new TextOps((String) Implicits.wrapRefArray((Object[]) opts).head()).toInt();
            // the pad character repeated over the range
            final TextBuilder padding = new TextBuilder();
            // Builds a run of pad characters, one for each step of the range starting at 0.
            final IntRange range = new IntRange(0, width, 1);
            if (!range.isEmpty) {
                int i = range.start;
                while (true) {
                    padding.appendAll(padChar.toString());
                    if (i == range.last) {
                        break;
                    }
                    i += range.step;
                }
            }
            // Cutting src.length() characters off the front of padding plus value keeps as many
            // characters as the padding holds. With five '0's, "42" becomes "0000042" and then
            // "00042"; a value longer than the padding keeps only its last characters.
            value = result.append(padding.toString()).append(src).toString().substring(src.length());

            return value;
        }
    }

    private PadLeftTagHandler() {
        prefix = "padleft(".toCharArray();
    }

}
