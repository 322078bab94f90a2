/*
 * Supplies new TemplateImpl copies built from the stored source text, each reusing the given
 * template's stream factory, charset, filters, syntax and limit.
 */
package hr.fenroria.templater;

final class CloneFactory extends Supplier<TemplateImpl> implements SerializableFunction {
    private final TemplateImpl template;
    private final String src;

    @Override
    public final Object get() {
        return new TemplateImpl(src, template);
    }

    public CloneFactory(TemplateImpl template, String src) {
        this.template = template;
        this.src = src;
    }
}
