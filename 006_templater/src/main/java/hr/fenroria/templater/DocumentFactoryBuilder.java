package hr.fenroria.templater;

import java.lang.reflect.Member;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builder class for building a configuration for a {@link DocumentFactory}.
 * <p>
 * The final step of creating a {@link DocumentFactory} is done by calling of one of the following methods:
 * <ol>
 * <li>{@link #build()}</li>
 * <li>{@link #build(String)}</li>
 * <li>{@link #build(String, String)}</li>
 * </ol>
 */
public interface DocumentFactoryBuilder {

    /**
     * Defines an external handler that navigates using tag path.
     * Can be used to support custom path navigation logic.
     * @param handler custom handler function used for node navigation.
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder include(Navigate handler);

    /**
     * Defines an external handler used to transform values for a specific format.
     * <p>
     * Can be used to implement formatting of custom types to desired string representation.
     * @param formatter custom handler function used for formatting specific types of values.
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder include(Formatter formatter);

    /**
     * Defines an external handler used to process tag values.
     * <p>
     * Can be used to implement simple filters and custom binding logic.
     * @param handler custom handler function used for tag processing.
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder include(Handler handler);

    /**
     * Defines an external handler used to process specific types.
     * <p>
     * Can be used to customize the tag binding logic for a type.
     * @param <T> type handled by the processor
     * @param type type definition for which the handler should be called.
     * @param handler custom handler function returning <code>true</code> if the value had been processed. <code>false</code> otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    <T> DocumentFactoryBuilder include(Class<T> type, Processor<T> handler);

    /**
     * Defines an external handler used to process tag values on a low-level.
     * <p>
     * Can be used to implement filters and custom binding logic.
     * @param handler custom handler function used for tag processing.
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder include(LowLevelReplacer handler);

    /**
     * Defines the pattern used for detecting tags inside the document.
     * @param pattern pattern used for detecting tags
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder withMatcher(String pattern);

    /**
     * Defines the pattern used for detecting tags inside the document.
     * @param pattern pattern used for detecting tags
     * @param m tag pattern used with the specified {@code pattern}
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder withMatcher(String pattern, TagPattern m);

    /**
     * Limits how much can be resized in a single operation.
     * @param limit maximum resize allowed
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder resizeLimit(int limit);

    /**
     * Defines a callback that is called for tags which were not processed.
     * @param handler custom handler function used for detecting unbound tags.
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder onUnprocessed(UnprocessedTagsHandler handler);

    /**
     * Enables or disable built-in navigation handlers.
     * @param withDefaults <code>true</code> to use build-in navigation mechanisms. <code>false</code> otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder builtInNavigation(boolean withDefaults);

    /**
     * Enables or disable built-in formatters.
     * @param withDefaults <code>true</code> to use built-in formatters. <code>false</code> otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder builtInFormatters(boolean withDefaults);

    /**
     * Enables or disable built-in handlers.
     * @param withDefaults <code>true</code> to use built-in handlers. <code>false</code> otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder builtInHandlers(boolean withDefaults);

    /**
     * Enables or disables the use of built-in low-level plug-ins.
     * @param builtInLowLevelPlugins {@code true} to enable the use of built-in low-level plug-ins.
     * {@code false} otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder builtInLowLevelPlugins(boolean builtInLowLevelPlugins);

    /**
     * Enables or disables JavaBeans support.
     * @param enable <code>true</code> to use JavaBeans properties
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder withJavaBeans(boolean enable);

    /**
     * Enables or disables the use of type visibility. 
     * @param enabled {@code true} to enable the use of type visibility, or {@code false} otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder typeVisibility(boolean enabled);

    /**
     * Defines an external document builder factory used for XML parsing
     * @param factory DOM document builder factory
     * @param keep {@code true} to keep the original document factory. {@code false} otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder xmlBuilder(DocumentBuilderFactory factory, boolean keep);

    /**
     * Defines an external transformer factory used for transforming XML documents.
     * @param transformerFactory transformer factory to be used
     * @param keep {@code true} to keep the original transformer factory. {@code false} otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder xmlTransformer(TransformerFactory transformerFactory, boolean keep);

    /**
     * Defines an external XML input factory used for StAX reading.
     * @param readerFactory input factory to use
     * @param useReferenceFactory {@code true} to keep the reference factory. {@code false} otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder xmlReader(XMLInputFactory readerFactory, boolean useReferenceFactory);

    /**
     * Defines an external XML output factory used for StAX writing.
     * @param writerFactory output factory to use
     * @param useReferenceFactory {@code true} to keep the reference factory. {@code false} otherwise
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder xmlWriter(XMLOutputFactory writerFactory, boolean useReferenceFactory);

    /**
     * Enables streaming of arguments (collections, arrays...) and sets the packet size.
     * @param argumentPacketSize max size of an argument packet
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder streaming(int argumentPacketSize);

    /**
     * Allows blacklisting of members which should not be used.
     * @param member member that should be omitted.
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder blacklist(Member member);

    /**
     * Allows specification of custom SVG converter.
     * @param converter custom SVG converter
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder svgConverter(SvgConverter converter);

    /**
     * Defines how elements for the specified container tag are combined.
     * @param containerTag container tag name used to select container elements
     * @param value specification of which elements are removed
     * @param combine custom handler which performs the combine operation
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder xmlCombine(String containerTag, RemovalOption value, XmlCombine combine);

    /**
     * Defines how elements for the specified container tag are combined using an external handler.
     * @param containerTag container tag name used to select container elements
     * @param fn custom function which performs the combine operation
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder xmlCombine(String containerTag, BiFunction<Element,Element[],Element[]> fn);

    /**
     * Define an alternative separator character to be used instead of the default one used by Templater.
     * @param navigationSeparator alternative navigation separator character
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder navigateUsing(char navigationSeparator);

    /**
     * Defines navigation separator rules. Using the navigation end argument allows the navigator
     * to determine at which position the navigation expression ends.
     * @param escapeCharacter navigation separator character
     * @param end used to determine the end index of the navigation expression
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder navigateSeparator(char escapeCharacter, NavigationEnd end);

    /**
     * Allows configuration of spreadsheet specific options.
     * @return an instance of {@link SpreadsheetConfigurationBuilder} used to define and build the configuration
     */
    SpreadsheetConfigurationBuilder configureSpreadsheet();

    /**
     * Allows configuration of editor specific options.
     * See {@link EditorConfigurationBuilder} for more information how to configure this feature.
     * @return an instance of {@link EditorConfigurationBuilder} used to build the configuration
     */
    EditorConfigurationBuilder configureEditor();

    /**
     * Signs the processed documents with the given certificate and private key.
     * @param pdfSignCertificate certificate for the signature operation
     * @param pdfSignPrivateKey private key for the signature operation
     * @return current instance of a {@link DocumentFactoryBuilder}
     */
    DocumentFactoryBuilder sign(X509Certificate pdfSignCertificate, PrivateKey pdfSignPrivateKey);//NOSONAR

    /**
     * Builds and returns an instance of the {@link DocumentFactory} with 
     * previously-defined properties.
     * @return build instance of a {@link DocumentFactory}
     */
    DocumentFactory build();

    /**
     * Builds and returns an instance of the {@link DocumentFactory}
     * using the specified configuration file.
     * @param configFile main configuration file name
     * @return build instance of a {@link DocumentFactory}
     */
    DocumentFactory build(String configFile);

    /**
     * Builds the {@link DocumentFactory} instance using the specified configuration file,
     * with optional override configuration.
     * @param configFile main configuration file name
     * @param overrideConfigText optional configuration override content
     * @return build instance of a {@link DocumentFactory}
     */
    DocumentFactory build(String configFile, String overrideConfigText);

    /**
     * Predefined tag patterns.
     */
    enum TagPattern {

        /**
         * Tags are defined between square brackets such as <b>[Tag]</b>.
         */
        BRACKETS,

        /**
         * Tags are defined between curly brackets such as <b>{Tag}</b>.
         */
        BRACES,

        /**
         * Tags are defined between angle brackets such as <b>&lt;Tag&gt;</b>.
         */
        CHEVRONS;
    }

    /**
     * Defines which elements are removed when combining XML elements.
     * See {@link #xmlCombine(String, RemovalOption, XmlCombine)} for details.
     */
    enum RemovalOption {

        /**
         * Removes elements situated before the current element.
         */
        BEFORE,

        /**
         * Removes elements situated after the current element.
         */
        AFTER,

        /**
         * Removal is left to the combine handler.
         */
        MANUAL,
    }

    /**
     * Handler used to combine XML elements.
     */
    public interface XmlCombine {

        /**
         * Combines the specified elements.
         * @param parent container element
         * @param elements elements to combine
         * @param tag tag name
         * @param arguments tag arguments
         * @return combined elements
         */
        Element[] combine(Element parent, Element[] elements, String tag, String[] arguments);
    }

    /**
     * Custom converter for SVG images.
     */
    public interface SvgConverter {

        /**
         * Converts the specified SVG document to an image.
         * @param svg SVG document
         * @return converted image
         */
        ImageInfo convert(Document svg);
    }

    /**
     * Processor used for custom type handlers
     */
    public interface Processor<T> {

        /**
         * Tries to process the specified object.
         * @param handler tag being processed
         * @param tag templater used to deliver the processed value
         * @param target value to process
         * @return {@code true} if the specified value was processed; 
         * {@code false} otherwise.
         */
        boolean tryProcess(String handler, Templater tag, T target);
    }

    /**
     * Handler used for formatting of tag values.
     */
    public interface Formatter {

        /**
         * Formats the value using the specified format.
         * @param value value to format
         * @param v format used to describe a formatted value.
         * Actual format is not defined and depends on an implementation.
         * @return formatted value.
         */
        Object format(Object value, String v);
    }

    /**
     * Handler used to process the specified value for a tag
     */
    public interface Handler {

        /**
         * Processes the specified value for a tag or an argument.
         * <p>
         * Returned codes signal how the value has been handled.
         * @param value value being processed
         * @param tag tag name
         * @param arg called argument
         * @param cellIndex index of the cell in which the {@code arg} had been located
         * @param unbound {@link Templater} instance 
         * @return an appropriate status code
         */
        Handled handle(Object value, String tag, String arg, int cellIndex, Templater unbound);
    }

    /**
     * Handler used to perform navigation over tag values.
     */
    public interface Navigate {

        /**
         * Navigates using the specified tag and argument over the given value.
         * @param target object instance on which the operation is performed
         * @param value value of a property to process or inspect
         * @param tag tag name used for navigation
         * @param arg optional arguments of the tag
         * @return an object that represents the navigation result
         */
        Object navigate(Object target, Object value, String tag, String arg);
    }

    /**
     * Low-level handler used to replace values before they
     * are processed by other handlers.
     */
    public interface LowLevelReplacer {

        /**
         * Processes the specified value at the low-level of a tag delivery.
         * @param value specified value
         * @param tag tag name
         * @param args tag arguments
         * @return value for delivery to the tag
         */
        Object replace(Object value, String tag, String[] args);
    }

    /**
     * Determines where a navigation expression ends.
     */
    public interface NavigationEnd {

        /**
         * Defines the ending position of the specified tag.
         * @param tag tag for which the position is queried
         * @return an index in the tag that is the end of a navigation expression.
         */
        int endsAt(String tag);
    }

    /**
     * Defines a hook that is being called each time when a tag fails to process.
     * <p>
     * Is used primarily to report tags that don't have bound values. 
     */
    public interface UnprocessedTagsHandler {

        /**
         * Method called when a tag is not processed and bound to the value.
         * @param tag tag name
         * @param unbound instance of {@link Templater}
         * @param parameters arguments
         * @param value unbound value
         */
        void onUnprocessed(String tag, Templater unbound, String[] parameters, Object value);
    }

    /**
     * Spreadsheet configuration builder used to define spreadsheet support, 
     * and warning mechanisms.
     */
    public interface SpreadsheetConfigurationBuilder {

        /**
         * Enables or disables formula warnings.
         * @param enableFormulaWarnings <code>true</code> to enable warnings. <code>false</code> otherwise
         * @return current instance of a {@link SpreadsheetConfigurationBuilder}
         */
        SpreadsheetConfigurationBuilder formulaWarnings(boolean enableFormulaWarnings);

        /**
         * Enables or disables number-stored-as-text warnings.
         * @param enableTextNumberWarnings <code>true</code> to enable warnings. <code>false</code> otherwise
         * @return current instance of a {@link SpreadsheetConfigurationBuilder}
         */
        SpreadsheetConfigurationBuilder numberAsTextWarnings(boolean enableTextNumberWarnings);

        /**
         * Defines the limit of new sheets allowed to be created.
         * @param newSheetsLimit number of sheets that can be created
         * @return current instance of a {@link SpreadsheetConfigurationBuilder}
         */
        SpreadsheetConfigurationBuilder newSheetsLimit(int newSheetsLimit);

        /**
         * Finishes spreadsheet configuration and continues configuring other {@link DocumentFactory} proprieties.
         * @return current instance of a {@link DocumentFactoryBuilder}
         */
        DocumentFactoryBuilder configure();
    }
}
