/*
 * Wraps a user ILowLevelReplacer as a one-argument function so DocumentFactoryBuilder can store it
 * with its replacers. apply returns the replacer's result.
 */
package hr.fenroria.templater;

final class LowLevelReplacerAdapter extends AbstractFunction<Object, Object> {
    private IDocumentFactoryBuilder.ILowLevelReplacer replacer;

    @Override
    public final Object apply(Object data) {
        return this.replacer.replace(data);
    }

    LowLevelReplacerAdapter(IDocumentFactoryBuilder.ILowLevelReplacer replacer) {
        super();
        this.replacer = replacer;
    }
}
