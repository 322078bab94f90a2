/*
 * Collects template-engine settings through chained setters and turns them into a DocumentFactory.
 * A static initializer prepares shared DOM, transformer and StAX factories with DTD and
 * external-entity processing switched off, and per-builder setters can replace them. User plugins
 * for navigation, formatting, tag handling, typed processing and low-level replacement are wrapped
 * into internal interfaces and kept in lists. buildFactory appends the built-in plugins, compiles
 * the tag regex, wires the processors together through a late-filled supplier and hands everything
 * to DefaultDocumentFactory. Setters may be called in any order before build; the nested
 * spreadsheet and editor builders lead back here through configure().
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
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DocumentFactoryBuilderImpl implements DocumentFactoryBuilder { 

	/**
	 * Shared defaults set once by the static initializer; each one stays null if every way of
	 * creating it threw.
	 */
	private static final DocumentBuilderFactory documentBuilderFactory;
	private static final TransformerFactory transformerFactory;
	private static final XMLInputFactory xmlInputFactory;
	private static final XMLOutputFactory xmlOutputFactory;
	
    /**
     * User plugins in registration order; buildFactory appends the enabled built-in ones after
     * them in a copy of each list before copying it into an array.
     */
    private final ArrayList<Evaluator> navigationPlugins  = new ArrayList<>();
	private final ArrayList<ValueLookup> formatterPlugins   = new ArrayList<>();
	private final ArrayList<hr.fenroria.templater.Handler> handlerPlugins  = new ArrayList<>();
	private final ArrayList<FieldHandler> processorPlugins = new ArrayList<>();
	private final ArrayList<Invoker> lowLevelPlugins = new ArrayList<>();
	
	/**
	 * Value sub-pattern for each tag form, spliced into the tag regex in buildFactory; the
	 * constructor gives every form the same default.
	 */
	private final Map<TagPattern, String> tagPatterns = new HashMap<>();
	
	/**
	 * Handed unchanged to FileTypeTemplater; resizeLimit() only accepts positive values.
	 */
	private int resizeLimit = 8;
	private boolean builtInNavigation = true;
    private boolean builtInFormatters = true;
    private boolean builtInHandlers = true;
    
	private boolean builtInLowLevelPlugins = true;
	private boolean javaBeans = true;
    private boolean typeVisibility = false;
    
    /**
     * Per-builder factories start as the shared defaults, which may be null, and are replaced by
     * xmlBuilder, xmlTransformer, xmlReader and xmlWriter.
     */
    private DocumentBuilderFactory xmlBuilderFactory = documentBuilderFactory;
    private TransformerFactory xmlTransformerFactory = transformerFactory;
    private XMLInputFactory xmlReaderFactory = xmlInputFactory;
    private XMLOutputFactory xmlWriterFactory = xmlOutputFactory;
    /**
     * 16 * 1024 = 16384, passed to ResultSetBinder2, SectionRenderer and FileTypeTemplater;
     * streaming() stores any int without a check.
     */
    private int streamingBufferSize = 16 * 1024;
    /**
     * A set, so blacklisting the same member twice keeps one entry.
     */
    private final HashSet<Member> blacklistedMembers = new HashSet<>();
    
    /**
     * Fallback converter that returns null for every document; svgConverter(null) restores it.
     */
    private static final SvgConverter defaultSvgConverter = new SvgConverter() {			
		@Override public final ImageInfo convert(Document document) {
			return null;
		}
	};
	
    private SvgConverter svgConverter = defaultSvgConverter;
    /**
     * Keyed by the trimmed prefix, so registering the same prefix again keeps only the latest
     * combiner.
     */
    private final Map<String, EncoderOptions> xmlCombiners = new HashMap<>();
	private DefaultEditorConfiguration editorConfig = null;
	private char navigationChar = '.';
	/**
	 * With the '\0' default, the separator token in the default NavigationEnd is ')' followed by a
	 * NUL character.
	 */
	private char navigationSeparator = '\0';
	/**
	 * When null, buildFactory derives an end rule from navigationChar and navigationSeparator.
	 */
	private NavigationEnd navigationEnd = null;
	/**
	 * Only sign() sets these, and it rejects nulls, so both are null or both are set.
	 */
	private X509Certificate certificate = null;
	private PrivateKey privateKey = null;
	private SpreadsheetConfigImpl spreadsheetConfig = null;
	
	/**
	 * Action for tags left unprocessed; onUnprocessed() replaces it with a wrapped user handler.
	 */
	private TagAction unprocessedHandler = new UnprocessedMarker();
	
	/**
	 * Zero-length arrays used only to type the toArray calls in buildFactory.
	 */
	private static final Evaluator[] EMPTY_NAVIGATIONS = new Evaluator[0];
	private static final ValueLookup[] EMPTY_FORMATTERS = new ValueLookup[0];
	private static final hr.fenroria.templater.Handler[] EMPTY_HANDLERS = new hr.fenroria.templater.Handler[0];
	private static final FieldHandler[] EMPTY_PROCESSORS = new FieldHandler[0];
	private static final Invoker[] EMPTY_LOW_LEVEL = new Invoker[0];
	static {		
		DocumentBuilderFactory dbf = null;
		// The context class loader is used both to probe for and to instantiate the JDK-internal
		// fallback implementations.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // try to get proper JVM XML factory implementation
        try {
        	Method m;
        	// The method is looked up reflectively, so on a runtime without it getMethod throws,
        	// the empty catch absorbs it and dbf stays null for the fallback below.
        	if((m = DocumentBuilderFactory.class.getMethod("newDefaultInstance")) != null) {
        		dbf = secureBuilderFactory((DocumentBuilderFactory)m.invoke(null), true);	
        	}
        } catch (Throwable t) {        	
        }
        // fall back on previous method
        try {
        	// Second attempt: the JDK-internal Xerces class if the loader can see it, otherwise
        	// the standard newInstance() lookup; any failure leaves the field null.
        	if(dbf == null) {
        		// use local implementation if available
        		if(isClassAvailable("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", loader)) {
        			dbf = secureBuilderFactory(DocumentBuilderFactory.newInstance(
        					"com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", loader), true);
        		}
        		
        		// if really nothing else available use newInstance
        		if(dbf == null) {
        			dbf = secureBuilderFactory(DocumentBuilderFactory.newInstance(), true);
        		}
        	}        	
        } catch (Throwable t) {        	
        }        
        documentBuilderFactory = dbf;
        
    	TransformerFactory trf = null;
        try {
        	Method m;
        	// Same three-step choice as for the DOM factory: default instance, JDK-internal Xalan
        	// class, then newInstance().
        	if((m = TransformerFactory.class.getMethod("newDefaultInstance")) != null) {
        		trf = secureTransformerFactory((TransformerFactory) m.invoke(null), true);	
        	}
        } catch (Throwable t) {        	
        }
        // fall back on previous method
        try {
        	if(trf == null) {
        		// use local implementation if available
        		if(isClassAvailable("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", loader)) {
        			trf = secureTransformerFactory(TransformerFactory.newInstance(
        					"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", loader), true);
        		}
        		
        		// if really nothing else available use newInstance
        		if(trf == null) {
        			trf = secureTransformerFactory(TransformerFactory.newInstance(), true);
        		}
        	}        	
        } catch (Throwable t) {        	
        }        
		transformerFactory = trf;
		
		XMLInputFactory xmlIn = null;
        try {
        	Method m;
        	// StAX factories skip the internal-class step: newDefaultFactory when it exists,
        	// otherwise newInstance().
        	if((m = XMLInputFactory.class.getMethod("newDefaultFactory")) != null) {
        		xmlIn = secureReaderFactory((XMLInputFactory) m.invoke(null), true);	
        	}
        } catch (Throwable t) {        	
        }
        // fall back on previous method
        try {
        	if(xmlIn == null) {
    			xmlIn = secureReaderFactory(XMLInputFactory.newInstance(), true);
        	}        	
        } catch (Throwable t) {        	
        }		
		xmlInputFactory = xmlIn;
		
		XMLOutputFactory xmlOut = null;
        try {
        	Method m;
        	if((m = XMLOutputFactory.class.getMethod("newDefaultFactory")) != null) {
        		xmlOut = secureWriterFactory((XMLOutputFactory) m.invoke(null), true);	
        	}
        } catch (Throwable t) {        	
        }
        // fall back on previous method
        try {
        	if(xmlOut == null) {
        		xmlOut = secureWriterFactory(XMLOutputFactory.newInstance(), true);
        	}        	
        } catch (Throwable t) {        	
        }		
		xmlOutputFactory = xmlOut;
	}
	
	private static boolean isClassAvailable(String name, ClassLoader loader) {
		try {
        	// Loads without initializing the class; an exception such as ClassNotFoundException
        	// makes the result false.
        	if(Class.forName(name, false, loader) != null) {
        		return true;
        	}
        } catch (Exception e) {
        }
        
        return false;
	}
	
	/**
	 * With isJrtTrusted true a parser that rejects the feature is accepted silently; otherwise the
	 * failure is rethrown as a ParserConfigurationException with the original cause, undeclared
	 * through sneakyThrow.
	 */
	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value, boolean isJrtTrusted)
	{
		try {
			factory.setFeature(feature, value);
		} 
		catch(Throwable t) 
		{
			if(isJrtTrusted) {
				return;
			} else {
				ParserConfigurationException pce = new ParserConfigurationException("Unable to setFeature " + feature + ".\n" +
						"Either preconfigure factory builder or override method to ignore this feature.\n" +
						"Alternatively use XML parser which supports setting such a feature.");
				pce.initCause(t);
				throw sneakyThrow(pce);
			}
		}
	}
	
	/**
	 * Turns off validation, namespace awareness, entity-reference replacement, external entities
	 * and DTD support, each only when the factory reports the property as supported. All five
	 * share one try, so the first exception skips the rest and is rethrown unless isJrtTrusted.
	 */
	private static XMLInputFactory secureReaderFactory(XMLInputFactory factory, boolean isJrtTrusted) {
		// set most secure setting by default
        try {
        	if(factory.isPropertySupported(XMLInputFactory.IS_VALIDATING)) {
        	    factory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
        	}

        	if(factory.isPropertySupported(XMLInputFactory.IS_NAMESPACE_AWARE)) {
        	    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
        	}

        	if(factory.isPropertySupported(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES)) {
        	    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
        	}

        	if(factory.isPropertySupported(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES)) {
        	    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        	}

        	if(factory.isPropertySupported(XMLInputFactory.SUPPORT_DTD)) {
        	    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        	}
        } catch(Throwable t) {
        	if(!isJrtTrusted) {
        		throw t;
        	}
        }		
		return factory;
	}
	
	/**
	 * Only namespace repairing is switched off; other writer properties stay as the factory
	 * created them.
	 */
	private static XMLOutputFactory secureWriterFactory(XMLOutputFactory factory, boolean isJrtTrusted) {
		// set most secure setting by default
        try {
        	if(factory.isPropertySupported(XMLOutputFactory.IS_REPAIRING_NAMESPACES)) {
        		factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.FALSE);
        	}
        } catch(Throwable t) {
        	if(!isJrtTrusted) {
        		throw t;
        	}
        }		
		return factory;
	}
	
	/**
	 * Each setting has its own try or setFeature call, so with isJrtTrusted true one unsupported
	 * setting does not stop the later ones; with false the first failure throws a
	 * ParserConfigurationException.
	 */
	private static DocumentBuilderFactory secureBuilderFactory(DocumentBuilderFactory factory, boolean isJrtTrusted) {
		// set most secure setting by default		
		try {
			factory.setValidating(false);
		} catch(Throwable t) {
			if(!isJrtTrusted) {
				ParserConfigurationException pce = new ParserConfigurationException("Unable to set setValidating(false).\n" +
						"Either preconfigure factory builder or override method to ignore this feature.\n" +
						"Alternatively use XML parser which supports setting such a feature.");
				pce.initCause(t);
				throw sneakyThrow(pce);
			}
		}
		
		// set every explicit feature for this end
		setFeature(factory, "http://xml.org/sax/features/namespaces", false, isJrtTrusted);
		setFeature(factory, "http://xml.org/sax/features/validation", false, isJrtTrusted);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false, isJrtTrusted);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false, isJrtTrusted);
		setFeature(factory, "http://apache.org/xml/features/dom/defer-node-expansion", false, isJrtTrusted);
		
		factory.setNamespaceAware(false);
		
		// Enables FEATURE_SECURE_PROCESSING and disables general and parameter external entities,
		// on top of the DTD loading already disabled above.
		setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true, isJrtTrusted);
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false, isJrtTrusted);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false, isJrtTrusted);
		
		try {
			factory.setXIncludeAware(false);
		} catch(Throwable t) {
			if(!isJrtTrusted) {
				ParserConfigurationException pce = new ParserConfigurationException("Unable to set setXIncludeAware(false).\n" +
						"Either preconfigure factory builder or override method to ignore this feature.\n" +
						"Alternatively use XML parser which supports setting such a feature.");
				pce.initCause(t);
				throw sneakyThrow(pce);
			}
		}
		
		try {
			factory.setExpandEntityReferences(false);
		} catch(Throwable t) {
			if(!isJrtTrusted) {
				ParserConfigurationException pce = new ParserConfigurationException("Unable to set setExpandEntityReferences(false).\n" +
						"Either preconfigure factory builder or override method to ignore this feature.\n" +
						"Alternatively use XML parser which supports setting such a feature.");
				pce.initCause(t);
				throw sneakyThrow(pce);
			}
		}
		
		return factory;
	}
	
	/**
	 * Same rule as setFeature, for transformer attributes: failures are ignored when isJrtTrusted,
	 * otherwise rethrown undeclared as a TransformerConfigurationException.
	 */
	private static void setTransformerAttribute(TransformerFactory factory, String attribute, String value, boolean isJrtTrusted)
	{
		try {
			factory.setAttribute(attribute, value);
		} 
		catch(Throwable t) 
		{
			if(isJrtTrusted) {
				return;
			} else {
				TransformerConfigurationException tce = new TransformerConfigurationException("Unable to set " + attribute + ".\n" +
						"Either preconfigure transformer or override setAttribute method to ignore this feature.\n" +
						"Alternatively use XML parser which supports setting such a feature.");
				tce.initCause(t);
				throw sneakyThrow(tce);
			}
		}
	}
	
	/**
	 * An empty string for ACCESS_EXTERNAL_DTD and ACCESS_EXTERNAL_STYLESHEET allows no protocol at
	 * all for external DTDs and stylesheets.
	 */
	private static TransformerFactory secureTransformerFactory(TransformerFactory factory, boolean isJrtTrusted) {
		// set every explicit feature for this end
		setTransformerAttribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "", isJrtTrusted);
		setTransformerAttribute(factory, XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "", isJrtTrusted);
		
		return factory;
	}

	/**
	 * Seeds all three tag forms with a lazy run of word characters, whitespace and the listed
	 * punctuation, so a name such as order.items(0) matches under every delimiter.
	 */
	DocumentFactoryBuilderImpl()
	{
		for(TagPattern tp : TagPattern.values()) {
			tagPatterns.put(tp, "[-+@\\w\\s.,!?/:()|]+?");
		}
	}
	
	/**
	 * Each include overload rejects null, wraps the user plugin in an adapter for the internal
	 * interface and appends it after earlier registrations, returning the builder for chaining.
	 */
	@Override
	public final DocumentFactoryBuilder include(Navigate navigation) {
	    if(navigation == null)
	        throw new IllegalArgumentException("navigation can't be null");

	    this.navigationPlugins.add(new NavigateWrapper(navigation));

	    return this;
	}

	@Override
	public final DocumentFactoryBuilder include(Formatter formatter) {		
		if(formatter == null) {
			throw new IllegalArgumentException("formatter can't be null");
		}
		
		formatterPlugins.add(new FormatterWrapper(formatter));
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder include(Handler handler) {		
		if(handler == null) {
			throw new IllegalArgumentException("handler can't be null");
		}
		
		handlerPlugins.add(new HandlerWrapper(handler));
		
		return this;
	}
	
	/**
	 * The manifest gates the processor: TypedProcessor calls it only for non-null values whose
	 * class is assignable to the manifest.
	 */
	@Override
	public final <T> DocumentFactoryBuilder include(Class<T> manifest, Processor<T> processor) 
	{
		if(manifest == null)
			throw new IllegalArgumentException("manifest can't be null");
		
		if(processor == null)
			throw new IllegalArgumentException("processor can't be null");
		
		processorPlugins.add(new TypedProcessor<T>(manifest, processor));
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder include(LowLevelReplacer replacer) {		
		if(replacer == null)
			throw new IllegalArgumentException("replacer can't be null");
		
		lowLevelPlugins.add(new LowLevelReplacerWrapper(replacer));
		
		return this;
	}
	
	/**
	 * Overwrites the value pattern of all three tag forms, discarding any earlier per-form
	 * setting.
	 */
	@Override
	public final DocumentFactoryBuilder withMatcher(String valuePattern) 
	{		
		if(valuePattern == null) {
			throw new IllegalArgumentException("regex can't be null");
		}
		
		for(TagPattern tagPattern : TagPattern.values()) {
			tagPatterns.put(tagPattern, valuePattern);
		}
		
		return this;
	}
	
	/**
	 * Changes a single tag form; a later withMatcher(String) call overwrites it again.
	 */
	@Override
	public final DocumentFactoryBuilder withMatcher(String valuePattern, TagPattern tagPattern) 
	{
		if(valuePattern == null) {
			throw new IllegalArgumentException("regex can't be null");
		}
		
		if(tagPattern == null) {
			throw new IllegalArgumentException("pattern can't be null");
		}
		
		tagPatterns.put(tagPattern, valuePattern);
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder resizeLimit(int limit) {
		if(limit <= 0) {
			throw new IllegalArgumentException("limit must be positive");
		}
		
		resizeLimit = limit;
		
		return this;
	}
	
	/**
	 * The action set here is shared in buildFactory by ReflectiveBinder, ValueBinder,
	 * MapListRenderer and the built-in processors.
	 */
	@Override
	public final DocumentFactoryBuilder onUnprocessed(UnprocessedTagsHandler handler) {
		if(handler == null) {
			throw new IllegalArgumentException("handler can't be null");
		}
		
		this.unprocessedHandler = new UnprocessedHandlerWrapper(handler);
		
		return this;
	}
	
	/**
	 * These flags are only read in buildFactory, so the last value set before build wins.
	 */
	@Override
	public final DocumentFactoryBuilder builtInNavigation(boolean include) {		
		builtInNavigation = include;
		
		return this;
	}
	
	@Override	
    public final DocumentFactoryBuilder builtInFormatters(boolean include) {    
    	builtInFormatters = include;
    	
    	return this;
    }
    
	@Override    
    public final DocumentFactoryBuilder builtInHandlers(boolean include) {    
    	builtInHandlers = include;
    	
    	return this;
    }
	
	@Override
	public final DocumentFactoryBuilder builtInLowLevelPlugins(boolean include)
	{
		builtInLowLevelPlugins = include;
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder withJavaBeans(boolean include)
	{
		javaBeans = include;
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder typeVisibility(boolean enabled)
	{
		this.typeVisibility = enabled;
		
		return this;
	}
	
	/**
	 * With isJrtTrusted true the factory is stored untouched; with false the settings of
	 * secureBuilderFactory are applied and any one the parser rejects throws.
	 */
	@Override
	public final DocumentFactoryBuilder xmlBuilder(DocumentBuilderFactory builderFactory, boolean isJrtTrusted) {
	    if(builderFactory == null) {
	    	throw new IllegalArgumentException("builder can't be null");
	    }
	    
	    if(isJrtTrusted) {
	    	this.xmlBuilderFactory = builderFactory;
	    } else {
	    	this.xmlBuilderFactory = secureBuilderFactory(builderFactory, false);
	    }
	    
	    return this;
	}
	
	/**
	 * Same rule as xmlBuilder, using secureTransformerFactory.
	 */
	@Override
	public final DocumentFactoryBuilder xmlTransformer(TransformerFactory transformerFactory, boolean isJrtTrusted) {
	    if(transformerFactory == null) {
	    	throw new IllegalArgumentException("transformer can't be null");
	    }
	    
	    if(isJrtTrusted) {
	    	this.xmlTransformerFactory = transformerFactory;
	    } else {
	    	this.xmlTransformerFactory = secureTransformerFactory(transformerFactory, false);
	    }
	    
	    return this;
	}
	
	/**
	 * Same rule as xmlBuilder, using secureReaderFactory; here an unsupported property is skipped,
	 * and only one that throws aborts.
	 */
	@Override
	public final DocumentFactoryBuilder xmlReader(XMLInputFactory readerFactory, boolean isJrtTrusted) {
		if(readerFactory == null) {
			throw new IllegalArgumentException("readerFactory can't be null");
		}
		
		if(isJrtTrusted) {
			xmlReaderFactory = readerFactory;
		} else {
			xmlReaderFactory = secureReaderFactory(readerFactory, false);
		}
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder xmlWriter(XMLOutputFactory writerFactory, boolean isJrtTrusted) {
		if(writerFactory == null) {
			throw new IllegalArgumentException("writerFactory can't be null");
		}
		
		if(isJrtTrusted) {
			xmlWriterFactory = writerFactory;
		} else {
			xmlWriterFactory = secureWriterFactory(writerFactory, false);
		}
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder streaming(int bufferSize) {	
		streamingBufferSize = bufferSize;
		
		return this;
	}
	
	@Override
	public final DocumentFactoryBuilder blacklist(Member member) {
		if(member == null) {
			throw new IllegalArgumentException("member can't be null");
		}
		
		blacklistedMembers.add(member);
		
		return this;
	}
	
	/**
	 * Null resets to the default converter, which yields null for every document.
	 */
	@Override
	public final DocumentFactoryBuilder svgConverter(SvgConverter converter) {
		this.svgConverter = converter != null ? converter : defaultSvgConverter;
				
		return this;
	}
	
	/**
	 * The prefix is trimmed before storing, so " img " and "img" name the same combiner; a blank
	 * prefix is rejected.
	 */
	@Override
	public final DocumentFactoryBuilder xmlCombine(final String prefix, RemovalOption tagRemoval, final XmlCombine combiner) {	
		if(prefix == null || prefix.trim().isEmpty()) {
			throw new IllegalArgumentException("metadata can't be null or empty");			
		}
		
		if(tagRemoval == null) {
			throw new IllegalArgumentException("tagRemoval can't be null");
		}
		
		if(combiner == null) {
			throw new IllegalArgumentException("combine can't be null");
		}
		
		// The lambda adapts XmlCombine to the EncoderOptions callback, passing all four arguments
		// through.
		xmlCombiners.put(prefix.trim(), 
				new EncoderOptions(tagRemoval, (node, headers, property, values) -> combiner.combine(node, headers, property, values)));
		
		return this;
	}
	
	/**
	 * The combiner is checked here because the lambda below would capture a null and fail only
	 * when called; the prefix is checked by the overload it delegates to.
	 */
	@Override
	public final DocumentFactoryBuilder xmlCombine(final String metadata, final BiFunction<Element, Element[], Element[]> combiner) {
		if(combiner == null) {
			throw new IllegalArgumentException("combine can't be null");
		}
		
		// Defaults tag removal to RemovalOption.BEFORE and drops the property and values
		// arguments.
		return xmlCombine(metadata, RemovalOption.BEFORE, 
				(node, headers, property, values) -> combiner.apply(node, headers));
	}

	@Override
	public final DocumentFactoryBuilder navigateUsing(char separator) {
    	navigationChar = separator;
    	
    	return this;
    }

	/**
	 * A null stop keeps the default end rule that buildFactory builds from navigationChar and this
	 * separator.
	 */
	@Override
    public final DocumentFactoryBuilder navigateSeparator(char separator, NavigationEnd stop) {
    	navigationSeparator = separator;
    	navigationEnd = stop;
    	
    	return this;
    }
	
	/**
	 * Each call creates a fresh configuration, discarding settings made through an earlier one;
	 * the object is kept and only read in buildFactory, so settings made after configure() still
	 * apply.
	 */
	@Override
	public final SpreadsheetConfigurationBuilder configureSpreadsheet() {
		spreadsheetConfig = new SpreadsheetConfigImpl(this);
		
		return spreadsheetConfig;
	}
	
	/**
	 * Same lifecycle as configureSpreadsheet: a new object per call, read by buildFactory.
	 */
	@Override
	public final EditorConfigurationBuilder configureEditor() {
    	editorConfig = new DefaultEditorConfiguration(this);
    	
    	return editorConfig;
    }
	
	/**
	 * The pair is matched only by getAlgorithm() name, for example "RSA" with "RSA".
	 */
	@Override
	public final DocumentFactoryBuilder sign(X509Certificate certificate, PrivateKey privateKey) 
	{
		if(certificate == null) {
			throw new IllegalArgumentException("certificate can't be null");
		}
		
		if(privateKey == null) {
			throw new IllegalArgumentException("privateKey can't be null");
		}
		
		final PublicKey publicKey = certificate.getPublicKey();		
		if(!privateKey.getAlgorithm().equals(publicKey.getAlgorithm())) {
			throw new IllegalArgumentException("keys don't match");
		}
		
		this.certificate = certificate;
		this.privateKey = privateKey;
		
		return this;
	}
	
	/**
	 * Looks for templater.lic in the working directory first, then as a classpath resource; a
	 * missing resource is allowed and gives null license text.
	 */
	@Override
    public final DocumentFactory build() {
		// license information
    	String company = null;
    	String name = null;
    	File licenseFile = new File("templater.lic");
		String licenseInfo = licenseFile.isFile() ? readLicenseFile(licenseFile) : readLicenseResource("templater.lic", false);

		return buildFactory(company, name, licenseInfo);
    }
    
    /**
     * A missing file becomes a RuntimeException without the original cause attached.
     */
    private static String readLicenseFile(File file) {
    	try {	
        	return readLicenseStream(new FileInputStream(file));
        }catch(FileNotFoundException e) {
        	throw new RuntimeException("Unable to find specified Templater license file.");
        }
    }
    
    /**
     * A null stream means no license and returns null; otherwise the whole stream is decoded as
     * UTF-8 and any read failure is wrapped in a RuntimeException.
     */
    private static String readLicenseStream(InputStream is) {
    	if(is == null) {
    		return null;
    	}

    	String resLicenseInfo = null;    	    	
        try {	        	
        	resLicenseInfo = new String(Utils.readAll(is), StandardCharsets.UTF_8);    
        }catch(Exception e) {
        	throw new RuntimeException("Error reading Templater license file.", e);
        }
        
        return resLicenseInfo;
    }
    
    /**
     * isRequired turns an absent resource into an exception; otherwise the null stream flows
     * through readLicenseStream and comes back as null.
     */
    private static String readLicenseResource(String name, boolean isRequired) {    	
    	ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = classLoader.getResourceAsStream(name);
        if(is == null && isRequired) {
        	throw new RuntimeException("Unable to find specified Templater license resource.");
        }    		
        
        return readLicenseStream(is);
    }
    
    /**
     * A null path falls back to build(); otherwise the path is tried as a file, then as a
     * classpath resource that must exist.
     */
    @Override
    public final DocumentFactory build(String filePath) {
    	if(filePath == null) {
    		return build();
    	}
    	
    	// license information
    	String company = null;
    	String name = null;
    	File licenseFile = new File(filePath);
		String licenseInfo = licenseFile.isFile() ? readLicenseFile(licenseFile) : readLicenseResource(filePath, true);

		return buildFactory(company, name, licenseInfo);
    }
    
    /**
     * Passes company and name with no license text and reads nothing from disk or classpath.
     */
    @Override
    public final DocumentFactory build(String company, String name) {
    	String licenseInfo = null;
		return buildFactory(company, name, licenseInfo);
    }
	
	/**
	 * Adds an Invoker that turns BufferedImage and ImageInputStream values into ImageInfo and
	 * returns every other value unchanged.
	 */
	private static void registerImagePlugin(final List<Invoker> lowLevelPlugins) {
		// Creating a 1x1 image probes for java.awt classes; without them the NoClassDefFoundError
		// becomes a RuntimeException pointing to builtInLowLevelPlugins(false).
		try {
			// verify that java image classes are available
			new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			
			lowLevelPlugins.add(new Invoker() {					
				@Override
				public Object invoke(Object value, String methodName, String[] params) {
					if(value instanceof BufferedImage) {
						return LicenseStatus.toImageInfo((BufferedImage)value);
					} else if(value instanceof ImageInputStream) {
						try {
							ImageInputStream iis = (ImageInputStream)value; 
							// mark() and the later reset() let the stream be read twice: once to
							// copy every byte into baos, then by the ImageReader for size and
							// metadata.
							iis.mark();
							Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
							if(readers.hasNext()) {
								ImageReader reader = readers.next();
								try {
								String formatName = reader.getFormatName().toLowerCase();								
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// Copies from the marked position to end of stream; the first byte
								// is read before the loop so the condition tests each following
								// read.
								int val = iis.read();
								do {
									baos.write(val);
								} while((val = iis.read()) != -1);
								iis.reset();
								reader.setInput(iis);
								// Width and height come from the reader's first image index.
								int width = reader.getWidth(reader.getMinIndex());
								int height = reader.getHeight(reader.getMinIndex());
								IIOMetadata data = reader.getImageMetadata(0);
								LicenseStatus.Size size = null;
								Node psData;
								// BMP stores density as pixels per meter, and multiplying by
								// 0.0254 gives DPI, for example 3780 * 0.0254 ≈ 96.
								if("bmp".equals(formatName)) {									
									// search BMP pixels per meter node
									if(!((psData = data.getAsTree("javax_imageio_bmp_1.0")) instanceof IIOMetadataNode)) {
										throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
									}
									
									Node node = ((IIOMetadataNode)psData).getElementsByTagName("PixelsPerMeter").item(0);
									if(node instanceof IIOMetadataNode) {								
										IIOMetadataNode nn = (IIOMetadataNode)node;
										Float x = LicenseStatus.getFloatAttribute(nn, "X");
										Float y = LicenseStatus.getFloatAttribute(nn, "Y");
										if(x != null && y != null) {
											size = new LicenseStatus.Size(x * 0.0254f, y * 0.0254f);
										}
									}									
								} else {
									// search standard metadata dimension node
									if(!((psData = data.getAsTree("javax_imageio_1.0")) instanceof IIOMetadataNode)) {
										throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
									}
									
									// Standard metadata gives millimeters per pixel, so 25.4
									// divided by it gives DPI, for example 25.4 / 0.2646 ≈ 96.
									Node node = ((IIOMetadataNode)psData).getElementsByTagName("Dimension").item(0);
									if(node instanceof IIOMetadataNode) {								
										IIOMetadataNode nn = (IIOMetadataNode)node;
										Float x = LicenseStatus.getFloatAttribute(nn, "HorizontalPixelSize");
										Float y = LicenseStatus.getFloatAttribute(nn, "VerticalPixelSize");
										if(x != null && y != null) {
											size = new LicenseStatus.Size(25.4f / x, 25.4f / y);
										}
									}
								}								
								
								// Without usable density metadata both DPI values default to 96;
								// the bytes are the copy taken before reset.
								return new ImageInfo(baos.toByteArray(), formatName, width, 
										size != null ? size.width : 96, height, size != null ? size.height : 96);
								} finally {
									reader.dispose();
								}
							} else {
								// The message depends on the stream type: file-backed streams
								// point to the supported formats, others suggest loading the image
								// from a file.
								if(iis instanceof FileImageInputStream) {
									throw new IllegalArgumentException("Unsupported image type. "
										+ "Unable to find reader for provided ImageInputStream. "
										+ "Try using one of supported types such as png, jpg, gif and bmp");
								} else {
									throw new IllegalArgumentException("Unsupported image type. "
											+ "Unable to find reader for provided ImageInputStream. "
											+ "Try loading ImageInputStream from File directly");
								}
							}

						} catch (Exception e) {
							// Every failure, including the IllegalArgumentExceptions above, leaves
							// wrapped in a RuntimeException.
							throw new RuntimeException(e);
						}
					} else {
						return value;
					}
				}
			});
		} catch (NoClassDefFoundError e) {
			throw new RuntimeException("Unable to load Java image classes.\n"
					+ "When there is no use for Java image API (as in the case of Android) "
					+ "built-in low level plugins can be disabled by configuring DocumentFactoryBuilder with builtInLowLevelPlugins(false)");
		}		
	}
	
	/**
	 * Appends built-in plugins and processors to copies of this builder's own lists, then copies
	 * those into the arrays the factory keeps.
	 */
	private DocumentFactory buildFactory(String company, String name, String licenseInfo)
    {
    	// build regex pattern for tag matching
		String fmt = String.format("\\[\\[(%s)\\](?:%s(%s))*\\]|\\{\\{(%s)\\}(?:%s(%s))*\\}|\\<\\<(%s)\\>(?:%s(%s))*\\>", 
				tagPatterns.get(TagPattern.BRACKETS), Utils.UNESCAPED_COLON, "(?:[^]]|(?<=\\\\)])+", 
				tagPatterns.get(TagPattern.BRACES), Utils.UNESCAPED_COLON, "(?:[^\\}]|(?<=\\\\)\\})+",
				tagPatterns.get(TagPattern.CHEVRONS), Utils.UNESCAPED_COLON, "(?:[^>]|(?<=\\\\)>)+");
        // Three alternatives, [[name]...], {{name}...} and <<name>...>, each using its form's name
        // pattern and followed by any number of metadata parts introduced by
        // Utils.UNESCAPED_COLON. A part runs until the closing delimiter unless a backslash
        // escapes it.
        final Pattern patternTag = Pattern.compile(fmt);
		// The built-ins go to copies, so a second build starts again from the user plugins alone.
		final ArrayList<Evaluator> navigationPlugins = new ArrayList<>(this.navigationPlugins);
		final ArrayList<ValueLookup> formatterPlugins = new ArrayList<>(this.formatterPlugins);
		final ArrayList<hr.fenroria.templater.Handler> handlerPlugins = new ArrayList<>(this.handlerPlugins);
		final ArrayList<FieldHandler> processorPlugins = new ArrayList<>(this.processorPlugins);
		final ArrayList<Invoker> lowLevelPlugins = new ArrayList<>(this.lowLevelPlugins);
		
		// built-in image plugin for low level replacer
		if(builtInLowLevelPlugins) {			
			registerImagePlugin(lowLevelPlugins);
		}
				
		// Built-in navigations, formatters and handlers are appended after the user plugins of the
		// same kind.
		if(builtInNavigation) {
			navigationPlugins.add(TopResolver.INSTANCE); 
			navigationPlugins.add(IndexAtResolver.INSTANCE);
		}
		
		if(builtInFormatters) {
			formatterPlugins.add(BoolPlugin.INSTANCE);
			formatterPlugins.add(DateOffsetPlugin.INSTANCE);
	        formatterPlugins.add(DateFormatPlugin.INSTANCE);
	        formatterPlugins.add(EmptyPlugin.INSTANCE);
	        formatterPlugins.add(HidePlugin.INSTANCE);
	        formatterPlugins.add(JoinPlugin.INSTANCE);
	        formatterPlugins.add(PadLeftPlugin.INSTANCE);
	        formatterPlugins.add(PadRightPlugin.INSTANCE);
	        formatterPlugins.add(FormatPlugin.INSTANCE);
	        formatterPlugins.add(SubstringPlugin.INSTANCE); 
		}
        
        if(builtInHandlers) { 
        	handlerPlugins.add(CollapsePlugin.INSTANCE);
        	handlerPlugins.add(CollapseToPlugin.INSTANCE);  
        	// CollapseNestedPlugin receives the navigation character as it stands at build time.
        	handlerPlugins.add(new CollapseNestedPlugin(navigationChar));
        }
        
        // supplier is filled once all processors are built
        ValueSupplier supplier = new ValueSupplier();
        // The supplier is still empty when ReflectiveBinder receives it; it is filled below with
        // the SegmentArray, which itself contains ReflectiveBinder.
        Evaluator[] navigations = navigationPlugins.toArray(EMPTY_NAVIGATIONS);
        
        // by default navigation ends at the first navigation or separator token
        NavigationEnd end = navigationEnd;
        // The default rule returns the offset just past the first ')' followed by the navigation
        // char or the separator, whichever comes first, else the whole length. With '.' and token
        // items(0).name, ")." is found at 7, so 8 is returned.
        if(end == null) {
        	final String navigationToken = ")" + navigationChar;
        	final String separatorToken = ")" + navigationSeparator;
        	end = (token) -> {
        		int n = token.indexOf(navigationToken);
        		int s = token.indexOf(separatorToken);
        		
        		if(n != -1 && (n < s || s == -1)) {
        			return n + 1;
        		} else if(s != -1) {
        			return s + 1;
        		} else {
        			return token.length();
        		}
        	};
        }
        
		ReflectiveBinder vb = new ReflectiveBinder(supplier,
        		navigations, 
        		formatterPlugins.toArray(EMPTY_FORMATTERS), 
        		handlerPlugins.toArray(EMPTY_HANDLERS), 
        		unprocessedHandler, 
        		javaBeans, 
        		blacklistedMembers,
        		typeVisibility,
        		navigationChar,
        		navigationSeparator,
        		end
        );

		// ValueBinder and MapListRenderer share the same ReflectiveBinder, navigation array and
		// unprocessed action.
		ValueBinder valueBinder = new ValueBinder(vb, navigations, unprocessedHandler);		
		MapListRenderer mapListRenderer = new MapListRenderer(vb, valueBinder, unprocessedHandler);
		
		// add built-in processors after the custom ones
		processorPlugins.add(new ResultSetBinder2(vb, unprocessedHandler, streamingBufferSize));
		processorPlugins.add(valueBinder);
		processorPlugins.add(new SectionRenderer(vb, mapListRenderer, unprocessedHandler, streamingBufferSize));
		// ReflectiveBinder goes last, after user processors, ResultSetBinder2, ValueBinder and
		// SectionRenderer; SegmentArray receives them in this order.
		processorPlugins.add(vb);
		
		// add value processors as supplier dependency
		SegmentArray sa = new SegmentArray(processorPlugins.toArray(EMPTY_PROCESSORS));
		
		// Until this assignment supplier.get() returns null to anything built above that calls it.
		supplier.value = sa;
		
        // prepare configuration objects
        Placement cfgSpreadsheet = spreadsheetConfig != null ? spreadsheetConfig.buildConfig() : Placement.NONE;
        
        // The editor configuration receives the navigation characters and tag patterns as they
        // stand at build time.
        if(editorConfig != null) {
        	// build configuration with relevant tag configuration
        	editorConfig.setTagConfig(navigationChar, navigationSeparator, tagPatterns);
        }
        
        // verifier part
        LicenseVerifier verifier = new LicenseVerifier(editorConfig != null, certificate != null, company, name, licenseInfo);
		// The first argument yields a SchemaBuilder only for a strict editor configuration and
		// null otherwise. This lambda and the SVG one read editorConfig and svgConverter through
		// this when called, so later setter calls on this builder change what they see. The
		// signing entry is null unless sign() was called.
		return new DefaultDocumentFactory(// lazy inspector for paths
				() -> {
					// build inspector only if needed for runtime access check
					if(editorConfig != null && editorConfig.strict) {
				        return new SchemaBuilder(blacklistedMembers, javaBeans, editorConfig.metadataProvider, navigationSeparator);
					} else {
						return null;
					}
				}, 
				new FileTypeTemplater[] { new FileTypeTemplater(verifier, editorConfig, 
						lowLevelPlugins.toArray(EMPTY_LOW_LEVEL), 
						// regex pattern for tag matching
						patternTag, resizeLimit, streamingBufferSize, xmlBuilderFactory, xmlTransformerFactory, xmlReaderFactory, xmlWriterFactory, 
						(Function<Document, ImageInfo>) document -> svgConverter.convert(document), xmlCombiners, 
						// signing configuration
						certificate != null && privateKey != null ? new AbstractMap.SimpleEntry<>(certificate, privateKey) : null,
						cfgSpreadsheet
					)
				}, 
				// custom processors
				sa,
				xmlBuilderFactory, xmlTransformerFactory);
    }
	
	// throws checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so any Throwable leaves without a throws clause; the
		// RuntimeException return type only lets callers write throw sneakyThrow(...), and the
		// method never returns.
		throw (T) thrown;
	}
	
	/**
	 * Mutable holder that breaks the construction cycle between ReflectiveBinder and the
	 * SegmentArray containing it; buildFactory sets value once.
	 */
	static final class ValueSupplier implements Supplier<TagContainer> 
	{
		TagContainer value;
		
		@Override
		public final TagContainer get() { 
			return value; 
		}		
	}
	
	/**
	 * Spreadsheet options created by configureSpreadsheet(); configure() leads back to the parent
	 * builder, and buildFactory calls buildConfig().
	 */
	static final class SpreadsheetConfigImpl implements SpreadsheetConfigurationBuilder
	{
		private final DocumentFactoryBuilderImpl builder;
    	/**
    	 * -1 means no sheet limit; newSheetsLimit accepts -1, 0 or any positive value.
    	 */
    	private int sheetsLimit = -1;
    	private boolean formulaWarnings = false;
    	private boolean numberAsTextWarnings = false;
		
		public SpreadsheetConfigImpl(DocumentFactoryBuilderImpl builder) {
			this.builder = builder;
		}

		@Override
		public final SpreadsheetConfigurationBuilder formulaWarnings(boolean enabled) {
			this.formulaWarnings = enabled;
			return this;
		}

		@Override
		public final SpreadsheetConfigurationBuilder numberAsTextWarnings(boolean enabled) {
			this.numberAsTextWarnings = enabled;
			return this;
		}
		
		@Override
		public final SpreadsheetConfigurationBuilder newSheetsLimit(int limit) {
			if(limit < -1) {
				throw new IllegalArgumentException("To disable sheet limit checking use -1 (or don't set it at all)");
			}
			
			this.sheetsLimit = limit;
			return this;
		}

		@Override
		public final DocumentFactoryBuilder configure() {
			return builder;
		}
		
		public final Placement buildConfig() {
			return new Placement(sheetsLimit, formulaWarnings, numberAsTextWarnings);
		}
	}
	
	/**
	 * Adapts a typed Processor: handle returns false for null or non-matching values and otherwise
	 * returns the processor's result; quick is ignored.
	 */
	static final class TypedProcessor<T> implements FieldHandler
	{
		private final Class<T> manifest;
		private final DocumentFactoryBuilder.Processor<T> processor;
		
		TypedProcessor(Class<T> manifest, DocumentFactoryBuilder.Processor<T> processor) {
			this.manifest = manifest;
			this.processor = processor;
		}

		@Override
		public final boolean handle(String tag, ScopedTemplater templater, Object value, Boolean quick) {
			// The isAssignableFrom test guarantees the unchecked cast succeeds.
			return (value != null && manifest.isAssignableFrom(value.getClass()) ? 
					processor.tryProcess(tag, templater, (T)value) : false);
		}
		
	}
	
	/**
	 * Default unprocessed-tag action: rewrites each leftover tag as a bracket tag whose metadata
	 * ends in :unprocessed, so it stays visible in the output.
	 */
	final static class UnprocessedMarker implements TagAction
	{		
		/**
		 * Drops metadata starting with _ci:, backslash-escapes ':' and ']' and closes with
		 * :unprocessed]. For metadata {upper, a:b} the suffix becomes :upper:a\:b:unprocessed].
		 */
		private static void appendMetadata(StringBuilder sb, String[] metadata) {
			for(String m : metadata) {
				if(m.startsWith("_ci:")) {
					continue;
				}
				sb.append(':');
				if(m.indexOf(':') == -1 && m.indexOf(']') == -1) {
					sb.append(m);
				} else {
					// escape metadata
					m = m.replace(":", "\\:");
					m = m.replace("]", "\\]");
					sb.append(m);
				}
			}
			
			sb.append(':').append("unprocessed").append(']');
		}
		
		@Override
		public final void accept(String value, Templater sl, String[] tags, Object formattedData) {
			// An empty value means there is nothing to mark.
			if(value.isEmpty())
				return;
			
			StringBuilder sb = new StringBuilder();
			
			for(String tag : tags) {
				sb.setLength(0);
				sb.append("[[").append(tag).append(']');
				
				// Metadata of the first occurrence picks the path: with none, the plain
				// [[tag]:unprocessed] is passed to replace for that tag.
				String[] md = sl.getMetadata(tag, 0);
				if(md == null || md.length == 0) {
					sb.append(':').append("unprocessed").append(']');
					// replace and return fast when no metadata is present to process initial tag
					sl.replace(tag, sb.toString());
					continue;
				}
				
				// there is no point to process initial tag when it's opt to be missing
				if("_cc:no-miss".equals(md[0])) {
					continue;
				}							
				
				appendMetadata(sb, md);
				
				// Later occurrences are rewritten one at a time with their own metadata while
				// replace returns an index other than -1; sb is cleared and reused for each.
				int idx = sl.replace(tag, 0, sb.toString());
				while(idx != -1) {
					sb.setLength(0);
					sb.append("[[").append(tag).append(']');
					appendMetadata(sb, sl.getMetadata(tag, idx));
					idx = sl.replace(tag, idx, sb.toString());
				}
			}
		}
		
	}
}
