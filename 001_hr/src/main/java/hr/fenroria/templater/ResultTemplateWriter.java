/*
 * Renders a nested template body with a RenderEngine and forwards the serialized result to the
 * inherited sink. The body is a new TemplateDocument built from the given document's content,
 * sharing the parent's cancellation token, listener and XML factories. The writer is enabled only
 * when the engine reports at least one tag; otherwise finish and appendText do nothing. Each
 * appendText renders the text and writes the body's bytes to the sink. finish then completes the
 * engine and writes the final body.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

final class ResultTemplateWriter extends TemplateWriterBase {
  public final RenderEngine renderer;
  private final TemplateDocument bodyWriter;

  public ResultTemplateWriter(final TemplateNode2 templateElement, final Document2 document, final TagSpec[] tagSpecs, final Pattern listPattern, final int linkId, final int templateTextId, final TemplateDocument parent, final Function<Document, ImageInfo> defineImage, final Map<String, CellStyle> registeredStyles) {
    super(templateElement, document);

    // Checked exceptions from building the body become unchecked: IOException as
    // UncheckedIOException, parser and stream errors wrapped in RuntimeException.
    try {
      bodyWriter = new TemplateDocument(
          document.content(),
          parent.cancellationToken,
          parent.listener,
          parent.documentBuilderFactory,
          parent.transformerFactory,
          parent.xmlInputFactory,
          parent.xmlOutputFactory
      );
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (ParserConfigurationException | SAXException | XMLStreamException e) {
      throw new RuntimeException(e);
    }

    try {
      renderer = new RenderEngine(bodyWriter, tagSpecs, listPattern, linkId, templateTextId, defineImage, registeredStyles, DefaultSettings.DEFAULT, false, OutputOptions.DEFAULT);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    // The engine's tags join the inherited tag set, and an empty set leaves the writer disabled.
    for (final String s : renderer.tags()) tags.add(s);
    this.enabled = tags.size() > 0;
  }

  @Override
  public void finish() {
    if (!enabled) return;

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // Completing, flushing pending output and closing the context writer come before
      // serializing, so the body holds everything rendered.
      renderer.complete(false);
      renderer.pending.flush();
      renderer.context.writer.close(false);
      bodyWriter.writeTo(baos, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (RuntimeException e) {
      // Runtime exceptions pass through unchanged; only checked ones are wrapped.
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    sink.write(baos.toByteArray());
  }

  @Override
  public void appendText(final String text) {
    if (!enabled) return;
    renderer.render(text);
    // The body is serialized into a fresh buffer on each call, and that whole array goes to the
    // sink.
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bodyWriter.writeTo(baos, null);
    sink.write(baos.toByteArray());
  }
}
