package hr.fenroria.templater;

import java.lang.reflect.Member;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;

/**
 * Template document factory builder for creating, configuring and fine-tuning the default {@link IDocumentFactory}.
 * The builder supports method-chaining and call-flow style configuration.<br><br>
 * To create the builder (with default settings), call the {@link Configuration#builder()} method. To create the default
 * factory, call the {@link Configuration#factory()} method. To configure with optional license file or secret, call
 * the {@link Configuration#configure(String)}, {@link Configuration#configure(String, String)} methods.
 */
public interface IDocumentFactoryBuilder {
    /**
     * Includes a top-level custom navigator plug-in into the engine
     * @param plugin the top-level navigation plug-in to include
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder include(INavigate plugin);

    /**
     * Includes a custom formatting plug-in into the engine
     * @param plugin the formatting plug-in to include
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder include(IFormatter plugin);

    /**
     * Includes custom handlers or pre-processors into the engine
     * @param plugin the data pre-processing plug-in to include
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder include(IHandler plugin);

    /**
     * Includes a custom object processing plug-in into the engine
     * @param clazz the runtime class of the objects processed by the {@code plugin}
     * @param plugin the object processing plug-in to include
     * @param <T> the object type which should be processed by the plug-in
     * @return the factory builder for method chaining
     */
    <T> IDocumentFactoryBuilder include(Class<T> clazz, IProcessor<T> plugin);

    /**
     * Includes a custom low-level engine pre-processing plug in into the engine
     * @param plugin the low-level engine pre-processing plug-in to include
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder include(ILowLevelReplacer plugin);

    /**
     * Configures the tag matching rule
     * @param regex the tag matching regular expression
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder withMatcher(String regex);

    /**
     * Configures the tag matching rule together with one of the supported tag patterns
     * @param regex the tag matching regular expression
     * @param pattern one of {@link TagPattern#BRACKETS}, {@link TagPattern#BRACES} or {@link TagPattern#CHEVRONS}
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder withMatcher(String regex, TagPattern pattern);

    /**
     * Sets the maximum resizing limit
     * @param maxSize the maximum resizing size
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder resizeLimit(int maxSize);

    /**
     * Handler called whenever a tag could not be processed
     * @param plugin plug-in called for unprocessed tags
     * @return the factory builder for method chaining
     * @see #builtInNavigation(boolean)
     * @see #builtInFormatters(boolean)
     * @see #builtInHandlers(boolean)
     */
    IDocumentFactoryBuilder onUnprocessed(IUnprocessedTagsHandler plugin);

    /**
     * Enables or removes the built-in tag-navigation
     * @param enable set to {@code false} to remove built-in tag navigations
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder builtInNavigation(boolean enable);

    /**
     * Enables or removes the built-in tag-formatting option
     * @param enable set to {@code false} to remove built-in tag formatting
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder builtInFormatters(boolean enable);

    /**
     * Enables or removes the built-in pre-processors and handlers
     * @param enable set to {@code false} to remove built-in handlers
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder builtInHandlers(boolean enable);

    /**
     * Enables or removes the built-in low-level plug-ins
     * @param enable set to {@code false} to remove built-in low-level plug-ins
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder builtInLowLevelPlugins(boolean enable);

    /**
     * Registers the default JavaBeans plug-in for top-level object navigation
     * @param registerDefault set to {@code false} to unregister the built-in Java Beans navigator
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder withJavaBeans(boolean registerDefault);

    /**
     * Sets a custom DocumentBuilderFactory or disables the Xml builder
     * @param factory a custom {@link DocumentBuilderFactory} to use when processing Xml documents
     * @param registerDefault set to {@code false} to disable the Xml builder
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder xmlBuilder(DocumentBuilderFactory factory, boolean registerDefault);

    /**
     * Sets a custom TransformerFactory or disables the Xml transformer
     * @param factory a custom {@link TransformerFactory} to use when transforming Xml nodes
     * @param registerDefault set to {@code false} to disable the Xml transformer
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder xmlTransformer(TransformerFactory factory, boolean registerDefault);

    /**
     * Configures streaming processing
     * @param maxSize the streaming size limit
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder streaming(int maxSize);

    /**
     * Prevents a particular field, method or a property to be resolved during navigation
     * @param memberInfo a singular field or a method to exclude
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder blacklist(Member memberInfo);

    /**
     * Sets up a custom SVG image converter
     * @param converter the callback for converting SVG documents into images
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder svgConverter(SvgConverter converter);

    /**
     * Changes the symbol used for navigation
     * @param symbol the navigation symbol
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder navigateUsing(char symbol);

    /**
     * Changes the separator used for navigation
     * @param separator the navigation separator
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder navigateSeparator(char separator);

    /**
     * Starts the configuration of the built-in template editor.
     * @return the editor configuration builder
     */
    IEditorConfigurationBuilder configureEditor();

    /**
     * Signs produced files with the provided certificate and private key.
     *
     * @param certificate the X509 certificate
     * @param privateKey the private key
     * @return the factory builder for method chaining
     */
    IDocumentFactoryBuilder sign(X509Certificate certificate, PrivateKey privateKey);

    /**
     * Creates the {@link IDocumentFactory} with no license or secret.
     * @return A template document factory for opening documents or streams
     */
    IDocumentFactory build();

    /**
     * Creates the {@link IDocumentFactory} with a license file.
     * @param licenseFileName file name of a licensing key
     * @return A template document factory for opening documents or streams
     */
    IDocumentFactory build(String licenseFileName);

    /**
     * Creates the {@link IDocumentFactory} with a license file and an application secret
     * @param licenseFileName file name of a licensing key
     * @param appSecret application secret
     * @return A template document factory for opening documents or streams
     */
    IDocumentFactory build(String licenseFileName, String appSecret);

    /** Top-level object navigation plug-in definition for navigating or resolving unknown/unsupported objects */
    public interface INavigate { Object navigate(Object value, Object defaultValue, String tag, String param); }

    /** Formatting plug-in definition: formats the {@code value} using the {@code format} string. */
    public interface IFormatter { Object format(Object value, String format); }

    /**
     * Pre-processing plug-in definition.
     * Returns the result of the {@link Handled} enumeration,
     * indicating whether to stop processing pre-processors, the ones for the same tag only, or everything
     */
    public interface IHandler { Handled handle(Object value, String range, String format, int count, ITemplater engine); }

    /** Interface for custom object processing. */
    public static interface IProcessor<T> { boolean tryProcess(String value, ITemplater range, T p); }

    /** Interface for custom low-level pre-processing. */
    public static interface ILowLevelReplacer { Object replace(Object value, String range, String[] tags); }

    /** Tag resolution handler. Is called by tags that were not processed */
    public static interface IUnprocessedTagsHandler { void onUnprocessed(String value, ITemplater range, String[] formats, Object object); }

    /** Tag matching pattern */
    public static enum TagPattern { BRACKETS, BRACES, CHEVRONS; }

    /** Custom SVG image converter. */
    public static interface SvgConverter {
        /**
         * Returns the image that replaces the SVG document; width, height and extension are
         * checked by the ImageInfo constructor.
         */
        ImageInfo convert(Document vectorImage);
    }
}
