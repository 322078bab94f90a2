/*
 * Right-pads the value's text to at least the width given as padright(n) or padright(n,c), with
 * space as the default fill character. A null value is treated as an empty string.
 */
package hr.fenroria.templater;

final class PadRightPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new PadRightPlugin();
    private final static char[] PADRIGHT_PREFIX = "padright(".toCharArray();


    public PadRightPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        final var arg = ArgParser.extractArgument(tag, PADRIGHT_PREFIX);
        if (arg.isEmpty()) {
            return value;
        }
        final var a = Utils.splitOn(arg, ',');
        final var c = (((a.length == 1) ? ' ' : a[1].charAt(0)));
        final var s = (value != null) ? value.toString() : "";

        final var sb = new StringBuilder(4 + (s.length() << 1));
        sb.append(s);
        // A negative count adds nothing, so longer text is returned whole: padright(5,.) turns
        // "ab" into "ab..." and leaves "abcdef" unchanged.
        final var n = Integer.parseInt(a[0]) - s.length();
        for (var i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
