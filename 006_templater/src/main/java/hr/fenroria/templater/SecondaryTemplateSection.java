/*
 * Template section that keeps a private TemplatePackage made from the archive entry's content,
 * sharing the given package's cancellation, options and XML factories. A SecondaryProcessor drives
 * substitution into that package. Tag names from the processor go into the inherited tags set, and
 * when there are none, process and flush do nothing. Each process call runs the processor on the
 * string and writes the full re-encoded archive to target. flush first finishes the processor,
 * flushes its output and resets the parent state, then encodes and writes the archive.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

final class SecondaryTemplateSection extends TemplateSection {
    private final TemplatePackage encoder;
    public final SecondaryProcessor engine;

    public SecondaryTemplateSection(TemplateNode node, ArchiveEntry entry, Invoker[] invokers, Pattern pattern, int firstIndex, int secondIndex, TemplatePackage templatePackage, Function<Document, ImageInfo> function, Map<String, Fragment> map) {
        super(node, entry);
        int flag = ImageInfo.flowFlag;
        try {
            // Nested handlers turn IO failures from either constructor into UncheckedIOException,
            // and parser or XML stream failures into RuntimeException.
            try {
                this.encoder = new TemplatePackage(entry.content(), templatePackage.cancellation, templatePackage.options, templatePackage.documentBuilderFactory, templatePackage.transformerFactory, templatePackage.xmlInputFactory, templatePackage.xmlOutputFactory);
                try {
                    // Unlike the primary section, this processor also gets a false flag and
                    // ProcessorMode.DEFAULT as its last two arguments.
                    this.engine = new SecondaryProcessor(this.encoder, invokers, pattern, firstIndex, secondIndex, function, map, ElementProvider.DEFAULT, false, ProcessorMode.DEFAULT);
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
        } catch (IOException e3) {
            throw new UncheckedIOException(e3);
        }
    }

    @Override
    public final void flush() {
        if (this.hasTags) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                SecondaryProcessor processor = this.engine;
                // Finishing the processor and flushing its output come before writeArchive, so the
                // archive is encoded only after the processor's last writes.
                processor.finish(false);
                processor.output.flush();
                processor.parent.state.reset(false);
                this.encoder.writeArchive(stream, null);
                target.write(stream.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException cancellationException) {
                // Runtime exceptions, cancellation among them, pass through as they are; only
                // checked exceptions reach the wrapping clause below.
                throw cancellationException;
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }
        }
    }

    @Override
    public final void process(String str) {
        if (this.hasTags) {
            this.engine.process(str);
            // A new buffer receives the entire encoded archive on every call, and it is written to
            // target in one piece.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.encoder.writeArchive(stream, null);
            target.write(stream.toByteArray());
        }
    }
}
