/*
 * Wraps an XlsxTemplater and forwards each ITemplater call to it unchanged. Its own work is
 * choosing where output goes: with streaming enabled in the settings, the caller's stream factory
 * goes to the delegate; otherwise a factory whose get returns one in-memory ByteArrayOutputStream,
 * created on first request and then reused, is passed instead. That buffer can be read through
 * getBuffer.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class LazyTemplater implements ITemplater {
    public LazyTemplater(InputStream content, StreamFactory<OutputStream> streamFactory, Settings config, Transformer2<Object, Object>[] transformers, TemplateOptions outputType, int revision) {
        this.streamFactory = streamFactory;
        this.config = config;
        final class BufferSupplier extends Supplier<ByteArrayOutputStream> implements Serializable {
            @Override
            public final Object get() {     return LazyTemplater.this.getBuffer();     }
        }
        // The raw double cast lets the Supplier-based BufferSupplier be passed where a
        // StreamFactory of OutputStream is expected.
        this.outputFactory = config.isStreaming() ? streamFactory : (StreamFactory<OutputStream>) (StreamFactory) new BufferSupplier();
        // Built last, after outputFactory has been chosen, so the delegate receives the chosen
        // factory.
        this.delegate = new XlsxTemplater(content, outputFactory, transformers, outputType, revision);
    }

    final StreamFactory<OutputStream> streamFactory;
    final Settings config;
    private final StreamFactory<OutputStream> outputFactory;
    final XlsxTemplater delegate;

    // created on first use
    private ByteArrayOutputStream buffer;
    /**
     * Volatile so a thread that reads true also sees the buffer assigned before the flag.
     */
    private volatile boolean bufferInitialized;

    /**
     * The flag is checked again under the lock, so two callers racing past the unlocked check
     * still create only one buffer.
     */
    private ByteArrayOutputStream initBuffer() {
        synchronized (this) {
            if (!bufferInitialized) {
                buffer = new ByteArrayOutputStream();
                bufferInitialized = true;
            }
        }
        return buffer;
    }

    public final ByteArrayOutputStream getBuffer() {
        // Skips the lock once the buffer exists.
        return bufferInitialized ? buffer : initBuffer();
    }

    @Override
    public final String[] tags() {
        return delegate.tags();
    }

    @Override
    public final String[] getMetadata(String tag, boolean all) {
        return delegate.getMetadata(tag, all);
    }

    @Override
    public final String[] getMetadata(String tag, int index) {
        return delegate.getMetadata(tag, index);
    }

    @Override
    public final boolean replace(String tag, Object value) {
        return delegate.replace(tag, value);
    }

    @Override
    public final int replace(String tag, int index, Object value) {
        return delegate.replace(tag, index, value);
    }

    @Override
    public final boolean resize(String[] tags, int rows) {
        return delegate.resize(tags, rows);
    }

    /**
     * Returns the delegate's clones as they are, not wrapped in a LazyTemplater.
     */
    @Override
    public final ITemplater[] clone(int count) {
        return delegate.clone(count);
    }
}
