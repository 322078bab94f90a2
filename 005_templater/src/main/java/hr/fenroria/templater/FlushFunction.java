/*
 * Finishes a docx-family document and writes it out. It applies link updates, moves each cached
 * part's buffered bytes back into its package part, renumbers bookmarks when a main document
 * exists and saves the package to a stream from the template's output factory. When the
 * templater's options are not valid, the buffered bytes are instead rewritten with a watermark
 * into a second stream from the templater's own output factory, and that stream is returned.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

/**
 * A functor that writes the document to its output stream.
 */
final class FlushFunction extends AbstractFunction0<OutputStream> implements Serializable {

    @Override
    public final OutputStream apply() {
        BufferedTemplater tmp = document;
        DocxTemplate template = tmp.delegate.template;

        // updates references
        SetUtil.forEach(TextUtils.asSet(template.resolvedLinks.entrySet()),
                new DocxTemplate$22());

        // save existing package parts
        Iterator<DocxTemplate.PartTemplate> iterator = template.templateCache.values()
                .iterator();
        while (iterator.hasNext()) {
            DocxTemplate.PartTemplate entry;
            (entry = iterator.next()).templateStream.close();
            // Closing first lets the part stream finish writing, so the part gets its complete
            // content before the package save below reads these bytes.
            entry.part.bytes = entry.buffer.toByteArray();
        }

        // renumber bookmarks
        if (template.hasMainDocument) {
            ContentTypes2.assignBookmarkIds(template.getDocumentRoot());
        }

        // write the package to the output
        OutputStream mainOutput = (OutputStream) template.outputFactory.apply();
        template.opcPackage.save(mainOutput);
        OutputStream output = mainOutput;

        // Valid options end here, returning the stream the package was saved to.
        if (tmp.options.isValid())
            return output;
        
        // otherwise copy the buffered document to a new output with a watermark
        InputStream input = new ByteArrayInputStream(tmp.getBuffer().toByteArray());
        OutputStream outputStream0 = (OutputStream) tmp.outputFactory.apply();
        DocxWatermarker.addWatermark(input, outputStream0);
        return outputStream0;
    }

    public FlushFunction(final BufferedTemplater document) {
        this.document = document;
    }

    private final BufferedTemplater document;

}
