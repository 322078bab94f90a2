/*
 * Names a DOM document that may be missing, along with its raw bytes and a loaded flag. document()
 * returns the parsed document or fails with a message that carries the name. The second
 * constructor wraps a document that already exists, with empty content, and marks it loaded at
 * once.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Array$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.sys.package$;

final class DocumentSource {
    public final Option<Document> documentOption;
    public final String name;
    public byte[] content;
    /**
     * Package-visible and mutable; the constructors and document() set it to true.
     */
    boolean loaded;

    public final Document document() {
        try {
            // The flag is set before the emptiness check, so a failed open still marks the source
            // as loaded.
            loaded = true;
            final Option<Document> option;
            if ((option = documentOption).isEmpty()) {
                // Throws a RuntimeException with the message "Unable to open " followed by the
                // name.
                throw package$.MODULE$.error(new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[] { "Unable to open ", "" })).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[] { name })));
            }
            return option.get();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final Element rootElement() {
        return document().getDocumentElement();
    }

    @Override
    public final int hashCode() {
        // The hash depends only on the name, while equals stays identity-based because it is not
        // overridden.
        return name.hashCode();
    }

    public DocumentSource(final Option<Document> documentOption, final String name, final byte[] content) {
        this.documentOption = documentOption;
        this.name = name;
        this.content = content;
        loaded = false;
    }

    public DocumentSource(final Document document, final String name) {
        this(new Some(document), name, Array$.MODULE$.emptyByteArray());
        loaded = true;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
