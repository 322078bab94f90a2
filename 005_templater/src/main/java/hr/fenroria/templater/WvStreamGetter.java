/*
 * A Function0 that defers to source.getOutput() each time apply is called, so the stream is
 * fetched lazily rather than at construction.
 */
package hr.fenroria.templater;

import java.io.OutputStream;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class WvStreamGetter extends AbstractFunction0<OutputStream> implements Serializable {
    private final TemplateImpl source;

    @Override
    public final OutputStream apply() {
        return source.getOutput();
    }

    public WvStreamGetter(final TemplateImpl source) {
        super();
        this.source = source;
    }
}
