/*
 * Deferred failure for a workbook part that cannot be found: apply raises sys.error, a
 * RuntimeException, with the file name in its message. ChartPartProcessor builds one but reads
 * fileName itself to throw the same message.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.sys.package$;

final class MissingExcelError extends AbstractFunction0<Nothing$> implements Serializable {
    public final String fileName;

    @Override
    public final Nothing$ apply() {
        try {
            throw package$.MODULE$.error("Unable to find Excel file: " + fileName);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public MissingExcelError(String fileName) {
        this.fileName = fileName;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
