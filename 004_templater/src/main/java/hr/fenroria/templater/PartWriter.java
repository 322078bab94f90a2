/*
 * Writes one package part into an open ZipOutputStream as an entry named by its systemId. Parsed
 * parts are serialized from their DOM with the shared transformer, and the others have their
 * stored bytes copied as they are. Workbook.save applies it to each part in turn, so entries
 * follow the order of parts and the stream must stay open between calls.
 */
package hr.fenroria.templater;

import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class PartWriter extends AbstractFunction implements Mapper {
    private final ZipOutputStream stream;
    private final Transformer transformer;

    @Override
    public final Object apply(Object o) {
        try {
            DocumentSource source = (DocumentSource) o;
            // ZipOutputStream rejects a second entry with a name it has already written, so parts
            // need distinct systemIds.
            stream.putNextEntry(new ZipEntry(source.systemId));
            if (source.parsed) {
                // The interrupt check comes only before a transform, so a cancelled save stops
                // before it serializes a parsed part; the interrupt flag is left set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Current thread has been interrupted");
                }
                transformer.transform(new DOMSource(source.document()), new StreamResult(stream));
            } else {
                stream.write(source.content);
            }
            stream.closeEntry();
            return UnitValue.UNIT;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public PartWriter(ZipOutputStream stream, Transformer transformer) {
        this.stream = stream;
        this.transformer = transformer;
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping it; the return type lets apply
     * write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
