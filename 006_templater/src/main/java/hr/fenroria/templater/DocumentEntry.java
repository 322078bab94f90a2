/*
 * Holds one part of a document package and decides how that part is written out. An entry carries
 * raw bytes, and may also carry a parsed XmlDocument, an editable XmlElement tree built from it on
 * demand, or an Encoder. writeTo uses the encoder first, then the tree, then the parsed document
 * when the bytes were cleared, and otherwise copies the bytes. A shared ReusableOutputBuffer
 * collects XML before it is copied to the target stream, while setContent and setEncoder switch
 * which source later writes use.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

final class DocumentEntry {
    private final XmlDocument archive;
    XmlElement tree;

    public final String path;

    public final int kind;
    byte[] content;
    public final String extension;
    public final String name;
    boolean treeRequested;
    Encoder encoder = null;

    private DocumentEntry(XmlDocument archive, XmlElement tree, int kind, String path, byte[] content) {
        this.archive = archive;
        this.tree = tree;
        this.path = path;
        this.kind = kind;
        this.content = content;
        this.extension = Utils.getExtension(path);
        this.name = Utils.getFileName(path);
        // An entry created with no bytes counts as having its tree requested from the start.
        this.treeRequested = content.length == 0;
    }

    public String getArchiveName() {
        return archive != null ? archive.prefix : null;
    }

    /**
     * Builds a prefixed name only when the entry has a parsed document with a non-empty prefix and
     * the tag has a namespace. Prefix "w" and tag "p" give "w:p"; every other case gives the bare
     * name.
     */
    public String qualify(InternedKey tagName) {
        if (archive == null || tagName.namespace.isEmpty())
            return tagName.name;

        String p;
        if ((p = archive.prefix).isEmpty())
            return tagName.name;

        return p + ":" + tagName.name;
    }

    public ByteArrayInputStream openContentStream() {
        return new ByteArrayInputStream(content);
    }

    public interface Encoder {
        void encode(OutputStream os, ReusableOutputBuffer reusableBuffer, XMLOutputFactory outputFactory, DocumentFactory.CancellationToken cancellationToken);
    }

    // entries read from an archive use kind 8
    public static DocumentEntry fromArchive(XmlDocument tree, String path, byte[] data) {
        return new DocumentEntry(tree, null, 8, path, data);
    }

    public static DocumentEntry fromBytes(String path, int kind, byte[] data) {
        return new DocumentEntry(null, null, kind, path, data);
    }

    public static final class ReusableOutputBuffer extends ByteArrayOutputStream {
        public byte[] getBuffer() {
            return buf;
        }

        /**
         * Once 4 << 20 = 4,194,304 bytes are buffered, the writer is flushed so pending XML
         * reaches the buffer, the bytes are copied out and the buffer is rewound. When the buffer
         * is itself the target nothing is moved, and the whole output stays in the buffer.
         */
        public void flushIfLarge(XMLStreamWriter sw, OutputStream os) throws IOException, XMLStreamException {
            if (this != os) {
                if (count >= 4 << 20) {
                    sw.flush();
                    os.write(buf, 0, count);
                    count = 0;
                }
            }
        }

        /**
         * Uses the same guard as flushIfLarge: when the buffer is the target, its content is left
         * in place.
         */
        public void drainTo(OutputStream os) throws IOException {
            if (this == os) return;

            os.write(buf, 0, count);
            count = 0;
        }
    }

    public void writeTo(OutputStream os, ReusableOutputBuffer bos, XMLOutputFactory outputFactory, DocumentFactory.CancellationToken cancellationToken) throws IOException {
        if (encoder != null) {
            encoder.encode(os, bos, outputFactory, cancellationToken);
            return;
        }

        // The buffer is shared between entries, so it is reset first, and cancellation is checked
        // once before serialization starts. The encoding falls back to UTF-8 and the XML version
        // to 1.0 when the parsed document has none.
        if (tree != null) {
            bos.reset();
            cancellationToken.throwIfCancellationRequested();

            try {
                String enc = archive != null && archive.encoding != null ? archive.encoding : "UTF-8";
                String ver = archive != null ? archive.version : null;

                XMLStreamWriter sw = outputFactory.createXMLStreamWriter(bos, enc);
                sw.writeStartDocument(enc, ver != null ? ver : "1.0");
                tree.writeTo(sw, cancellationToken, bos, os);
                sw.writeEndDocument();
                sw.close();
            }
            catch (XMLStreamException e) {
                throw new IOException(e);
            }

            bos.drainTo(os);
        }
        else if (archive != null && content.length == 0) {
            // A parsed document whose bytes were cleared, as copyFor does for encoded entries, is
            // serialized from its root element.
            bos.reset();
            cancellationToken.throwIfCancellationRequested();

            try {
                XMLStreamWriter sw = archive.createWriter(bos, outputFactory);
                archive.rootElement.write(sw, archive.charset, bos, cancellationToken, new StringBuilder(), false, false, true);
                sw.writeEndDocument();
                sw.close();
            }
            catch (XMLStreamException e) {
                throw new IOException(e);
            }

            bos.drainTo(os);
        }
        else {
            // Untouched entries are copied byte for byte.
            os.write(content);
        }
    }

    private static final byte[] EMPTY = new byte[0];

    /**
     * The copy never shares a tree with this entry. An encoder's output is rendered into the
     * reusable buffer, which is also passed as the target so nothing is flushed away, and then
     * reparsed into a new document with empty bytes. A tree is copied through the XmlElement
     * constructor. Otherwise the parsed document and the bytes are reused as they are.
     */
    public DocumentEntry copyFor(String path, ReusableOutputBuffer reusableBuffer, XMLInputFactory inputFactory, XMLOutputFactory outputFactory, DocumentFactory.CancellationToken cancellationToken) {
        if (encoder != null) {
            reusableBuffer.reset();
            encoder.encode(reusableBuffer, reusableBuffer, outputFactory, cancellationToken);

            try {
                // the parser may raise these checked exceptions without declaring them
                if (false) throw (XMLStreamException) null;
                if (false) throw (IOException) null;
                return new DocumentEntry(new XmlDocument(new ByteArrayInputStream(reusableBuffer.getBuffer(), 0, reusableBuffer.size()), inputFactory), null, kind, path, EMPTY);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        if (tree == null)
            return new DocumentEntry(archive, null, kind, path, content);

        return new DocumentEntry(archive, new XmlElement(tree), kind, path, EMPTY);
    }

    public boolean hasArchive() {
        return archive != null;
    }

    public XmlDocument requireArchive() {
        if (archive == null)
            throw new IllegalArgumentException("Unable to open " + path);

        return archive;
    }

    public boolean isSettings() {
        return archive != null && "templater-settings".equals(archive.rootElement.tagName.substring(archive.prefix.isEmpty() ? 0 : archive.prefix.length() + 1));
    }

    /**
     * Builds the tree from the parsed document on the first call and returns that same instance
     * afterwards.
     */
    public XmlElement getTree() {
        treeRequested = true;

        if (tree == null)
            tree = XmlElement.fromDocument(archive);

        return tree;
    }

    /**
     * Dropping the tree makes writeTo emit these bytes, unless an encoder has been set.
     */
    public void setContent(byte[] data) {
        this.content = data;
        tree = null;
    }

    public void setEncoder(Encoder encoder) {
        if (encoder == null) throw new IllegalArgumentException("encode can't be null");
        this.content = EMPTY;
        this.encoder = encoder;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
