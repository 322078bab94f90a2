/*
 * Implements ITemplater by forwarding every call to an XmlTemplater built over the input stream.
 * The output factory handed to that delegate depends on options. When options.isValid() holds, it
 * is the caller's factory; otherwise it is a BufferSupplier that always returns one in-memory
 * ByteArrayOutputStream owned by this object and created on first request. outputFactory keeps the
 * caller's factory in both cases.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import scala.Function0;
import scala.Function1;
import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.util.matching.Regex;

final class TemplaterStream implements ITemplater {
    final Function0<OutputStream> outputFactory;
    final SignatureVerifier options;
    private ByteArrayOutputStream buffer;
    private final Function0<OutputStream> bufferFactory;
    final XmlTemplater delegate;
    /**
     * Written after buffer inside the lock. Because the field is volatile, a true read in
     * getBuffer also makes the buffer write visible, so the fast path needs no lock.
     */
    private volatile boolean bufferCreated;

    private ByteArrayOutputStream createBuffer() {
        synchronized (this) {
            // Checked again under the lock so that two threads arriving together create only one
            // buffer.
            if (!(bufferCreated)) {
                buffer = new ByteArrayOutputStream();
                bufferCreated = true;
            };
        };
        return buffer;
    }

    public final ByteArrayOutputStream getBuffer() {
        if (bufferCreated) {
            return buffer;
        };
        return createBuffer();
    }

    @Override
    public final String[] tags() {
        String[] tags = delegate.tags();
        return tags;
    }

    @Override
    public final String[] getMetadata(String id, boolean all) {
        String[] metadata = delegate.getMetadata(id, all);
        return metadata;
    }

    @Override
    public final String[] getMetadata(String id, int count) {
        String[] metadata = delegate.getMetadata(id, count);
        return metadata;
    }

    @Override
    public final boolean replace(String tag, Object data) {
        boolean replaced = delegate.replace(tag, data);
        return replaced;
    }

    @Override
    public final int replace(String tag, int index, Object data) {
        int replaced = delegate.replace(tag, index, data);
        return replaced;
    }

    @Override
    public final boolean resize(String[] tags, int newSize) {
        boolean resized = delegate.resize(tags, newSize);
        return resized;
    }

    @Override
    public final ITemplater[] clone(int size) {
        ITemplater[] clones = delegate.clone(size);
        return clones;
    }

    public TemplaterStream(InputStream input, Function0<OutputStream> bufferFactory, SignatureVerifier options, Function1<Object, Object>[] transformers, Regex tagRegex, int bufferSize) {
        this.outputFactory = bufferFactory;
        this.options = options;
        // The supplier calls getBuffer only when invoked, so building it here creates no buffer
        // yet; every output the delegate later requests then shares that one buffer.
        this.bufferFactory = options.isValid() ? bufferFactory : (Function0) new BufferSupplier();
        delegate = new XmlTemplater(input, this.bufferFactory, transformers, tagRegex, bufferSize);
    }

    public final class BufferSupplier extends AbstractFunction0<ByteArrayOutputStream> implements Serializable {
        @Override
        public final ByteArrayOutputStream apply() {
            ByteArrayOutputStream buffer = TemplaterStream.this.getBuffer();
            return buffer;
        }

        public BufferSupplier() {
            // A guard on the enclosing instance, which is always set when this is constructed from
            // the outer constructor.
            if (TemplaterStream.this == null) { throw new NullPointerException(); };
        }
    }
}
