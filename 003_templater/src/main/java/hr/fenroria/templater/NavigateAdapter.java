/*
 * Adapts a DocumentFactoryBuilder.Navigate to the ValueConverter interface, so resolve calls
 * navigate with the same value, document, scope and args.
 */
package hr.fenroria.templater;

final class NavigateAdapter implements ValueConverter {

    private DocumentFactoryBuilder.Navigate navigate;

    NavigateAdapter( DocumentFactoryBuilder.Navigate navigate ) {
        this.navigate = navigate;
    }

    @Override
    public final Object resolve( Object value, Object document, String scope, String args ) {
        return this.navigate.navigate( value, document, scope, args );
    }
}
