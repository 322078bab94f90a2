/*
 * Pairs a system identifier with an optional DOM Document and raw content bytes, and hands out the
 * Document or its root element on demand. getDocument returns the held Document. When none is
 * held, it throws an error whose message names the systemId. Either way, the call marks the source
 * as parsed.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class DocumentSource
{
    public final Optional<Document> documentLoader;
    public final String systemId;
    public byte[] content;
    /**
     * Set by the Document-only constructor and by every getDocument call, including one that then
     * throws.
     */
    boolean parsed;

    public final Document getDocument()
    {
        try {
            this.parsed = true;
            final Optional documentLoader;
            if (!(documentLoader = this.documentLoader).isEmpty()) {
                return (Document)documentLoader.get();
            }
            final ErrorUtil instance = ErrorUtil.INSTANCE;
            final NumberChecks instance2 = NumberChecks.INSTANCE;
            final Interpolator interpolator = new Interpolator(NumberChecks.interpolationParts((Object[])new String[] { "Unable to open ", "" }));
            final NumberChecks instance3 = NumberChecks.INSTANCE;
            throw ErrorUtil.exceptionFor(interpolator.render(NumberChecks.interpolationArgs((Object)new Object[] { this.systemId })));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Element getRootElement()
    {
        return this.getDocument().getDocumentElement();
    }

    @Override
    public final int hashCode() {
        // Hashing uses only systemId, so a null systemId makes hashCode throw
        // NullPointerException.
        return this.systemId.hashCode();
    }

    public DocumentSource(final Optional<Document> documentLoader, final String systemId, final byte[] content) {
        super();
        this.documentLoader = documentLoader;
        this.systemId = systemId;
        this.content = content;
        this.parsed = false;
    }

    public DocumentSource(final Document o, final String s) {
        // Wraps the Document in a Box and uses Bytes.INSTANCE.empty as the content.
        this(new Box(o), s, Bytes.INSTANCE.empty);
        this.parsed = true;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
