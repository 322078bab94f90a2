/*
 * Opens a template stream through the first extension handler that accepts it. Each value passed
 * to process is fed into that handler's Templater through the registered field handlers. close
 * then produces the output, with a schema element built from every processed value when a
 * SchemaBuilder was given. With a builder, each process call registers a value descriptor that
 * records what gets bound; without one, a shared listener discards this. The expected order is the
 * constructor, any number of process calls, then close.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Element;

/**
 * A template document implementation backed by a stream.
 */
final class StreamTemplateDocument implements TemplateDocument {

  /**
   * When null, no schema is built and bindings go to NO_OP_LISTENER.
   */
  private final SchemaBuilder document;
  private final DocumentFactory.CancellationToken cancellation;
  private final TagContainer handlers;
  private final DocumentBuilderFactory documentBuilderFactory;
  private final TransformerFactory transformerFactory;
  private final ExtensionHandler.HandlerResult handlerResult;
  private final InputStream input;
  /**
   * When true, close also closes the input and the stream returned by the handler.
   */
  private final boolean closeInput;
  /**
   * The stream the output supplier gave when closeInput is set; close closes it also when writing
   * fails.
   */
  private OutputStream opened;
  /**
   * Scratch buffer shared by every ScopedTemplater this document creates.
   */
  private final char[] buffer = new char[10];

  /**
   * The listener used when no schema is needed.
   */
  private static final NoOpListener NO_OP_LISTENER = new NoOpListener();

  /**
   * Creates a new document from the input stream, using the first extension handler which accepts the extension.
   *
   * @param document               the schema builder
   * @param input                  the template input
   * @param extension              the extension of the document
   * @param output                 the output supplier
   * @param closeInput             whether the streams should be closed together with the document
   * @param cancellation           the cancellation token
   * @param extensionHandlers      the extension handlers
   * @param handlers               the property setter handlers
   * @param documentBuilderFactory the document builder factory
   * @param transformerFactory     the transformer factory
   */
  StreamTemplateDocument(SchemaBuilder document, InputStream input, String extension, Supplier<OutputStream> output, boolean closeInput, DocumentFactory.CancellationToken cancellation, ExtensionHandler[] extensionHandlers, TagContainer handlers, DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory) throws IOException {
    this.document = document;
    this.handlers = handlers;
    this.documentBuilderFactory = documentBuilderFactory;
    this.transformerFactory = transformerFactory;
    // A null token is replaced by NONE, so handlers always receive a token.
    this.cancellation = cancellation != null ? cancellation : DocumentFactory.CancellationToken.NONE;
    this.input = input;
    this.closeInput = closeInput;

    ExtensionHandler.HandlerResult result = null;
    boolean handled = false;
    // handled is set before each test, so the loop stops at the first handler that returns
    // non-null.
    try {
      for (int i = 0; !(handled = result != null) && i < extensionHandlers.length; i++) {
        result = extensionHandlers[i].open(input, this.closeInput ? () -> this.opened = output.get() : output, extension, this.cancellation);
      }

      if (!handled)
        throw new UnsupportedOperationException("Unsupported extension " + extension);
    } catch (IOException | RuntimeException | Error e) {
      // A document that fails to open is never closed, so an input it owns is closed here.
      if (closeInput)
        input.close();
      throw e;
    }

    handlerResult = result;
  }

  /**
   * Returns the templater object used to parse template tags.
   */
  @Override
  public final Templater templater() {
    return handlerResult.templater;
  }

  /**
   * Adds new templating data to the template document object.<br/>
   * This method is chainable and may be called multiple times to add as much data as necessary.
   *
   * @param val the template data object
   */
  @Override
  public final <T> TemplateDocument process(T val) {
    ResultSetBinder listener;
    if (this.document != null) {
      // The descriptor stays in the builder's list, so close builds the schema from every
      // processed value in call order.
      SchemaBuilder.ValueDescriptor descriptor = this.document.new ValueDescriptor(val, false);
      this.document.descriptors.add(descriptor);
      listener = descriptor;
    } else {
      listener = NO_OP_LISTENER;
    }

    ScopedTemplater templater = ScopedTemplater.create(this.templater(), listener, this.buffer, this.cancellation);
    Object root = Utils.unwrap(val);
    // Field handlers are tried in order with an empty prefix and the unwrapped root; the first one
    // returning true ends the search.
    for (FieldHandler h : this.handlers.handlers()) {
      if (h.handle("", templater, root, null))
        break;
    }

    return this;
  }

  /**
   * Writes the document to the output, closing the streams when they are owned by this document.
   */
  @Override
  public final void close() {
    try {
      // The input is closed before toOutput runs.
      if (this.closeInput)
        this.input.close();

      // toOutput receives null when there is no schema builder.
      Element rootElement = this.document != null ? this.document.buildSchema(this.documentBuilderFactory.newDocumentBuilder(), this.transformerFactory) : null;
      OutputStream os;
      try {
        os = this.handlerResult.toOutput.apply(rootElement);
      } catch (RuntimeException | Error e) {
        if (this.opened != null)
          this.opened.close();
        throw e;
      }
      if (this.closeInput)
        os.close();
    } catch (IOException e) {
      // Checked failures are rethrown unchecked, because close declares no exceptions.
      throw new UncheckedIOException(e);
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A no-op listener used when no schema is requested.
   */
  static final class NoOpListener implements ResultSetBinder {

    /**
     * Only the shared NO_OP_LISTENER instance exists.
     */
    private NoOpListener() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void registerTypes(Class<?> type, Map<String, Class<?>> availableTypes) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void registerNames(Set<?> ignored) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void registerScalaValues(Map<String, Object> values) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void registerScalaCollection(scala.collection.Map<String, Object> scalaMap) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void registerColumns(ResultSetMetaData metaData) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void registerTypesWith(Class<?> type, Map<String, Class<?>> availableTypes, Object staticData) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ResultSetBinder bindTag(String prop, Object data, String[] args) {
      // Returning itself turns nested bindings into no-ops too.
      return this;
    }
  }

}
