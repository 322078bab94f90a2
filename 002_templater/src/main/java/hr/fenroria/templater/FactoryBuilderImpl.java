/*
 * Collects the settings for a document factory through chained setters and turns them into a
 * factory in build. Plugins passed in through the public interfaces are wrapped into internal
 * adapter types and kept in lists in registration order. build compiles the tag regex from the
 * current name patterns, reads any license text, optionally appends the built-in image replacer
 * and hands everything to ElementRef.build. The XML parser and transformer factories start from
 * shared instances chosen once in the static initializer; a caller-supplied factory gets the same
 * restrictions unless it is marked preconfigured. Tags left unresolved are by default rewritten
 * with an unprocessed marker by UnprocessedTagWriter.
 */
package hr.fenroria.templater;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import scala.Function3;
import scala.Option;
import scala.runtime.AbstractFunction3;

/**
 * Every setter mutates this instance and returns it, so a chain of calls configures one builder
 * before build is called.
 */
final class FactoryBuilderImpl implements IDocumentFactoryBuilder {

    /**
     * Receives tags left unresolved; the constructor sets it to UnprocessedTagWriter and
     * onUnprocessed replaces it, and since onUnprocessed rejects null it never becomes null.
     */
    private Renderer unprocessedHandler;
    /**
     * Plugin lists keep registration order and accept duplicates; each element is an adapter
     * created by one of the include overloads.
     */
    private final ArrayList<RefTransform> navigations = new ArrayList<RefTransform>();
    private final ArrayList<Filter> formatters = new ArrayList<Filter>();
    private final ArrayList<TagHandler> handlers = new ArrayList<TagHandler>();
    private final ArrayList<Binder> processors = new ArrayList<Binder>();
    /**
     * Low-level replacers are Scala three-argument functions so they can be handed to
     * ElementRef.build as a single array.
     */
    private final ArrayList<Function3<Object, String, String[], Object>> lowLevelReplacers = new ArrayList<Function3<Object, String, String[], Object>>();
    /**
     * Name regex for each bracket style; all start from the constructor default and are spliced
     * into the full tag pattern only when build runs.
     */
    private final Map<IDocumentFactoryBuilder.TagPattern, String> tagPatterns = new HashMap<IDocumentFactoryBuilder.TagPattern, String>();
    /**
     * Must stay positive, since resizeLimit rejects zero and negative values.
     */
    private int resizeLimit = 8;

    /**
     * Of these flags only builtInLowLevelPlugins is read in this class, to decide whether the
     * image replacer is appended; the others are passed through to ElementRef.build.
     */
    private boolean builtInNavigation = true;
    private boolean builtInFormatters = true;
    private boolean builtInHandlers = true;
    private boolean builtInLowLevelPlugins = true;

    private boolean javaBeansEnabled = true;

    /**
     * Shared defaults picked once by the static initializer; either stays null if every way of
     * creating it failed.
     */
    private static final DocumentBuilderFactory defaultDocumentBuilderFactory;
    private static final TransformerFactory defaultTransformerFactory;

    /**
     * Passing false as the second argument loads the class without initializing it, so none of its
     * static code runs; any failure, such as ClassNotFoundException, yields false.
     */
    private static boolean isClassAvailable(String className, ClassLoader klassLoader) {
        try {
            return (Class.forName(className, false, klassLoader) != null);
        } catch (Exception e) {
        }
        return false;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, and T is inferred as RuntimeException at each call, so
        // a checked exception gets past the compiler; callers write throw sneakyThrow(ex) so flow
        // analysis sees the branch end.
        throw (T) thrown;
    }

    /**
     * With ignoreErrors any Throwable, including an unsupported-feature error, is swallowed;
     * otherwise it is rethrown undeclared as a ParserConfigurationException with the original as
     * cause.
     */
    private static void setFeatureSafely(DocumentBuilderFactory factory, String feature, boolean value, boolean ignoreErrors) {
        try {
            factory.setFeature(feature, value);
        } catch (Throwable e) {
            if (!ignoreErrors) {
                ParserConfigurationException ex = new ParserConfigurationException("Unable to setFeature " + feature + ".\nEither preconfigure factory builder or override method to ignore this feature.\nAlternatively use XML parser which supports setting such a feature.");
                ex.initCause(e);
                throw sneakyThrow(ex);
            }
        }
    }

