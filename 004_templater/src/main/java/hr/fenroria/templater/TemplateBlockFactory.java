/*
 * Singleton, created once by the static block, that makes segment-free parts with index -1. All
 * such parts share one entry list, so adding to one part's segments changes every part made here.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class TemplateBlockFactory {
    public static TemplateBlockFactory MODULE$;
    private final ArrayList<Entry> segments;

    static {
        new TemplateBlockFactory();
    }

    public final Part create(final String prefix, final String suffix, final String[] arguments) {
        return new Part(prefix, this.segments, suffix, arguments, -1);
    }

    private TemplateBlockFactory() {
        MODULE$ = this;
        this.segments = new ArrayList<>();
    }
}
