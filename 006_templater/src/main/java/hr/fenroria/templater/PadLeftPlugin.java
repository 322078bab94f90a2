/*
 * Left-pads the value's text to a fixed width given as padleft(n) or padleft(n,c), with space as
 * the default fill character.
 */
package hr.fenroria.templater;

final class PadLeftPlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new PadLeftPlugin();
    private final static char[] PADLEFT_PREFIX = "padleft(".toCharArray();


    public PadLeftPlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        final var arg = ArgParser.extractArgument(tag, PADLEFT_PREFIX);
        if (arg.isEmpty()) {
            return value;
        }
        final var a = Utils.splitOn(arg, ',');
        final var c = (((a.length == 1) ? ' ' : a[1].charAt(0)));
        final var s = (value != null) ? value.toString() : "";
        final var sb = new StringBuilder(4 + (s.length() << 1));
        // parseInt throws NumberFormatException for a non-numeric width.
        final var n = Integer.parseInt(a[0]);

        for (var i = 0; i < n; i++) {
            sb.append(c);
        }
        sb.append(s);
        // The builder holds n fill characters followed by s, and dropping s.length() characters
        // from the front leaves exactly n. padleft(5,0) on "42" builds "0000042" and returns
        // "00042". Width 3 on "123456" keeps the last three characters, "456", and a null value
        // yields fill characters only.
        return sb.substring(s.length());
    }
}
