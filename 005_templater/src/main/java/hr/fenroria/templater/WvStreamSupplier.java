/*
 * A Function0 that defers to source.getOutput() on every apply call, fetching the stream only when
 * it is needed.
 */
package hr.fenroria.templater;

import java.io.OutputStream;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class WvStreamSupplier extends AbstractFunction0<OutputStream> implements Serializable {
    private final TemplateImpl source;

    @Override
    public final OutputStream apply() {
        return source.getOutput();
    }

    public WvStreamSupplier(final TemplateImpl source) {
        super();
        this.source = source;
    }
}
