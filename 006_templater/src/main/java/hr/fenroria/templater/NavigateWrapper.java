/*
 * Adapts a user DocumentFactoryBuilder.Navigate to the internal Evaluator interface by forwarding
 * each evaluate call, with all four arguments, unchanged to navigate.
 */
package hr.fenroria.templater;

final class NavigateWrapper implements Evaluator {

    private DocumentFactoryBuilder.Navigate navigation;

    NavigateWrapper(DocumentFactoryBuilder.Navigate navigation) {
        this.navigation = navigation;
    }
    
    @Override
    public final Object evaluate(Object actual, Object root, String path, String stop) {
        return navigation.navigate(actual, root, path, stop);
    }
}
