/*
 * Single instance, published through MODULE$ by its private constructor when the class
 * initializes. create builds a Template from text, version and flags, and always passes the same
 * entries list, -1 and false.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class TemplateFactory
{
    public static TemplateFactory MODULE$;
    private final ArrayList<TemplateEntry> entries;

    static
    {
        new TemplateFactory();
    }

    public final Template create(String text, String version, String[] flags)
    {
        return new Template(text, this.entries, version, flags, -1, false);
    }

    private TemplateFactory()
    {
        MODULE$ = this;this.entries = new ArrayList<>(0);
    }
}
