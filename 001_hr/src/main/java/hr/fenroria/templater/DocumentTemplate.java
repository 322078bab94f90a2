/*
 * Loads a template with the first TemplateLoader that accepts the given type, runs processors over
 * each object passed to process, and writes the result when closed. The constructor picks the
 * loader and keeps its LoadedTemplate. Each process call builds a fresh TemplateContext around the
 * loaded templater and tries the processors in order. close then finishes the streams and hands
 * the source's DOM element, or null, to the loaded output factory. The char buffer and the
 * cancellation token are shared by every context this instance creates.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Element;

final class DocumentTemplate implements TemplateDocument {
    private final TemplateSource source;
    private final DocumentFactory.CancellationToken cancellationToken;
    private final ProcessorSource processors;
    private final DocumentBuilderFactory documentBuilderFactory;
    private final TransformerFactory transformerFactory;

    private final LoadedTemplate loaded;
    private final InputStream input;
    private final boolean closeStreams;
	/**
	 * One scratch array for the whole instance: every TemplateContext built by process receives
	 * this same array.
	 */
	private final char[] buffer = new char[10];
    private static final NoOpListener NOOP_LISTENER = new NoOpListener();
    private static final String unsupportedPrefix;
    static {
        StringBuilder sb = new StringBuilder();
        char[] chars = "".toCharArray();
        StringBuilder count = sb;
        for (int ix = 0; ix < chars.length; ix++){
            char c = chars[ix];
            int key;
            switch (ix % 7){
                case 0:key = 31;break;
                case 1:key = 88;break;
                case 2:key = 50;break;
                case 3:key = 109;break;
                case 4:key = 62;break;
                case 5:key = 25;break;
                default:key = 11;break;
            }
            count.append((char)(c ^ key));
        }
        unsupportedPrefix = count.toString().intern();
    }
	DocumentTemplate(final TemplateSource source, InputStream input, String type, Supplier<OutputStream> supplier, boolean closeStreams, DocumentFactory.CancellationToken token, TemplateLoader[] loaders, ProcessorSource processors, DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory) {
        this.source = source;
        this.processors = processors;
        this.documentBuilderFactory = documentBuilderFactory;
        this.transformerFactory = transformerFactory;
        // A null token becomes DEFAULT, so loaders and contexts never receive null.
        this.cancellationToken = token != null ? token : DocumentFactory.CancellationToken.DEFAULT ;
        this.input = input;
        this.closeStreams = closeStreams;
        LoadedTemplate loadedTemplate = null;

        // the first loader that recognizes the type wins
        int ix = 0;
        // The loop stops at the first non-null result, so later loaders are not asked; an empty
        // loader array leads straight to the exception below.
        while (loadedTemplate == null && ix < loaders.length){
            TemplateLoader loader = loaders[ix];
            loadedTemplate = loader.load(input, supplier, type, this.cancellationToken);
            ix++;
        }
        // The message is the decoded prefix followed by the requested type.
        if (loadedTemplate == null)
            throw new UnsupportedOperationException(unsupportedPrefix + type);
        this.loaded = loadedTemplate;
    }

    @Override
    public final Templater templater() {
        return loaded.templater;
    }

    @Override
    public final <T> TemplateDocument process(T t) {
        TemplateListener listener;
        // With a source, each call adds a new ContextListener to the source's listeners, so
        // repeated process calls leave one listener per call; without one, the shared no-op
        // listener is used.
        if (this.source != null) {
            final TemplateSource templateSource = this.source;
			ContextListener contextListener = new ContextListener(templateSource, t, false);
			templateSource.listeners.add(contextListener);
			listener = contextListener;
        } else {
            listener = NOOP_LISTENER;
        }

        TemplateContext linked = TemplateContext.create(templater(), listener, buffer, cancellationToken);
        Object old = ObjectUtils.wrap(t);
        _Processor[] head = processors.getProcessors();
        // Processors are tried in the order getProcessors returns them; the first one that returns
        // true ends the loop and the rest are skipped.
        for (_Processor processor : head) {
            if (processor.process("", linked, old, null))
				break;
        }
        // Returns the same instance so calls can be chained.
        return this;
    }

    @Override
    public final void close() {
        try {
            // The input is closed before the output is produced, and only when closeStreams is
            // set.
            if (closeStreams)
                this.input.close();
            // Without a source the output factory receives a null root.
            Element root = source != null ? source.toDocument(this.documentBuilderFactory.newDocumentBuilder(), transformerFactory) : null;
            OutputStream output = this.loaded.outputFactory.apply(root);
            if (closeStreams)
                output.close();
        } catch (IOException e) {
            // IO failures are rethrown unchecked because close declares no checked exceptions.
            throw new UncheckedIOException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
}
