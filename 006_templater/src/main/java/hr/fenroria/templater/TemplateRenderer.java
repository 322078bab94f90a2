/*
 * Wraps one embedded document entry in the templating engine that fits its format, so it can be
 * rendered as part of an outer document. Each renderer builds its engine from the entry's current
 * bytes in the constructor, records the tags the engine found, and marks itself dirty only when
 * there is at least one. Both render methods do nothing for clean renderers and otherwise store
 * the produced bytes back with entry.setContent. PendingValue and PendingJob finish a deferred tag
 * by taking its slot out of the engine's tag group and then writing the result into it.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

abstract class TemplateRenderer {
    public final XmlElement node;
    public final HashSet<String> tags = new HashSet<>();
    public boolean dirty;
    public final DocumentEntry entry;
    public static final ByteRenderer[] EMPTY_BYTE_RENDERERS = new ByteRenderer[0];

    protected TemplateRenderer(XmlElement node, DocumentEntry entry) {
        this.node = node;
        this.entry = entry;
    }

    public abstract void render();

    public abstract void render(String path);

    /**
     * Renders an entry that is itself a package, using its own OpcPackage built from the entry
     * bytes. It reuses the outer package's cancellation token, license checker and XML factories.
     */
    public static final class DocumentRenderer extends TemplateRenderer {
        public final DocumentTemplater engine;
        private final OpcPackage options;

        public DocumentRenderer(
            XmlElement node,
            DocumentEntry entry,
            Invoker[] invokers,
            Pattern regexTag,
            OpcPackage options,
            int maxTagSize,
            int maxEmbeddedCellsRows,
            Function<Document, ImageInfo> fileInfo,
            Map<String, EncoderOptions> encoderOptions
        ) {
            super(node, entry);

            // A failed parse surfaces as an unchecked exception, since this constructor declares
            // none.
            try {
                this.options = new OpcPackage(entry.openContentStream(), options.cancellationToken, options.licenseChecker, options.documentBuilderFactory, options.transformerFactory, options.xmlInputFactory, options.xmlOutputFactory);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new RuntimeException(e);
            }

            engine = new DocumentTemplater(
                this.options,
                invokers,
                regexTag,
                maxTagSize,
                maxEmbeddedCellsRows,
                fileInfo,
                encoderOptions,
                TemplateLog.noOpRecorder
            );

            for (String tag : engine.tags())
                tags.add(tag);

            dirty = tags.size() > 0;
        }

        public void render() {
            if (!dirty) return;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                // The root is rendered with an empty string before the package is saved, so the
                // saved bytes hold the rendered content.
                engine.docx.finish("", false);
                options.writeTo(baos, null);
            } catch (RuntimeException e) {
                // Unchecked exceptions are rethrown as they are, so only checked ones get wrapped
                // by the next catch.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            entry.setContent(baos.toByteArray());
        }

        /**
         * Points the engine at the given source and saves the package as it stands, without the
         * root render step that render() runs.
         */
        public void render(String path) {
            if (!dirty) return;

            engine.setSource(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            options.writeTo(baos, null);
            entry.setContent(baos.toByteArray());
        }
    }

    /**
     * Pairs a text renderer with one unresolved slot, so complete can reach the engine that owns
     * the slot's tag group.
     */
    public static final class PendingValue {
        public final ByteRenderer slot;
        public final TemplateSlot sink;

        public PendingValue(
            ByteRenderer slot,
            TemplateSlot sink
        ) {
            this.slot = slot;
            this.sink = sink;
        }

        /**
         * Precondition: the engine must still have a tag group for the slot's name. The head is
         * dropped directly when it is this slot, and otherwise the slot is searched out; a group
         * left empty is removed from the map. The result is written as text, with null becoming an
         * empty string.
         */
        public void complete(Object result) {
            TemplaterImpl renderer = slot.engine;
            TemplateSlot sink = this.sink;

            // drop the resolved slot from its tag group
            TagQueue group;
            if ((group = renderer.tagsByName.get(sink.element.name)).current() == sink)
                group.advance();
            else
                group.removeItem(sink);

            if (group.size2() == 0)
                renderer.tagsByName.remove(sink.element.name);

            this.sink.replace(result != null ? result.toString() : "");
        }
    }

    /**
     * Renders a plain text entry, and the engine writes into the buffer field through the supplier
     * passed to it.
     */
    public static final class ByteRenderer extends TemplateRenderer {
        public final TemplaterImpl engine;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public ByteRenderer(
            XmlElement node,
            DocumentEntry entry,
            Invoker[] invokers,
            Pattern regexTag,
            DocumentFactory.CancellationToken cancellationToken,
            int maxTagSize,
            int maxEmbeddedCellsRows,
            Recorder recorder
        ) {
            super(node, entry);

            try {
                // Entries whose path ends in ".utf8" are read as UTF-8 and all others in the
                // platform default charset, so the same bytes can decode differently from one
                // machine to another.
                engine = new TemplaterImpl(
                    entry.openContentStream(),
                    () -> buffer,
                    entry.path.endsWith(".utf8") ? StandardCharsets.UTF_8 : Charset.defaultCharset(),
                    invokers,
                    regexTag,
                    cancellationToken,
                    maxTagSize,
                    maxEmbeddedCellsRows,
                    recorder
                );
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            for (String tag : engine.tags())
                tags.add(tag);

            dirty = tags.size() > 0;
        }

        public void render() {
            if (!dirty) return;

            // The output is whatever the engine already wrote into the buffer, followed by what
            // engine.writeTo adds.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                baos.write(buffer.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            engine.writeTo(baos);
            entry.setContent(baos.toByteArray());
        }

        /**
         * engine.render() writes into the buffer, and the buffer's full content becomes the entry
         * bytes.
         */
        public void render(String path) {
            if (!dirty) return;

            engine.render();
            entry.setContent(buffer.toByteArray());
        }
    }

    public static final class RenderResult {
        public final DocumentRenderer renderer;
        public final OutputSink sink;

        public RenderResult(
            DocumentRenderer renderer,
            OutputSink sink
        ) {
            this.renderer = renderer;
            this.sink = sink;
        }
    }

    /**
     * Renders a spreadsheet entry through its own OpcPackage, built the same way as in
     * DocumentRenderer.
     */
    public static final class StreamingRenderer extends TemplateRenderer {
        private final OpcPackage options;
        public final SpreadsheetTemplater engine;

        public StreamingRenderer(
            XmlElement node,
            DocumentEntry entry,
            Invoker[] invokers,
            Pattern regexTag,
            int maxTagSize,
            int maxEmbeddedCellsRows,
            OpcPackage options,
            Function<Document, ImageInfo> fileInfo,
            Map<String, EncoderOptions> encoderOptions
        ) {
            super(node, entry);

            try {
                this.options = new OpcPackage(entry.openContentStream(), options.cancellationToken, options.licenseChecker, options.documentBuilderFactory, options.transformerFactory, options.xmlInputFactory, options.xmlOutputFactory);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new RuntimeException(e);
            }

            try {
                engine = new SpreadsheetTemplater(
                    this.options,
                    invokers,
                    regexTag,
                    maxTagSize,
                    maxEmbeddedCellsRows,
                    fileInfo,
                    encoderOptions,
                    TemplateLog.noOpRecorder,
                    false,
                    Placement.NONE
                );
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new RuntimeException(e);
            }

            for (String tag : engine.tags())
                tags.add(tag);

            dirty = tags.size() > 0;
        }

        public void render() {
            if (!dirty) return;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The order matters. The engine finishes, the resolver runs, and the workbook strings
            // are flushed, all before the package is saved, so the saved bytes contain everything
            // written in those steps.
            try {
                engine.flush(false);
                engine.sheetResolver.flush();
                engine.book.context.save(false);
                options.writeTo(baos, null);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            entry.setContent(baos.toByteArray());
        }

        /**
         * Hands the path to engine.saveTo before saving the package into the entry.
         */
        public void render(String path) {
            if (!dirty) return;

            engine.finish(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            options.writeTo(baos, null);
            entry.setContent(baos.toByteArray());
        }
    }

    /**
     * Renders an XML entry. TAG is the interned element name "templater-embedded-xml" with no
     * namespace.
     */
    public static final class EmbeddedXmlRenderer extends TemplateRenderer {
        public static final InternedKey TAG = InternedKey.of("templater-embedded-xml");
        public final XmlTemplater engine;

        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public EmbeddedXmlRenderer(
            XmlElement node,
            DocumentEntry entry,
            Invoker[] invokers,
            Pattern regexTag,
            OpcPackage options,
            int maxTagSize,
            int maxEmbeddedCellsRows,
            Recorder recorder
        ) {
            super(node, entry);

            try {
                engine = new XmlTemplater(
                    entry.openContentStream(),
                    () -> buffer,
                    invokers,
                    regexTag,
                    options.cancellationToken,
                    maxTagSize,
                    maxEmbeddedCellsRows,
                    true,
                    recorder,
                    options.licenseChecker,
                    options.xmlInputFactory,
                    options.xmlOutputFactory
                );
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw e instanceof IOException ? new UncheckedIOException((IOException) e) : new RuntimeException(e);
            }

            for (String tag : engine.tags())
                tags.add(tag);

            dirty = tags.size() > 0;
        }

        public void render() {
            if (!dirty) return;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XmlTemplater engine = this.engine;

            // Cancellation is checked before serialization starts. The document's root content is
            // then written through the engine's writer into a fresh stream and closed with an
            // end-document event.
            engine.cancellationToken.throwIfCancellationRequested();

            try {
                XMLStreamWriter sw = engine.createWriter(baos);
                engine.document.rootElement.write(sw, engine.document.charset, baos, engine.cancellationToken, engine.scratch, false, false, true);
                sw.writeEndDocument();
                sw.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }

            entry.setContent(baos.toByteArray());
        }

        /**
         * engine.finishOutput() writes into the buffer, and that content becomes the entry bytes.
         */
        public void render(String path) {
            if (!dirty) return;

            engine.finishOutput();
            entry.setContent(buffer.toByteArray());
        }
    }

    /**
     * Pairs an XML renderer with one unresolved placeholder, so complete can reach the engine that
     * owns its tag group.
     */
    public static final class PendingJob {
        public final EmbeddedXmlRenderer slot;
        public final Placeholder entry;

        public PendingJob(
            EmbeddedXmlRenderer slot,
            Placeholder entry
        ) {
            this.slot = slot;
            this.entry = entry;
        }

        /**
         * Does the same group bookkeeping as PendingValue.complete, but passes the result object
         * to the placeholder unconverted, null included.
         */
        public void complete(Object result) {
            XmlTemplater engine = slot.engine;
            Placeholder entry = this.entry;

            // drop the resolved placeholder from its tag group
            TagQueue group;
            if ((group = engine.tagGroups.get(entry.spec.name)).current() == entry)
                group.advance();
            else
                group.removeItem(entry);

            if (group.size2() == 0)
                engine.tagGroups.remove(entry.spec.name);

            this.entry.replace(result);
        }
    }
}
