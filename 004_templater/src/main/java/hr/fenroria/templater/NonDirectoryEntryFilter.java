/*
 * Predicate over zip entries that keeps files and drops entries that ZipEntry.isDirectory reports
 * as directories.
 */
package hr.fenroria.templater;

import java.util.zip.ZipEntry;

final class NonDirectoryEntryFilter extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object arg1) {
        return !((ZipEntry) arg1).isDirectory();
    }

    public NonDirectoryEntryFilter() {
    }
}
