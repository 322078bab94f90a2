/*
 * Holds one shared no-op render context, created when the class initialises.
 */
package hr.fenroria.templater;

final class TemplateHolder {

    public static TemplateHolder instance;

    static {
        new TemplateHolder();
    }

    {
        instance = this;
    }

    final DocumentTemplate.NoopVisitor noopVisitor = new DocumentTemplate.NoopVisitor();

    private TemplateHolder() {
    }
}
