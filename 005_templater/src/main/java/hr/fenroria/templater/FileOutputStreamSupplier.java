/*
 * Opens a FileOutputStream on a fixed path each time apply is called, so the file is created or
 * truncated only when output is requested, not when the supplier is built.
 */
package hr.fenroria.templater;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

/**
 * A functor that returns instances of {@link FileOutputStream}.
 */
final class FileOutputStreamSupplier extends AbstractFunction0<FileOutputStream> implements Serializable {

    @Override
    public final FileOutputStream apply() {
        try {
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            // A failure to open, such as a missing directory, escapes unchecked as
            // FileNotFoundException.
            throw sneakyThrow(e);
        }
    }

    public FileOutputStreamSupplier(String path) {
        this.path = path;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final String path;

}
