/*
 * Wraps one template input as a document. The constructor asks each TemplateSource in turn to open
 * the input, keeps the first non-null TemplateResult, and throws UnsupportedOperationException
 * when none accepts it. process(t) passes the normalized value to the HandlerProvider's handlers
 * in order. Each call gets a TemplateContext built from the result's Templater, a shared char
 * buffer and the cancellation token. When a parent engine exists, every process call also records
 * a RootNode in the parent; close() then has the parent build a DOM element from those nodes and
 * hands it, or null, to the result's output factory.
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

final class DefaultTemplateDocument implements TemplateDocument {
    private final TemplateEngine parent;
    private final DocumentFactory.CancellationToken cancellationToken;
    private final HandlerProvider processors;
    private final DocumentBuilderFactory builderFactory;
    private final TransformerFactory transformerFactory;
    private final TemplateResult result;
    private final InputStream input;
    private final boolean closeInput;
    /**
     * One scratch array that every TemplateContext created by this document reuses, instead of a
     * new array per call.
     */
    private final char[] buffer = new char[10];
    /**
     * The single shared NodeBuilder used when there is no parent engine, so description calls go
     * nowhere.
     */
    private static final NoOpTemplateListener NULL_TEMPLATE;
    private static final String unsupportedMessagePrefix;

    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ (i % 7 == 0 ? 45 : (i % 7 == 1 ? 93 : (i % 7 == 2 ? 39 : (i % 7 == 3 ? 114 : (i % 7 == 4 ? 32 : (i % 7 == 5 ? 1 : 54)))))));
        }
        // Interned prefix that goes before the template name in the message thrown when no source
        // accepts the input.
        unsupportedMessagePrefix = new String(chars).intern();
        NULL_TEMPLATE = new NoOpTemplateListener((byte) 0);
    }

    DefaultTemplateDocument(TemplateEngine parent, InputStream input, String name, Supplier<OutputStream> outputSupplier, boolean closeInput, DocumentFactory.CancellationToken cancellationToken, TemplateSource[] sources, HandlerProvider processors, DocumentBuilderFactory builderFactory, TransformerFactory transformerFactory) {
        int flag = ImageInfo.flowFlag;
        this.parent = parent;
        try {
            this.processors = processors;
            this.builderFactory = builderFactory;
            this.transformerFactory = transformerFactory;
            // A null token is replaced by CancellationToken.NONE, so the sources, the field and
            // every context built later see a non-null token.
            this.cancellationToken = cancellationToken != null ? cancellationToken : DocumentFactory.CancellationToken.NONE;
            this.input = input;
            this.closeInput = closeInput;
            TemplateResult result = null;
            // Sources are tried in array order and the first non-null result wins; an empty array
            // leaves result null and leads to the exception below.
            for (int i = 0; result == null && i < sources.length; i++) {
                result = sources[i].open(input, outputSupplier, name, this.cancellationToken);
                if (flag != 0) {
                    break;
                }
            }
            if (result == null) {
                throw new UnsupportedOperationException(unsupportedMessagePrefix + name);
            }
            this.result = result;
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    @Override
    public final Templater templater() {
        return this.result.templater;
    }

    @Override
    public final <T> TemplateDocument process(T t) {
        int flag = ImageInfo.flowFlag;
        NodeBuilder builder;
        // With a parent engine, each call adds a fresh RootNode to parent.nodes, so calling
        // process twice leaves two entries there for close() to build from.
        if (this.parent != null) {
            RootNode node = new RootNode(this.parent, t, false);
            this.parent.nodes.add(node);
            builder = node;
        } else {
            builder = NULL_TEMPLATE;
        }
        TemplateContext context = TemplateContext.create(templater(), builder, this.buffer, this.cancellationToken);
        Object[] objArr = new Object[1];
        try {
            objArr[0] = EmptyArrays.normalize(t);
            Handler[] handlers = this.processors.handlers();
            for (int i = 0; i < handlers.length; i++) {
                // Handlers run in provider order and the first one returning true ends the loop;
                // if none does, the loop just ends and the document is still returned.
                if (handlers[i].handle("", context, objArr[0], null)) {
                    break;
                }
                if (flag != 0) {
                    break;
                }
            }
            // Returning this allows process calls to be chained.
            return this;
        } catch (UncheckedIOException e) {
            throw e;
        }
    }

    @Override
    public final void close() {
        try {
            // The input is closed only when closeInput was set, and this happens before any output
            // is built.
            if (this.closeInput) {
                this.input.close();
            }
            Element element = null;
            try {
                // Without a parent no element is built, so outputFactory is called with null.
                if (this.parent != null) {
                    element = this.parent.buildElement(this.builderFactory.newDocumentBuilder(), this.transformerFactory);
                }
                OutputStream stream = this.result.outputFactory.apply(element);
                if (this.closeInput) {
                    stream.close();
                }
            } catch (IOException ex) {
                throw ex;
            }
        } catch (IOException e) {
            // IO failures surface as UncheckedIOException, and a parser configuration failure from
            // newDocumentBuilder is wrapped in RuntimeException.
            throw new UncheckedIOException(e);
        } catch (ParserConfigurationException e2) {
            throw new RuntimeException(e2);
        }
    }
}
