/*
 * Holds the Templater opened for one input, together with the function that turns the built DOM
 * element, which may be null, into the output stream.
 */
package hr.fenroria.templater;

import java.io.OutputStream;
import java.util.function.Function;

import org.w3c.dom.Element;

final class TemplateResult {
    public final Templater templater;
    public final Function<Element, OutputStream> outputFactory;

    public TemplateResult(Templater templater, Function<Element, OutputStream> function) {
        this.templater = templater;
        this.outputFactory = function;
    }
}
