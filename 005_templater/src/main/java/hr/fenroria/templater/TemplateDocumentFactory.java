/*
 * Opens templates from a file path or from caller streams and wraps each in a TemplateDocument,
 * giving every document the same handler array and processor list passed to the constructor.
 * File-based documents write back to the same path, through a supplier that opens the file only
 * when asked.
 */
package hr.fenroria.templater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import scala.Predef$;
import scala.StringContext;
import scala.collection.Seq;

/**
 * Default document factory implementation.
 */
final class TemplateDocumentFactory implements IDocumentFactory {
    @Override
    public final ITemplateDocument open(String path) {
        try {
            // Only regular files pass; a directory or missing path raises FileNotFoundException
            // with the text "Can't find template file: " followed by the path.
            if (new File(path).isFile()) {
                FileInputStream in = new FileInputStream(path);
                try {
                    return new TemplateDocument(in,
                            new FileOutputStreamSupplier(path), TextUtils.simpleName(path),
                            handlers, processors);
                } catch (Throwable t) {
                    try {
                        in.close();
                    } catch (IOException ce) {
                        t.addSuppressed(ce);
                    }
                    throw t;
                }
            } else {
                throw new FileNotFoundException(
                        new StringContext((Seq) Predef$.MODULE$.wrapRefArray(
                                (Object[]) new String[] { "Can't find template file: ", "" }))
                                .s((Seq) Predef$.MODULE$.genericWrapArray(new Object[] { path })));
            }
        } catch (FileNotFoundException e) {
            // Rethrows the checked exception unwrapped, even though open declares no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final ITemplateDocument open(InputStream input, String ext, OutputStream output) {
        if (input == null || output == null) {
            throw new IllegalArgumentException("input or output stream not provided");
        }
        // The extension is passed on as given, and TemplateDocument rejects unknown ones.
        return new TemplateDocument(input, new StreamSupplier(output), ext, handlers, processors);
    }

    public TemplateDocumentFactory(TemplateFactory[] handlers, ItemList processors) {
        this.handlers = handlers;
        this.processors = processors;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final TemplateFactory[] handlers;

    private final ItemList processors;
}
