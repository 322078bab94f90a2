/*
 * Adapts a user DocumentFactoryBuilder.LowLevelReplacer to Invoker, forwarding instance, method
 * name and parameters to replace and returning its result unchanged.
 */
package hr.fenroria.templater;

final class LowLevelReplacerWrapper implements Invoker {

    private DocumentFactoryBuilder.LowLevelReplacer replacer;

    LowLevelReplacerWrapper(DocumentFactoryBuilder.LowLevelReplacer replacer) {
        this.replacer = replacer;
    }

    @Override
    public final Object invoke(Object instance, String methodName, String[] methodParams) {
        return replacer.replace(instance, methodName, methodParams);
    }
    
}
