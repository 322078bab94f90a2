package hr.fenroria.templater;

abstract class ArgParser {

    public int priority;


    public static int parseDigits(int i, int len, String string) {
        var n = 0;
        char c;

        while (i < len) {
            if ((c = string.charAt(i)) < '0' || c > '9') {
                return -1;
            }
            n *= 10;
            n += (c - '0');
            i++;
        }
        return n;
    }


    public static String extractArgument(String tag, char[] prefix) {
        if (TemplaterUtil.startsWithIgnoreCase(tag, prefix)) {
            return tag.substring(prefix.length, tag.length() - 1);
        } else {
            return "";
        }
    }


    public ArgParser() {
    }
}
