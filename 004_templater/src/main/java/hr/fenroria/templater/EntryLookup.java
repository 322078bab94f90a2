/*
 * Maps each tag name to the entry Patterns.find picks from the template's per-tag lists, passed
 * through OptionUtil; resize collects these for its requested tags.
 */
package hr.fenroria.templater;

final class EntryLookup extends AbstractFunction1 implements SerializableFunction {
    private final TemplateImpl template;

    @Override
    public final Object apply(Object o) {
        String tag = (String) o;
        return OptionUtil.orNull(OptionUtil.toOption(Patterns.find(this.template.tagEntries, tag, false)));
    }

    public EntryLookup(TemplateImpl template) {
        this.template = template;
    }
}