    /**
     * Applies one fixed set of restrictions and returns the same factory for inline use. Each step
     * is guarded on its own, so with ignoreErrors one unsupported setting does not stop the rest,
     * while without it the first failure aborts all later steps.
     */
    private static DocumentBuilderFactory configureDocumentBuilderFactory(DocumentBuilderFactory factory, boolean ignoreErrors) {
        try {
            factory.setValidating(false);
        } catch (Throwable e) {
            if (!ignoreErrors) {
                ParserConfigurationException ex = new ParserConfigurationException("Unable to set setValidating(false).\nEither preconfigure factory builder or override method to ignore this feature.\nAlternatively use XML parser which supports setting such a feature.");
                ex.initCause(e);
                throw sneakyThrow(ex);
            }
        }
        // Turns off namespace processing, validation, DTD grammar loading, external DTD loading
        // and deferred node expansion; the last three are Xerces features that other parsers may
        // not support.
        setFeatureSafely(factory, "http://xml.org/sax/features/namespaces", false, ignoreErrors);
        setFeatureSafely(factory, "http://xml.org/sax/features/validation", false, ignoreErrors);
        setFeatureSafely(factory, "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false, ignoreErrors);
        setFeatureSafely(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false, ignoreErrors);
        setFeatureSafely(factory, "http://apache.org/xml/features/dom/defer-node-expansion", false, ignoreErrors);

        factory.setNamespaceAware(false);
        // Enables secure processing and disables external general and parameter entities, so
        // entity declarations cannot pull in outside content.
        setFeatureSafely(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true, ignoreErrors);
        setFeatureSafely(factory, "http://xml.org/sax/features/external-general-entities", false, ignoreErrors);
        setFeatureSafely(factory, "http://xml.org/sax/features/external-parameter-entities", false, ignoreErrors);
        // XInclude and entity-reference expansion are set through dedicated setters rather than
        // features, so each has its own guarded block and message.
        try {
            factory.setXIncludeAware(false);
        } catch (Throwable e) {
            if (!ignoreErrors) {
                ParserConfigurationException ex = new ParserConfigurationException("Unable to set setXIncludeAware(false).\nEither preconfigure factory builder or override method to ignore this feature.\nAlternatively use XML parser which supports setting such a feature.");
                ex.initCause(e);
                throw sneakyThrow(ex);
            }
        }
        try {
            factory.setExpandEntityReferences(false);
        } catch (Throwable e) {
            if (!ignoreErrors) {
                ParserConfigurationException ex = new ParserConfigurationException("Unable to set setExpandEntityReferences(false).\nEither preconfigure factory builder or override method to ignore this feature.\nAlternatively use XML parser which supports setting such a feature.");
                ex.initCause(e);
                throw sneakyThrow(ex);
            }
        }
        return factory;
    }

    /**
     * Transformer counterpart of setFeatureSafely, using setAttribute and
     * TransformerConfigurationException.
     */
    private static void setAttributeSafely(TransformerFactory factory, String name, String value, boolean ignoreErrors) {
        try {
            factory.setAttribute(name, value);
        } catch (Throwable e) {
            if (!ignoreErrors) {
                TransformerConfigurationException tce = new TransformerConfigurationException("Unable to set " + name + ".\nEither preconfigure transformer or override setAttribute method to ignore this feature.\nAlternatively use XML parser which supports setting such a feature.");
                tce.initCause(e);
                throw sneakyThrow(tce);
            }
        }

    }

    /**
     * An empty string for these JAXP attributes permits no access protocol, so transforms fetch
     * neither external DTDs nor external stylesheets.
     */
    private static TransformerFactory configureTransformerFactory(TransformerFactory factory, boolean ignoreErrors) {
        setAttributeSafely(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "", ignoreErrors);
        setAttributeSafely(factory, XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "", ignoreErrors);
        return factory;
    }

    static {
        // Chooses each default once per class load, trying in order newDefaultInstance, the JDK's
        // built-in implementation by class name, then the regular newInstance lookup; every
        // candidate is configured with errors ignored, so a factory lacking some features is still
        // accepted.
        DocumentBuilderFactory preferredDocumentBuilderFactoryInstance = null;
        ClassLoader klassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Method newDefaultInstanceMethod;
            // newDefaultInstance is looked up reflectively so this class still loads where the
            // method does not exist; getMethod then throws NoSuchMethodException, the catch
            // absorbs it, and the instance stays null.
            if ((newDefaultInstanceMethod = DocumentBuilderFactory.class.getMethod("newDefaultInstance")) != null) {
                preferredDocumentBuilderFactoryInstance = configureDocumentBuilderFactory((DocumentBuilderFactory) newDefaultInstanceMethod.invoke(null), true);
            }
        } catch (Throwable ignore) {
        }

        // default to standard JDK provider
        try {
            // Reached only while still null; the class is probed through the context class loader
            // first so newInstance is never asked for a class that loader cannot see.
            if (preferredDocumentBuilderFactoryInstance == null
                    && isClassAvailable("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", klassLoader)) {
                preferredDocumentBuilderFactoryInstance = configureDocumentBuilderFactory(DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", klassLoader), true);
            }

            // Last resort is the standard provider lookup; if that throws as well, the default
            // remains null.
            if (preferredDocumentBuilderFactoryInstance == null) {
                preferredDocumentBuilderFactoryInstance = configureDocumentBuilderFactory(DocumentBuilderFactory.newInstance(), true);
            }
        } catch (Throwable ignore) {
        }

        // Same three-step choice, this time for the transformer factory.
        TransformerFactory preferredTransformerFactoryInstance = null;
        try {
            Method newDefaultInstanceMethod;
            if ((newDefaultInstanceMethod = TransformerFactory.class.getMethod("newDefaultInstance")) != null) {
                preferredTransformerFactoryInstance = configureTransformerFactory((TransformerFactory) newDefaultInstanceMethod.invoke(null), true);
            }
        } catch (Throwable ignore) {
        }

        // default to standard JDK provider
        try {
            if (preferredTransformerFactoryInstance == null
                    && isClassAvailable("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", klassLoader)) {
                preferredTransformerFactoryInstance = configureTransformerFactory(TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", klassLoader), true);
            }

            if (preferredTransformerFactoryInstance == null) {
                preferredTransformerFactoryInstance = configureTransformerFactory(TransformerFactory.newInstance(), true);
            }
        } catch (Throwable ignore) {
        }

        // Assigned once here because both fields are final.
        defaultDocumentBuilderFactory = preferredDocumentBuilderFactoryInstance;
        defaultTransformerFactory = preferredTransformerFactoryInstance;
    }

    /**
     * Default is 16 * 1024 = 16384; streaming overwrites it with any int it is given.
     */
    private int streamingLimit = 16 * 1024;
    /**
     * Instance initializers run after the static block, so every new builder starts from the
     * shared defaults until xmlBuilder or xmlTransformer replaces them.
     */
    private DocumentBuilderFactory xmlBuilderFactory = defaultDocumentBuilderFactory;
    private TransformerFactory xmlTransformerFactory = defaultTransformerFactory;
    /**
     * Filled through blacklist; being a HashSet, adding the same Member twice keeps a single
     * entry.
     */
    private final HashSet<Member> blacklist = new HashSet<Member>();

    /**
     * Each include overload rejects null, wraps the public interface in the adapter type
     * ElementRef.build expects and appends it to its list.
     */
    public final IDocumentFactoryBuilder include(final IDocumentFactoryBuilder.INavigate navigation) {
        if (navigation == null) throw new IllegalArgumentException("navigation can't be null");
        navigations.add(new RefTransform() {
            @Override
            final public Object transform(Object parent, Object obj, String arrayIndex, String tag) {
                return navigation.navigate(parent, obj, arrayIndex, tag);
            }
        });
        return this;
    }

    public final IDocumentFactoryBuilder include(final IDocumentFactoryBuilder.IFormatter formatter) {
        if (formatter == null) throw new IllegalArgumentException("formatter can't be null");
        formatters.add(new Filter() {
            @Override
            public Object format(Object obj, String format) {
                return formatter.format(obj, format);
            }
        });
        return this;
    }

    public final IDocumentFactoryBuilder include(final IDocumentFactoryBuilder.IHandler handler) {
        if (handler == null) throw new IllegalArgumentException("handler can't be null");
        // A null result from the user handler becomes Handled.NOTHING, so this adapter never
        // returns null.
        handlers.add(new TagHandler() {
            @Override
            public Handled handle(Object model, String tag, String path, int pos, ITemplater templater) {
                Handled handled = handler.handle(model, tag, path, pos, templater);
                if (handled != null) {
                    return handled;
                } else {
                    return Handled.NOTHING;
                }
            }
        });
        return this;
    }

    public final <T> IDocumentFactoryBuilder include(final Class<T> manifest, final IDocumentFactoryBuilder.IProcessor<T> processor) {
        if (manifest == null) throw new IllegalArgumentException("manifest can't be null");
        if (processor == null) throw new IllegalArgumentException("processor can't be null");

        processors.add(new Binder() {
            @Override
            public boolean tryHandle(String tag, ITemplater templater, Object obj, Option<Object> parent, RenderContext context) {
                // isAssignableFrom also matches subclasses and implementations of manifest; null
                // objects and other types return false without calling the processor, and parent
                // and context are never passed on.
                if (obj != null && manifest.isAssignableFrom(obj.getClass())) {
                    return processor.tryProcess(tag, templater, obj);
                } else {
                    return false;
                }
            }
        });
        return this;
    }

    public final IDocumentFactoryBuilder include(final IDocumentFactoryBuilder.ILowLevelReplacer replacer) {
        if (replacer == null) throw new IllegalArgumentException("replacer can't be null");

        // Wrapped as a Scala function so it sits in the same array as the built-in image replacer.
        lowLevelReplacers.add(new AbstractFunction3<Object, String, String[], Object>() {
            @Override
            public Object apply(Object obj, String tag, String[] path) {
                return replacer.replace(obj, tag, path);
            }
        });
        return this;
    }

    /**
     * Sets one name regex for every TagPattern value; a later per-style call can still override a
     * single style. The regex is compiled only at build, inside the larger pattern, so a malformed
     * one fails there with a PatternSyntaxException.
     */
    public final IDocumentFactoryBuilder withMatcher(String regex) {
        if (regex == null) throw new IllegalArgumentException("regex can't be null");
        for (IDocumentFactoryBuilder.TagPattern pattern : IDocumentFactoryBuilder.TagPattern.values()) {
            tagPatterns.put(pattern, regex);
        }
        return this;
    }

    /**
     * Overrides the name regex for one bracket style only; the last call for a style wins.
     */
    public final IDocumentFactoryBuilder withMatcher(String regex, IDocumentFactoryBuilder.TagPattern pattern) {
        if (regex == null) throw new IllegalArgumentException("regex can't be null");
        if (pattern == null) throw new IllegalArgumentException("pattern can't be null");

        tagPatterns.put(pattern, regex);
        return this;
    }

    public final IDocumentFactoryBuilder resizeLimit(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("limit must be positive");
        resizeLimit = limit;
        return this;
    }

    /**
     * Replaces the default UnprocessedTagWriter, so unresolved tags are rewritten only if the
     * given handler does so itself.
     */
    public final IDocumentFactoryBuilder onUnprocessed(final IDocumentFactoryBuilder.IUnprocessedTagsHandler handler) {
        if (handler == null) throw new IllegalArgumentException("handler can't be null");
        unprocessedHandler = new Renderer() {
            @Override
            public void process(String tag, ITemplater templater, String[] path, Object obj) {
                handler.onUnprocessed(tag, templater, path, obj);
            }
        };
        return this;
    }

    public final IDocumentFactoryBuilder builtInNavigation(boolean enabled) {
        builtInNavigation = enabled;
        return this;
    }

    public final IDocumentFactoryBuilder builtInFormatters(boolean enabled) {
        builtInFormatters = enabled;
        return this;
    }

    public final IDocumentFactoryBuilder builtInHandlers(boolean enabled) {
        builtInHandlers = enabled;
        return this;
    }

    public final IDocumentFactoryBuilder builtInLowLevelPlugins(boolean enabled) {
        builtInLowLevelPlugins = enabled;
        return this;
    }

    public final IDocumentFactoryBuilder withJavaBeans(boolean enabled) {
        javaBeansEnabled = enabled;
        return this;
    }

    /**
     * With preconfigured false the restrictions are applied with ignoreErrors off, so any
     * unsupported setting throws an undeclared ParserConfigurationException and the field keeps
     * its previous factory.
     */
    public final IDocumentFactoryBuilder xmlBuilder(DocumentBuilderFactory builderFactory, boolean preconfigured) {
        if (builderFactory == null) throw new IllegalArgumentException("builder can't be null");
        if (preconfigured) {
            xmlBuilderFactory = builderFactory;
        } else {
            xmlBuilderFactory = configureDocumentBuilderFactory(builderFactory, false);
        }
        return this;
    }

    /**
     * Same as xmlBuilder, for the transformer factory and its attributes.
     */
    public final IDocumentFactoryBuilder xmlTransformer(TransformerFactory transformerFactory, boolean preconfigured) {
        if (transformerFactory == null) throw new IllegalArgumentException("transformer can't be null");
        if (preconfigured) {
            xmlTransformerFactory = transformerFactory;
        } else {
            xmlTransformerFactory = configureTransformerFactory(transformerFactory, false);
        }
        return this;
    }

    public final IDocumentFactoryBuilder streaming(int limit) {
        this.streamingLimit = limit;
        return this;
    }

    public final IDocumentFactoryBuilder blacklist(Member member) {
        if (member == null) throw new IllegalArgumentException("member can't be null");
        blacklist.add(member);
        return this;
    }

    /**
     * Fallback converter that returns null for every SVG document; svgConverter(null) restores it.
     */
    private final static IDocumentFactoryBuilder.SvgConverter defaultSvgConverter = new IDocumentFactoryBuilder.SvgConverter() {
        @Override
        public final ImageInfo convert(Document document) {
            return null;
        }
    };

    private SvgConverter svgConverter = defaultSvgConverter;

    @Override
    public final IDocumentFactoryBuilder svgConverter(SvgConverter converter) {
        svgConverter = (converter != null ? converter : defaultSvgConverter);
        return this;
    }

    /**
     * Both characters are passed to ElementRef.build unchanged; the separator defaults to the NUL
     * character.
     */
    private char navigateChar = '.';
    private char navigateSeparator = 0x00;

    @Override
    public final IDocumentFactoryBuilder navigateUsing(char navigateChar) {
        this.navigateChar = navigateChar;
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder navigateSeparator(char navigateSeparator) {
        this.navigateSeparator = navigateSeparator;
        return this;
    }

    /**
     * Stays null unless configureEditor is called; build tells LicenseChecker whether it was set.
     */
    private EditorConfigurationBuilderImpl editorConfigurator = null;

    @Override
    public final IEditorConfigurationBuilder configureEditor() {
        editorConfigurator = new EditorConfigurationBuilderImpl(this);
        return editorConfigurator;
    }

    private X509Certificate certificate = null;
    private PrivateKey privateKey = null;

    @Override
    public final IDocumentFactoryBuilder sign(X509Certificate certificate, PrivateKey privateKey) {
        if (certificate == null) throw new IllegalArgumentException("certificate can't be null");
        if (privateKey == null) throw new IllegalArgumentException("privateKey can't be null");
        PublicKey pubKey = certificate.getPublicKey();
        if (!privateKey.getAlgorithm().equals(pubKey.getAlgorithm()))
            throw new IllegalArgumentException("keys don't match");
        this.certificate = certificate;
        this.privateKey = privateKey;
        return this;
    }

    /**
     * Looks for the license file in the working directory first, then as a classpath resource
     * through the context class loader; a missing resource is allowed here and leaves the license
     * null.
     */
    public final IDocumentFactory build() {
        final String actualLicense;
        {
            File licenseFile = new File("templater.lic");
            actualLicense =
                    licenseFile.isFile() ? readLicenseFile(licenseFile) : readLicenseResource("templater.lic", false);
        }

        return buildFactory(null, null, actualLicense);
    }

    /**
     * Opens the file and delegates to readLicenseStream; a file that disappears between the isFile
     * check and opening ends as a RuntimeException.
     */
    private static String readLicenseFile(File licenseFile) {
        try {
            return readLicenseStream(new FileInputStream(licenseFile));
        } catch (FileNotFoundException exc) {
            throw new RuntimeException("Unable to find specified Templater license file.");
        }
    }

    /**
     * A null stream means no license and yields null; otherwise all bytes are read and decoded as
     * UTF-8, with any read failure wrapped in a RuntimeException.
     */
    private static String readLicenseStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        } else {
            try {
                return new String(Base64Util.readAll(inputStream), "UTF-8");
            } catch (Exception exc) {
                throw new RuntimeException("Error reading Templater license file.", exc);
            }
        }
    }

    /**
     * With required set a missing resource throws; otherwise the null stream flows into
     * readLicenseStream and null is returned.
     */
    private static String readLicenseResource(String licenseFile, boolean required) {
        InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(licenseFile);
        if ((inputStream == null) && required) {
            throw new RuntimeException("Unable to find specified Templater license resource.");
        } else {
            return readLicenseStream(inputStream);
        }
    }

    /**
     * A null path falls back to build(); otherwise the path is tried as a file and then as a
     * required classpath resource, so an unknown name throws.
     */
    public final IDocumentFactory build(String licenseFile) {
        if (licenseFile == null) {
            return build();
        } else {
            final String actualLicense;
            {
                File file = new File(licenseFile);
                actualLicense = file.isFile() ? readLicenseFile(file) : readLicenseResource(licenseFile, true);
            }

            return buildFactory(null, null, actualLicense);
        }
    }

    /**
     * Gives the key and value straight to LicenseChecker with no license text, skipping every file
     * and resource lookup.
     */
    public final IDocumentFactory build(String key, String value) {
        return buildFactory(key, value, null);
    }

    /**
     * Appends a replacer that turns image objects into ImageInfo; every other value passes through
     * unchanged.
     */
    private static void addImageInfoFunction(List<Function3<Object, String, String[], Object>> lowLevelReplacers) {
        try {
            {
                // Allocating a 1x1 image forces the AWT image classes to load now, so a platform
                // without them fails here with NoClassDefFoundError, turned into the explanatory
                // RuntimeException below, instead of later during rendering.
                new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }

            lowLevelReplacers.add(new AbstractFunction3<Object, String, String[], Object>() {
                private Object convertImage(Object image) {
                    if (image instanceof BufferedImage) {
                        return LicenseChecker.toImageInfo((BufferedImage) image);
                    } else if (image instanceof ImageInputStream) {
                        try {
                            ImageInputStream iis = (ImageInputStream) image;

                            // Marks the starting position so the stream can be rewound after the
                            // bytes are copied, letting the reader parse the same data again.
                            iis.mark();
                            final Iterator readers = ImageIO.getImageReaders(iis);
                            if (readers.hasNext()) {
                                final ImageReader reader = (ImageReader) readers.next();
                                final String format = reader.getFormatName().toLowerCase();
                                {
                                    final ByteArrayOutputStream tmp = new ByteArrayOutputStream();

                                    // Copies byte by byte to end of stream; these bytes become the
                                    // ImageInfo content.
                                    for (int i = iis.read(); i != -1; i = iis.read()) {
                                        tmp.write(i);
                                    }

                                    iis.reset();

                                    reader.setInput(iis);

                                    // Dimensions come from the reader's minimum image index, while
                                    // metadata is always read for index 0.
                                    final int width = reader.getWidth(reader.getMinIndex());
                                    final int height = reader.getHeight(reader.getMinIndex());
                                    final IIOMetadata metadata = reader.getImageMetadata(0);

                                    final LicenseChecker.Size size;
                                    // BMP density is stored in pixels per metre; multiplying by
                                    // 0.0254 gives dots per inch, e.g. 3780 * 0.0254 = 96.012.
                                    if ("bmp".equals(format)) {
                                        final Node bmpMetadataNode = metadata.getAsTree("javax_imageio_bmp_1.0");
                                        // A missing native BMP metadata tree throws, while a
                                        // missing PixelsPerMeter node or axis value only leads to
                                        // the 96 fallback.
                                        if (bmpMetadataNode instanceof IIOMetadataNode) {
                                            final Node nodeAsNode = ((IIOMetadataNode) bmpMetadataNode).getElementsByTagName("PixelsPerMeter").item(0);
                                            if (nodeAsNode instanceof IIOMetadataNode) {
                                                IIOMetadataNode node = (IIOMetadataNode) nodeAsNode;
                                                Float x = LicenseChecker.readFloat(node, "X");
                                                Float y = LicenseChecker.readFloat(node, "Y");
                                                if (x != null && y != null) {
                                                    x *= 0.0254F;
                                                    y *= 0.0254F;
                                                    size = new LicenseChecker.Size(x, y);
                                                } else {
                                                    size = null;
                                                }
                                            } else {
                                                size = null;
                                            }
                                        } else {
                                            throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
                                        }
                                    } else {
                                        // Standard metadata gives millimetres per pixel; 25.4
                                        // divided by it gives dots per inch, e.g. 25.4 / 0.2645833
                                        // is about 96.
                                        final Node nativeMetadataNode = metadata.getAsTree("javax_imageio_1.0");
                                        if (nativeMetadataNode instanceof IIOMetadataNode) {
                                            final Node nodeAsNode = ((IIOMetadataNode) nativeMetadataNode).getElementsByTagName("Dimension").item(0);
                                            if (nodeAsNode instanceof IIOMetadataNode) {
                                                IIOMetadataNode node = (IIOMetadataNode) nodeAsNode;
                                                Float x = LicenseChecker.readFloat(node, "HorizontalPixelSize");
                                                Float y = LicenseChecker.readFloat(node, "VerticalPixelSize");
                                                if (x != null && y != null) {
                                                    x = 25.4F / x;
                                                    y = 25.4F / y;
                                                    size = new LicenseChecker.Size(x, y);
                                                } else {
                                                    size = null;
                                                }
                                            } else {
                                                size = null;
                                            }
                                        } else {
                                            throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
                                        }
                                    }
                                    // If either axis density is missing, both axes fall back to
                                    // 96.
                                    return new ImageInfo(tmp.toByteArray(), format, width, size != null ? size.width : 96F, height, size != null ? size.height : 96F);
                                }
                            } else {
                                // No reader matched; the message differs for file-backed streams,
                                // where loading from a file again would not help.
                                if (iis instanceof FileImageInputStream) {
                                    throw new IllegalArgumentException("Unsupported image type. Unable to find reader for provided ImageInputStream. Try using one of supported types such as png, jpg, gif and bmp");
                                } else {
                                    throw new IllegalArgumentException("Unsupported image type. Unable to find reader for provided ImageInputStream. Try loading ImageInputStream from File directly");
                                }
                            }
                        } catch (Exception e) {
                            // Every failure, including the IllegalArgumentExceptions thrown above,
                            // reaches the caller wrapped in a RuntimeException.
                            throw new RuntimeException(e);
                        }
                    } else {
                        // Anything else, including null, is returned as is.
                        return image;
                    }
                }

                @Override
                public final Object apply(Object image, String fileKeyPattern, String[] stringParams) {
                    return convertImage(image);
                }
            });
        } catch (NoClassDefFoundError notAvail) {
            throw new RuntimeException("Unable to load Java image classes.\nWhen there is no use for Java image API (as in the case of Android) built-in low level plugins can be disabled by configuring IDocumentFactoryBuilder with builtInLowLevelPlugins(false)");
        }
    }

    private IDocumentFactory buildFactory(String key, String value, String actualLicense) {
        // Three alternatives, one per bracket style: [[name]...], {{name}...} and <<name>...>. The
        // name lands in group 1, 3 or 5, and optional metadata segments, each introduced by
        // METADATA_SEPARATOR, in group 2, 4 or 6. A segment may contain the closing character only
        // when a backslash precedes it. Because the segment group repeats, only its last match is
        // kept. With the default name regex, [[Title]] matches with group 1 = Title and no
        // metadata.
        final Pattern tagFormat =
                Pattern.compile(
                        String.format(
                                "\\[\\[(%s)\\](?:%s(%s))*\\]|\\{\\{(%s)\\}(?:%s(%s))*\\}|\\<\\<(%s)\\>(?:%s(%s))*\\>",
                                tagPatterns.get(IDocumentFactoryBuilder.TagPattern.BRACKETS), Base64Util.METADATA_SEPARATOR, "(?:[^]]|(?<=\\\\)])+",
                                tagPatterns.get(IDocumentFactoryBuilder.TagPattern.BRACES), Base64Util.METADATA_SEPARATOR, "(?:[^\\}]|(?<=\\\\)\\})+",
                                tagPatterns.get(IDocumentFactoryBuilder.TagPattern.CHEVRONS), Base64Util.METADATA_SEPARATOR, "(?:[^>]|(?<=\\\\)>)+"
                        )
                );

        // Appended after the user replacers, so those come first in the array.
        final ArrayList<Function3<Object, String, String[], Object>> allReplacers = new ArrayList<Function3<Object, String, String[], Object>>(lowLevelReplacers);
        if (builtInLowLevelPlugins) {
            addImageInfoFunction(allReplacers);
        }

        // The license checker learns whether an editor was configured and gets either the key and
        // value pair or the license text.
        return ElementRef.build(
                new LicenseChecker(
                        editorConfigurator != null,
                        key, value, actualLicense
                ),
                editorConfigurator, navigations, formatters, handlers, processors, allReplacers.toArray(new Function3[0]),
                tagFormat, resizeLimit, javaBeansEnabled, unprocessedHandler, builtInNavigation, builtInFormatters, builtInHandlers,
                xmlBuilderFactory,
                xmlTransformerFactory,
                streamingLimit,
                blacklist, svgConverter,
                navigateChar, navigateSeparator,
                certificate, privateKey);
    }

    /**
     * Every bracket style starts with a reluctant name regex of one or more letters, digits,
     * underscores, whitespace or the characters - + @ . , ! ? / : ( ) |.
     */
    FactoryBuilderImpl() {
        this.unprocessedHandler = new UnprocessedTagWriter();

        for (TagPattern pattern : TagPattern.values()) {
            tagPatterns.put(pattern, "[-+@\\w\\s.,!?/:()|]+?");
        }
    }

    /**
     * Default handler for unresolved tags: rewrites each one in double-bracket form with its
     * metadata and a trailing unprocessed marker, so the gap stays visible in the output.
     */
    static final class UnprocessedTagWriter implements Renderer {
        private UnprocessedTagWriter() {
        }

        /**
         * Each entry is appended after a colon, entries starting with _ci: are skipped, and ':'
         * and ']' are escaped with a backslash so the result still reads as one tag; e.g. metadata
         * upper and a:b gives :upper:a\:b:unprocessed].
         */
        private static void appendUnprocessedMetadata(final StringBuilder sb, final String[] md) {
            for (int j = 0; j < md.length; j++) {
                final String meta = md[j];
                if (!meta.startsWith("_ci:")) {
                    sb.append(':');
                    if (meta.indexOf(':') == -1 && meta.indexOf(']') == -1) {
                        sb.append(meta);
                    } else {
                        sb.append(meta.replace(":", "\\:").replace("]", "\\]"));
                    }
                }
            }
            sb.append(":unprocessed]");
        }

        @Override
        public void process(String s, ITemplater templater, String[] path, Object obj) {
            // An empty first argument means there is nothing to do, and path is not inspected.
            if (s.isEmpty()) {
                return;
            }
            final StringBuilder buffer = new StringBuilder();
            for (int i = 0, pathLength = path.length; i < pathLength; i++) {
                final String p = path[i];
                buffer.setLength(0);
                buffer.append("[[").append(p).append(']');
                final String[] mdFound = templater.getMetadata(p, false);
                // A tag without metadata gets one replace call with the bare marker, e.g. name
                // becomes [[name]:unprocessed].
                if (mdFound == null || mdFound.length == 0) {
                    buffer.append(":unprocessed]");
                    templater.replace(p, buffer.toString());
                } else if (!"_cc:no-miss".equals(mdFound[0])) {
                    appendUnprocessedMetadata(buffer, mdFound);
                    int r = templater.replace(p, 0, buffer.toString());
                    while (r != -1) {
                        // The buffer is rebuilt for each occurrence because each position's
                        // metadata can differ.
                        buffer.setLength(0);
                        buffer.append("[[").append(p).append(']');

                        appendUnprocessedMetadata(buffer, templater.getMetadata(p, r));

                        r = templater.replace(p, r, buffer.toString());
                    }
                }
            }
        }
    }
}
