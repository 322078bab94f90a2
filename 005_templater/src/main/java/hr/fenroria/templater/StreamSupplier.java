/*
 * Wraps one caller-provided output stream so it fits where a stream factory is expected; every
 * apply returns that same stream and never a new one.
 */
package hr.fenroria.templater;

import java.io.OutputStream;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

/**
 * A functor that always returns the provided output stream.
 */
final class StreamSupplier extends AbstractFunction0<OutputStream> implements Serializable{

    @Override
    public final OutputStream apply() {
        return stream;
    }

    public StreamSupplier(OutputStream stream) {
        this.stream = stream;
    }
    
    private final OutputStream stream;

}
