/*
 * Adapts a DocumentFactoryBuilder.LowLevelReplacer to the ValueReplacer interface, forwarding each
 * value, name and args and returning its result.
 */
package hr.fenroria.templater;

final class ReplacerAdapter implements ValueReplacer {

    private DocumentFactoryBuilder.LowLevelReplacer replacer;

    ReplacerAdapter( DocumentFactoryBuilder.LowLevelReplacer replacer ) {
        this.replacer = replacer;
    }

    @Override
    public final Object replace( Object value, String name, String[] args ) {
        return replacer.replace( value, name, args );
    }
}
