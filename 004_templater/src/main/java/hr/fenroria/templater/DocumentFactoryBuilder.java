/*
 * Collects user extensions and options through chained calls, then hands everything to
 * Templater.create to produce a document factory. Each include call wraps a user callback in an
 * adapter and appends it to a list, so registration order is kept. withMatcher, resizeLimit and
 * onUnprocessed each replace a single setting. The build overloads differ only in where the
 * license comes from: a templater.lic file or classpath resource, a given path, or an explicit
 * license and password. createFactory copies the lists into new arrays, so later include calls do
 * not change a factory already built.
 */
package hr.fenroria.templater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class DocumentFactoryBuilder implements IDocumentFactoryBuilder {
    /**
     * Each of these four lists holds adapters in the order their include calls were made, and that
     * order reaches Templater.create unchanged.
     */
    private final List<Resolver> formatters;
    private final List<ValueMatcher> handlers;
    private final List<ParamMatcher> processors;
    private final List<Transformer2<Object, Object>> replacers;

    /**
     * Starts as Patterns.MODULE$.DefaultMatcher; each withMatcher call replaces it, so the last
     * call wins.
     */
    private TemplateOptions matcher;

    /**
     * Defaults to 8 in the constructor; resizeLimit only ever stores values of 1 or more.
     */
    private int sizeLimit;

    /**
     * These three flags all default to true and are set as given, with no checks.
     */
    private boolean builtInFormatterFlag;

    private boolean builtInHandlerFlag;

    private boolean javaBeansFlag;

    /**
     * Starts as DefaultUnprocessedHandler, which rewrites leftover tags as
     * [[tag]:...:unprocessed]; onUnprocessed swaps it out.
     */
    private OutputSink unprocessedHandler;

    @Override
    public final IDocumentFactoryBuilder include(IDocumentFactoryBuilder.IFormatter _formatter) {
        // Null callbacks are rejected at registration, so no null adapter can reach the arrays
        // passed to the factory.
        if (_formatter == null) {
            throw new IllegalArgumentException("formatter can't be null");
        }
        formatters.add(new FormatterAdapter(_formatter));
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder include(IDocumentFactoryBuilder.IHandler _handler) {
        if (_handler == null) {
            throw new IllegalArgumentException("handler can't be null");
        }
        handlers.add(new HandlerAdapter(_handler));
        return this;
    }

    @Override
    public final <T> IDocumentFactoryBuilder include(Class<T> manifest, IDocumentFactoryBuilder.IProcessor<T> _processor) {
        if (manifest == null) {
            throw new IllegalArgumentException("manifest can't be null");
        }
        if (_processor == null) {
            throw new IllegalArgumentException("processor can't be null");
        }
        processors.add(new ProcessorAdapter(manifest, _processor));
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder include(IDocumentFactoryBuilder.ILowLevelReplacer _replacer) {
        if (_replacer == null) {
            throw new IllegalArgumentException("replacer can't be null");
        }
        replacers.add(new LowLevelReplacerAdapter(_replacer));
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder withMatcher(String regex) {
        if (regex == null) {
            throw new IllegalArgumentException("regex can't be null");
        }
        matcher = Patterns.MODULE$.compile(regex);
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder resizeLimit(int limit) {
        // Zero and negative limits throw; for example, resizeLimit(0) fails and the previous value
        // stays.
        if (limit <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }
        sizeLimit = limit;
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder onUnprocessed(IDocumentFactoryBuilder.IUnprocessedTagsHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler can't be null");
        }
        // Only one handler is kept; this replaces the default, so the default rewriting stops
        // unless the user handler does it itself.
        unprocessedHandler = new UnprocessedHandlerAdapter(handler);
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder builtInFormatters(boolean flag) {
        builtInFormatterFlag = flag;
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder builtInHandlers(boolean flag) {
        builtInHandlerFlag = flag;
        return this;
    }

    @Override
    public final IDocumentFactoryBuilder withJavaBeans(boolean flag) {
        javaBeansFlag = flag;
        return this;
    }

    // Looks for the license file in the working directory first, then on the classpath
    @Override
    public final IDocumentFactory build() {
        // The relative name resolves against the process working directory.
        File licence = new File("templater.lic");
        // License and password are both null here, so the license can only come from the third
        // argument.
        String text = null;
        // A file that exists is read, and failures throw. Otherwise the classpath lookup is
        // non-strict, so a missing resource gives null license data instead of an error.
        return this.createFactory(
            text,
            text,
            licence.isFile() ? DocumentFactoryBuilder.readLicenseFile(licence) : DocumentFactoryBuilder.readLicenseResource("templater.lic", false)
        );
    }

    private static String readLicenseFile(File file) {
        try {
            return DocumentFactoryBuilder.readLicenseStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Unable to find specified Templater license file.");
        }
    }

    private static String readLicenseStream(InputStream stream) {
        // A null stream means an absent resource in non-strict mode and yields null rather than an
        // exception.
        if (stream == null) {
            return null;
        }
        try {
            // The whole stream is read and decoded as UTF-8; any failure is wrapped in a
            // RuntimeException that keeps the cause.
            byte[] bytes = ParseUtil.readBytes(stream);
            return new String(bytes, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException("Error reading Templater license file.", ex);
        }
    }

    private static String readLicenseResource(String name, boolean strict) {
        // Uses the current thread's context class loader, so what it finds depends on the calling
        // thread.
        InputStream stream = Thread.currentThread()
            .getContextClassLoader()
            .getResourceAsStream(name);
        // Strict mode throws on a missing resource; non-strict mode lets null flow on to
        // readLicenseStream.
        if (stream == null && strict) {
            throw new RuntimeException("Unable to find specified Templater license resource.");
        }
        return DocumentFactoryBuilder.readLicenseStream(stream);
    }

    @Override
    public final IDocumentFactory build(String licencePathOrNull) {
        // A null path falls back to the default templater.lic lookup.
        if (licencePathOrNull == null) {
            return this.build();
        }
        File file = new File(licencePathOrNull);
        // The path is tried as a file first, then as a resource name with strict=true, so a
        // license that cannot be found fails here instead of yielding null.
        return this.createFactory(
            null,
            null,
            file.isFile() ? DocumentFactoryBuilder.readLicenseFile(file) : DocumentFactoryBuilder.readLicenseResource(licencePathOrNull, true)
        );
    }

    @Override
    public final IDocumentFactory build(String license, String password) {
        // The explicit license and password are passed through, and no license data is read.
        return this.createFactory(license, password, null);
    }

    private IDocumentFactory createFactory(String license, String password, String licData) {
        // Exactly one source is filled by each build path: either license and password, or
        // licData.
        Settings settings = new Settings(license, password, licData);
        // toArray with zero-length arrays allocates new arrays sized to each list.
        Resolver[] formatterArray = formatters.toArray(new Resolver[0]);
        ValueMatcher[] handlerArray = handlers.toArray(new ValueMatcher[0]);
        ParamMatcher[] processorArray = processors.toArray(new ParamMatcher[0]);
        Transformer2[] replacerArray = replacers.toArray(new Transformer2[0]);
        return Templater.create(
                settings,
                formatterArray,
                handlerArray,
                processorArray,
                replacerArray,
                matcher,
                sizeLimit,
                javaBeansFlag,
                unprocessedHandler,
                builtInFormatterFlag,
                builtInHandlerFlag
            );
    }

    /**
     * Package-private, so instances are created only inside this package; all defaults are set
     * here.
     */
    DocumentFactoryBuilder() {
        this.formatters = new ArrayList<>();
        this.handlers = new ArrayList<>();
        this.processors = new ArrayList<>();
        this.replacers = new ArrayList<>();
        matcher = Patterns.MODULE$.DefaultMatcher;
        sizeLimit = 8;
        builtInFormatterFlag = true;
        builtInHandlerFlag = true;
        javaBeansFlag = true;
        unprocessedHandler = new DefaultUnprocessedHandler();
    }
}
