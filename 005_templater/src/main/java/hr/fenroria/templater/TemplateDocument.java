/*
 * Picks a template engine from the extension at construction and then forwards work to it. The
 * constructor scans the handler factories until one yields a result, building a buffered templater
 * for docx/docm, a stream templater for xlsx/xlsm or a text template for csv, txt and utf8 from
 * the input, the output supplier and that factory's verifier, filters, pattern and resize limit,
 * paired with the functor flush later runs. process offers data to the shared fill-handler list,
 * and templater exposes the chosen engine for direct edits.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;

/**
 * Implementation of document template. The template format is chosen by the file
 * extension.
 */
final class TemplateDocument implements ITemplateDocument {

    /**
     * Gets the templater instance for current document. It can be used for manipulating
     * content in ways supported by templater.
     */
    @Override
    public final ITemplater templater() {
        return templater;
    }

    @Override
    public final <T> ITemplateDocument process(final T data) {
        // find stops at the first handler whose ProcessFunction returns true, so handler order
        // decides which one fills the document. Returning this lets calls chain.
        processors.asTraversable().find(new ProcessFunction(this, data));
        return this;
    }

    @Override
    public final OutputStream flush() {
        // Runs the chosen handler's stream factory on each call and returns the stream it yields.
        return (OutputStream) handler.streamFactory.apply();
    }

    public TemplateDocument(InputStream input, Function0<OutputStream> outputSupplier, String ext, TemplateFactory[] handlers, ItemList processors) {
        this.extension = ext;
        this.processors = processors;
        Option h;
        int i = 0;
        // The loop stops as soon as h holds a result; since matching depends only on the
        // extension, the first factory settles it either way.
        for (h = (Option) None$.MODULE$; h.isEmpty() && i < handlers.length; i++) {
            TemplateFactory factory = handlers[i];
            // Lowercased so "DOCX" and ".Docx" both match; a null ext fails here with
            // NullPointerException.
            String extension = ext.toLowerCase();
            boolean matched;
            if (".docx".equals(extension)) {
                matched = true;
            } else if ("docx".equals(extension)) {
                matched = true;
            } else if (".docm".equals(extension)) {
                matched = true;
            } else if ("docm".equals(extension)) {
                matched = true;
            } else {
                matched = false;
            }
            if (matched) {
                BufferedTemplater rootTemplate = new BufferedTemplater(input,
                        outputSupplier, factory.verifier, factory.filters,
                        factory.pattern, factory.resizeLimit);
                // The result pairs the engine with its flush functor; continue then ends the loop
                // because h is no longer empty.
                h = new Some(factory.new FactoryResult(rootTemplate,
                        new FlushFunction(rootTemplate)));
                continue;
            }
            if (".xlsx".equals(extension)) {
                matched = true;
            } else if ("xlsx".equals(extension)) {
                matched = true;
            } else if (".xlsm".equals(extension)) {
                matched = true;
            } else if ("xlsm".equals(extension)) {
                matched = true;
            } else {
                matched = false;
            }
            if (matched) {
                // Spreadsheet extensions use a stream templater whose output step is
                // UnlicensedSheetAppender.
                TemplaterStream sstream = new TemplaterStream(input,
                        outputSupplier, factory.verifier, factory.filters, factory.pattern,
                        factory.resizeLimit);
                h = new Some(factory.new FactoryResult(sstream,
                        new UnlicensedSheetAppender(sstream)));
                continue;
            }
            if (".csv".equals(extension)) {
                matched = true;
            } else if ("csv".equals(extension)) {
                matched = true;
            } else if (".txt".equals(extension)) {
                matched = true;
            } else if ("txt".equals(extension)) {
                matched = true;
            } else {
                matched = false;
            }
            if (matched) {
                // csv and txt build the text engine without an explicit encoding; utf8 below
                // differs only in passing "UTF-8" and in its flush functor.
                TemplateImpl text = new TemplateImpl(input, outputSupplier,
                        factory.filters, factory.pattern, factory.resizeLimit);
                h = new Some(factory.new FactoryResult(text, new TextFlushFunction(text)));
                continue;
            }
            if (".utf8".equals(extension)) {
                matched = true;
            } else if ("utf8".equals(extension)) {
                matched = true;
            } else {
                matched = false;
            }
            if (matched) {
                TemplateImpl text = new TemplateImpl(input, outputSupplier,
                        "UTF-8", factory.filters, factory.pattern,
                        factory.resizeLimit);
                h = new Some(factory.new FactoryResult(text, new Utf8FlushFunction(text)));
            } else {
                // No branch matched, so h stays empty and the next factory is tried.
                h = (Option) None$.MODULE$;
            }
        }
        if (!h.isEmpty()) {
            handler = (TemplateFactory.FactoryResult) h.get();
            templater = handler.templater;
        } else {
            // The message is "Unsupported extension " plus the extension exactly as passed, before
            // lowercasing.
            throw new IllegalArgumentException(new StringContext(
                    (Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] { "Unsupported extension ", "" }))
                    .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { this.extension })));
        }
    }

    /**
     * File extension of the template.
     */
    private String extension;

    private final ItemList processors;

    /**
     * Template delegate.
     */
    private final TemplateFactory.FactoryResult handler;

    private final ITemplater templater;

}
