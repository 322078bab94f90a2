/*
 * Left-aligns the value's text for a padright(width) or padright(width,char) query. It converts
 * the value with toString, then appends the pad character, a space by default, until the text
 * reaches width.
 */
package hr.fenroria.templater;

/** Pads suffix with (op) to fill up width (width). */
final class PadRightTagHandler implements Resolver {

    public static PadRightTagHandler MODULE$ = new PadRightTagHandler();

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
            final SequenceLike text = new TextOps(value.toString());
            final int width = new TextOps((String) Implicits.wrapRefArray((Object[]) opts).head()).toInt();
            final Character padChar = op;
            final BuilderFactory factory = Implicits.MODULE$.stringBuilderFactory;
            final Builder builder = factory.apply(text.repr());
            final int length = text.length();
            // Reserves room for the longer of the text and the width.
            builder.sizeHint(IntMath.max(length, width));
            builder.addAll((ElementSource) text.thisCollection());
            // Adds width - length pad characters, or none when the text is already at least width
            // long, so longer text is kept whole. For example, padright(5,*) turns "ab" into
            // "ab***".
            for (int i = width - length; i > 0; i--) {
                builder.add(padChar);
            }
            value = builder.result();
            return value;
        }
    }

    private PadRightTagHandler() {
        prefix = "padright(".toCharArray();
    }

}
