/*
 * Supplier that advances a ZipInputStream by one entry per get call. It returns the next ZipEntry,
 * or null once the archive has no more entries, and lets I/O errors propagate without declaring
 * them.
 */
package hr.fenroria.templater;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipEntryIterator extends Supplier<ZipEntry> implements Function1 {
    private final ZipInputStream zipStream;

    @Override
    public final Object get() {
        try {
            // getNextEntry closes the current entry and moves the shared stream past it, so an
            // entry's data must be read before get is called again.
            return this.zipStream.getNextEntry();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ZipEntryIterator(ZipInputStream zipStream) {
        this.zipStream = zipStream;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
