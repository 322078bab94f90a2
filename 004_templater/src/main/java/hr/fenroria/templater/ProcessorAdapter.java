/*
 * Adapts a typed user IProcessor to ParamMatcher. The processor runs only for a non-null value
 * whose runtime class is the registered type or a subtype of it.
 */
package hr.fenroria.templater;

final class ProcessorAdapter implements ParamMatcher {
    private Class type;
    private IDocumentFactoryBuilder.IProcessor processor;

    @Override
    public final boolean matches(String key, ITemplater data, Object xmlTemplate, Optional data2) {
        // In every other case it returns false without calling the processor; for example, type
        // Number accepts an Integer but not a String.
        return xmlTemplate != null
            && this.type.isAssignableFrom(xmlTemplate.getClass())
            ? this.processor.tryProcess(key, data, xmlTemplate) : false;
    }

    ProcessorAdapter(Class type, IDocumentFactoryBuilder.IProcessor processor) {
        this.type = type;
        this.processor = processor;
    }
}
