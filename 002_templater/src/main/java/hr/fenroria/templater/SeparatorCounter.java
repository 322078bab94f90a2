package hr.fenroria.templater;

/**
 * Holds a single instance, set when the class initializes.
 */
final class SeparatorCounter {
    public static SeparatorCounter MODULE$;

    static {
        new SeparatorCounter();
    }

    // Returns the number of segments, one more than the occurrences of sep.
    public static int countOccurrences(String s, int sep) {
        // Starting at 1 counts segments: "a.b.c" with sep '.' gives 3, and a string without sep
        // gives 1.
        int count = 1;
        int index = s.indexOf(sep);
        while (index != -1) {
            index = s.indexOf(sep, index + 1);
            count++;
        }
        return count;
    }

    private SeparatorCounter() {
        MODULE$ = this;
    }
}
