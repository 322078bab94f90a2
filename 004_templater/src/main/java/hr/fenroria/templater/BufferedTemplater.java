/*
 * Wraps a WordTemplater and forwards every ITemplater call to it unchanged. Its only job is
 * deciding where the delegate writes. If the settings write directly, the caller's stream factory
 * is handed on. Otherwise the delegate gets a factory that returns one in-memory buffer, which is
 * created on first request and can be read afterwards through getBuffer.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

final class BufferedTemplater implements ITemplater {

    private ByteArrayOutputStream buffer;
    /**
     * Volatile so that the unlocked check in getBuffer sees the buffer only after createBuffer has
     * assigned it.
     */
    private volatile boolean bufferReady;
    final StreamFactory<OutputStream> output;
    final Settings config;
    private final StreamFactory<OutputStream> lazyOutput;
    final WordTemplater delegate;

    /**
     * Rechecks the flag under the lock, so concurrent first calls create a single buffer and all
     * receive the same instance.
     */
    private ByteArrayOutputStream createBuffer() {
        synchronized (this) {
            if (!bufferReady) {
                this.buffer = new ByteArrayOutputStream();
                bufferReady = true;
            }
        }
        return this.buffer;
    }

    public final ByteArrayOutputStream getBuffer() {
        return bufferReady ? buffer : createBuffer();
    }

    @SuppressWarnings("unchecked")
    public BufferedTemplater(final InputStream template,
                             final StreamFactory<OutputStream> output,
                             final Settings config,
                             final Transformer2<Object, Object>[] factories,
                             final TemplateOptions options,
                             final int depth) {
        this.output = output;
        this.config = config;
        // Every create call returns that same buffer, so repeated opens by the delegate write into
        // one ByteArrayOutputStream instead of fresh ones.
        final class BufferSupplier extends AbstractFactory<ByteArrayOutputStream> implements SerializableFunction {
            @Override
            public final Object create() {
                return getBuffer();
            }
        }
        // Cast through the raw type because the supplier is typed for ByteArrayOutputStream while
        // the delegate takes an OutputStream factory.
        this.lazyOutput =
                config.writesDirectly() ?
                        output :
                        (StreamFactory<OutputStream>) (StreamFactory) new BufferSupplier();
        this.delegate =
                new WordTemplater(template, this.lazyOutput, factories, options, depth);
    }

    @Override
    public final String[] tags() {
        return this.delegate.tags();
    }

    @Override
    public final String[] getMetadata(final String tag, final boolean all) {
        return this.delegate.getMetadata(tag, all);
    }

    @Override
    public final String[] getMetadata(final String tag, final int index) {
        return this.delegate.getMetadata(tag, index);
    }

    @Override
    public final boolean replace(final String tag, final Object value) {
        return this.delegate.replace(tag, value);
    }

    @Override
    public final int replace(final String tag, final int index, final Object value) {
        return this.delegate.replace(tag, index, value);
    }

    @Override
    public final boolean resize(final String[] tags, final int rows) throws InterruptedException {
        return this.delegate.resize(tags, rows);
    }

    @Override
    public final ITemplater[] clone(final int count) {
        return this.delegate.clone(count);
    }
}
