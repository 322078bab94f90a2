/*
 * Template section driven by a StreamProcessor that reads the archive entry's content and renders
 * into an in-memory buffer supplied through getBuffer. process(str) renders and forwards the
 * buffer's contents to target. flush instead serializes the processor's model tree into a fresh
 * stream, using an XMLStreamWriter from the processor, and writes those bytes. The processor's tag
 * names fill the inherited tags set, and with none, both methods do nothing.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

final class StreamedTemplateSection extends TemplateSection {
    public final StreamProcessor engine;
    /**
     * Assigned before the processor is constructed, so the getBuffer supplier passed to it already
     * has a stream to return.
     */
    private final ByteArrayOutputStream buffer;

    public StreamedTemplateSection(TemplateNode node, ArchiveEntry entry, Invoker[] invokers, Pattern pattern, TemplatePackage templatePackage, int index1, int index2, TagSink tagSink) {
        super(node, entry);
        int flag = ImageInfo.flowFlag;
        this.buffer = new ByteArrayOutputStream();
        try {
            try {
                this.engine = new StreamProcessor(entry.content(), this::getBuffer, invokers, pattern, templatePackage.cancellation, index1, index2, true, tagSink, templatePackage.options, templatePackage.xmlInputFactory, templatePackage.xmlOutputFactory);
                for (String str : this.engine.tags()) {
                    tags.add(str);
                    if (flag != 0) {
                        break;
                    }
                }
                this.hasTags = tags.size() > 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } catch (ParserConfigurationException | SAXException | XMLStreamException e2) {
            throw new RuntimeException(e2);
        }
    }

    private OutputStream getBuffer() {
        return this.buffer;
    }

    @Override
    public final void flush() {
        if (this.hasTags) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            StreamProcessor processor = this.engine;
            // Cancellation is checked before any writing starts, so a cancelled flush writes
            // nothing to target.
            processor.cancellation.throwIfCancellationRequested();
            try {
                XMLStreamWriter writer = processor.createWriter(stream);
                processor.model.root.write(writer, processor.model.state, stream, processor.cancellation, processor.settings, false, false, true);
                // The document end is written and the writer closed before the bytes are copied
                // out, so target gets the finished document.
                writer.writeEndDocument();
                writer.close();
                target.write(stream.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (XMLStreamException e2) {
                throw new RuntimeException(e2);
            }
        }
    }

    @Override
    public final void process(String str) {
        if (this.hasTags) {
            this.engine.render();
            // toByteArray copies everything in the buffer, and this class never calls reset on it,
            // so each call writes all rendered output so far.
            target.write(this.buffer.toByteArray());
        }
    }
}
