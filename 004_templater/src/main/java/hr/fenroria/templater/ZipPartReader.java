/*
 * Reads the current entry's bytes from the shared ZipInputStream and wraps them in a
 * DocumentSource. Parts ending in .rels, .xml or .vml are also parsed into a DOM; all other parts
 * keep only their raw bytes.
 */
package hr.fenroria.templater;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipPartReader extends AbstractFunction implements Function1 {
    private final ZipInputStream zipStream;

    @Override
    public final Object apply(Object arg1) {
        ZipEntry zipEntry = (ZipEntry) arg1;
        // readBytes reads from the stream's current position, so arg1 must be the entry most
        // recently returned by getNextEntry. The entry itself is used only for its name.
        byte[] data = ParseUtil.readBytes(this.zipStream);
        // Lowercasing makes the extension check case-insensitive; for example, Document.XML is
        // still parsed.
        String name = zipEntry.getName().toLowerCase();
        DocumentSource source;
        // only XML-like parts get parsed into a DOM
        if (!name.endsWith(".rels") && !name.endsWith(".xml") && !name.endsWith(".vml")) {
            source = new DocumentSource((Optional) None.MODULE$, zipEntry.toString(), data);
        } else {
            source = new DocumentSource(new Box(DomUtil.MODULE$.parse(data)), zipEntry.toString(), data);
        }
        return source;
    }

    public ZipPartReader(ZipInputStream zipStream) {
        this.zipStream = zipStream;
    }
}
