package hr.fenroria.templater;

/**
 * Defines a builder interface that can be used to configure a document template factory.
 */
public interface IDocumentFactoryBuilder {

    /**
     * Adds a formatter to a template pipeline.
     * 
     * @param formatter Formatter to add to the pipeline.
     */
    IDocumentFactoryBuilder include(IFormatter formatter);

    /**
     * Adds a template handler to template pipeline.
     * 
     * @param handler Tag handler to add to the pipeline.
     */
    IDocumentFactoryBuilder include(IHandler handler);

    /**
     * Adds a custom tag processor to template pipeline.
     * 
     * @param key Type of values the processor handles.
     * @param processor Processor to add to the pipeline.
     */
    <T> IDocumentFactoryBuilder include(Class<T> key, IProcessor<T> processor);
    
    /**
     * Adds custom placeholder value replacer to pipeline.
     * 
     * @param replacer Replacer to add to the pipeline.
     */
    IDocumentFactoryBuilder include(ILowLevelReplacer replacer);
    
    /**
     * Sets the regular expression pattern to be used to identify template tags.
     * 
     * @param pattern Regular expression for tags.
     */
    IDocumentFactoryBuilder withMatcher(String pattern);

    /**
     * Sets the limit for table resizing.
     * 
     * @param limit The resize limit.
     */
    IDocumentFactoryBuilder resizeLimit(int limit);

    /**
     * Builds a document factory.
     */
    IDocumentFactory build();

    /**
     * Builds a document factory using provided license file path.
     * 
     * @param licensePath Path to the license file.
     */
    IDocumentFactory build(String licensePath);

    /**
     * Builds a document factory using provided license file path and signature file
     * path.
     * 
     * @param licensePath Path to the license file.
     * @param signaturePath Path to the signature file for the {@code licensePath} file.
     */
    IDocumentFactory build(String licensePath, String signaturePath);
    
    /**
     * Interface for custom placeholder value replacers.
     */
    interface ILowLevelReplacer {
        /**
         * Replaces the placeholder value.
         * 
         * @param value The placeholder value to rewrite.
         * @return The new placeholder value to use.
         */
        Object replace(Object value);
    }
    
    /**
     * Interface for custom tag processors.
     */
    interface IProcessor<T> {
        /**
         * Tries to process a template tag. 
         * 
         * @param tag The currently processed tag.
         * @param ctx The templater that has access to current document state.
         * @param hint The value to process.
         */
        boolean tryProcess(String tag, ITemplater ctx, T hint);

    }
    
    /**
     * Interface for custom tag handlers.
     */
    interface IHandler {
        /**
         * Handles the template tag.
         * 
         * @param value The value to handle.
         * @param metadata The tag metadata.
         * @param tag The currently processed tag.
         * @param templater The templater that has access to current document state.
         */
        boolean handle(Object value, String metadata, String tag, ITemplater templater);
    }
    
    /**
     * Interface for custom placeholder value formatters. Formatters are used to apply
     * additional filtering to placeholder values.
     */
    interface IFormatter {
        /**
         * Formats the placeholder value.
         * 
         * @param value The placeholder value to format.
         * @param filter The filter associated with the placeholder value.
         */
        Object format(Object value, String filter);
    }
}
