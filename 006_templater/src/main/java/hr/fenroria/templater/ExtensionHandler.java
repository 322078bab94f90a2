/*
 * Contract for format handlers: open either declines an extension or returns a Templater together
 * with a function that turns an optional schema element into the output stream.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;
import java.util.function.Supplier;

import org.w3c.dom.Element;

/**
 * Opens template streams of a supported extension.
 */
interface ExtensionHandler {
  final class HandlerResult {
    public final Templater templater;
    public final Function<Element, OutputStream> toOutput;
    public HandlerResult(Templater templater, Function<Element, OutputStream> toOutput) {
      this.templater = templater;
      this.toOutput = toOutput;
    }
  }
  /**
   * Returning null lets the next handler try.
   */
  HandlerResult open(InputStream stream, Supplier<OutputStream> output, String extension, DocumentFactory.CancellationToken cancellation) throws IOException;
}
