/*
 * Template section that owns its own TemplatePackage, built from the archive entry's content and
 * reusing the given package's cancellation, options and XML factories. A PrimaryProcessor fills
 * tags in that copy. The constructor copies the processor's tag names into the inherited tags set.
 * hasTags gates all later work, so a section without tags writes nothing to target. process(str)
 * runs the processor on the string and then writes the whole re-encoded archive to target; flush
 * renders the processor's context before encoding.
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

final class PrimaryTemplateSection extends TemplateSection {
    private final TemplatePackage encoder;
    public final PrimaryProcessor engine;

    public PrimaryTemplateSection(TemplateNode node, ArchiveEntry entry, Invoker[] invokers, Pattern pattern, TemplatePackage templatePackage, int firstIndex, int secondIndex, Function<Document, ImageInfo> function, Map<String, Fragment> map) {
        super(node, entry);
        int flag = ImageInfo.flowFlag;
        try {
            try {
                // Checked IO failures become UncheckedIOException, and parser or XML stream
                // failures become RuntimeException, so construction throws only unchecked
                // exceptions.
                this.encoder = new TemplatePackage(entry.content(), templatePackage.cancellation, templatePackage.options, templatePackage.documentBuilderFactory, templatePackage.transformerFactory, templatePackage.xmlInputFactory, templatePackage.xmlOutputFactory);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } catch (ParserConfigurationException | SAXException | XMLStreamException e2) {
            throw new RuntimeException(e2);
        }
        this.engine = new PrimaryProcessor(this.encoder, invokers, pattern, firstIndex, secondIndex, function, map, ElementProvider.DEFAULT);
        for (String str : this.engine.tags()) {
            tags.add(str);
            if (flag != 0) {
                break;
            }
        }
        this.hasTags = tags.size() > 0;
    }

    @Override
    public final void flush() {
        if (this.hasTags) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                this.engine.context.render("", false);
                this.encoder.writeArchive(stream, null);
                target.write(stream.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (RuntimeException cancellationException) {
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
            // A fresh buffer on each call holds the entire encoded archive, so target receives the
            // complete archive every time, not just a delta.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.encoder.writeArchive(stream, null);
            target.write(stream.toByteArray());
        }
    }
}
