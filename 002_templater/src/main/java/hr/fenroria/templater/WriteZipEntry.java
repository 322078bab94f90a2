/*
 * Writes one template part as an entry of a ZIP output stream. It either re-serializes the part's
 * DOM through the transformer or copies the part's stored bytes. When an optional
 * SignatureListener is present, it is told about each part. DOM output is then first rendered into
 * a byte buffer, so the listener receives exactly the bytes written to the archive. The same
 * transformer and buffer serve every part given to one instance, so that instance handles one part
 * at a time.
 */
package hr.fenroria.templater;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class WriteZipEntry extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
    private final ZipOutputStream zip;
    private final Transformer transformer;
    private final Option listener;
    private final OpenXmlPackage.ExposedByteArrayStream buffer;

    @Override
    public final BoxedUnit apply(TemplateSource part) {
        try {
            this.zip.putNextEntry(new ZipEntry(part.name));
            // The DOM is written back only if one was loaded and it was either accessed or the raw
            // content is empty. For example, a loaded but never accessed part with 120 stored
            // bytes is copied verbatim.
            boolean serializeDocument = part.document != null && (part.accessed || part.content.length == 0);
            if (serializeDocument) {
                // This is checked before each serialization, so an interrupted thread stops with
                // an InterruptedException before the part is transformed.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Current thread has been interrupted");
                }

                Option current = this.listener;
                if (current instanceof Some) {
                    Some some = (Some)current;
                    // The buffer is reused across parts, so it is reset first. Without the reset,
                    // the listener and the ZIP entry would receive the previous part's bytes
                    // followed by this part's.
                    this.buffer.reset();
                    this.transformer.transform(new DOMSource(part.getDocument()), new StreamResult(this.buffer));
                    ((OpenXmlPackage.SignatureListener)some.x()).onPart(part, this.buffer.getBuffer(), this.buffer.size());
                    // Only buffer.size() bytes are copied, because the backing array returned by
                    // getBuffer can be longer than the valid output.
                    this.zip.write(this.buffer.getBuffer(), 0, this.buffer.size());
                } else {
                    // With no listener, the transform streams straight into the open ZIP entry and
                    // skips the buffer copy.
                    this.transformer.transform(new DOMSource(part.getDocument()), new StreamResult(this.zip));
                }
            } else {
                this.zip.write(part.content);
                // For stored bytes, the listener is reached through a PartSaver that wraps the
                // part, instead of through onPart.
                PartSaver saver = new PartSaver(part);
                if (!this.listener.isEmpty()) {
                    saver.notifyListener((OpenXmlPackage.SignatureListener)this.listener.get());
                }
            }

            // This point is reached only when writing succeeded. A failure leaves through rethrow
            // without closing the entry.
            this.zip.closeEntry();
            return BoxedUnit.UNIT;
        } catch (Throwable t) {
            // Checked exceptions from the ZIP stream and the transformer leave unchanged through
            // rethrow, because apply declares none.
            throw rethrow(t);
        }
    }

    public WriteZipEntry(ZipOutputStream zip, Transformer transformer, Option listener, OpenXmlPackage.ExposedByteArrayStream buffer) {
        this.zip = zip;
        this.transformer = transformer;
        this.listener = listener;
        this.buffer = buffer;
    }

    // Rethrows checked exceptions without wrapping or declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
