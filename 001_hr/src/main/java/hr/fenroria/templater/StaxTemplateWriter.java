/*
 * Renders a nested template with an XmlRenderer over the document's content and forwards the bytes
 * to the inherited sink. The renderer writes through bufferStream, so its output collects in one
 * in-memory buffer for the writer's life. The writer is enabled only when the renderer reports
 * tags. appendText runs process and writes the buffer's current bytes. finish serializes the
 * renderer's template root through a fresh XMLStreamWriter into a separate buffer, ends the
 * document and writes those bytes. The static qualified name is built once at class load.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

final class StaxTemplateWriter extends TemplateWriterBase {
  /**
   * Shared qualified name, interned and set once by the static initializer.
   */
  public static final QName2 factory;
  private final ByteArrayOutputStream buffer;

  public final XmlRenderer engine;

  static {
    // the constant is stored XOR-encoded and decoded once at class load
    final char[] chars = "".toCharArray();
    int i = 0;
    do {
      chars[i] = (char) (chars[i] ^ decodeKey(i));
      i++;
    } while (i < chars.length);
    factory = QName2.of(new String(chars).intern());
  }

  /**
   * Key cycles with period seven: index 9 gives 9 % 7 = 2 and so 74, and indexes 6 and 13 fall to
   * the default, 70.
   */
  private static int decodeKey(final int index) {
    switch (index % 7) {
      case 0:
        return 81;
      case 1:
        return 53;
      case 2:
        return 74;
      case 3:
        return 2;
      case 4:
        return 124;
      case 5:
        return 110;
      default:
        return 70;
    }
  }

  public StaxTemplateWriter(final TemplateNode2 templateElement, final Document2 document, final TagSpec[] tagSpecs, final Pattern listPattern, final TemplateDocument parent, final int linkId, final int templateTextId, final RenderCallback callback) {
    super(templateElement, document);
    // Created before the renderer, which receives bufferStream, so the stream exists whenever the
    // renderer asks for it.
    this.buffer = new ByteArrayOutputStream();

    try {
      engine = new XmlRenderer(
                    document.content(),
                    this::bufferStream,
                    tagSpecs,
                    listPattern,
                    parent.cancellationToken,
                    linkId, templateTextId,
                    true,
                    callback,
                    parent.listener,
                    parent.xmlInputFactory,
                    parent.xmlOutputFactory);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (ParserConfigurationException | SAXException | XMLStreamException e) {
      throw new RuntimeException(e);
    }

    for (final String s : engine.tags()) tags.add(s);
    enabled = tags.size() > 0;
  }

  /**
   * Hands out the same buffer on every call, so all renderer output accumulates in one stream.
   */
  private OutputStream bufferStream() {
    return buffer;
  }

  @Override
  public void finish() {
    if (!enabled) return;

    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final XmlRenderer engine = this.engine;
    final ByteArrayOutputStream output = baos;
    final XmlRenderer xml = engine;

    // Cancellation is checked before anything is serialized, so a cancelled run writes nothing to
    // the sink.
    engine.cancellationToken.throwIfCancellationRequested();

    try {
      // Root output goes to its own buffer, separate from the one appendText reads.
      final XMLStreamWriter writer = xml.createWriter(output);
      xml.template.root.write(writer, xml.template.context, output, xml.cancellationToken, xml.settings, false, false, true);
      writer.writeEndDocument();
      writer.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (XMLStreamException e) {
      throw new RuntimeException(e);
    }
    sink.write(baos.toByteArray());
  }

  @Override
  public void appendText(final String text) {
    if (!enabled) return;
    engine.process();
    // The buffer is never reset in this class, so each call writes everything buffered so far.
    sink.write(buffer.toByteArray());
  }
}
