/*
 * A function that fails whenever it is called. apply throws a RuntimeException reporting that a
 * list element lacked the expected paragraph.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.sys.package$;

final class ListParagraphErrorCopy extends AbstractFunction0<Nothing$> implements Serializable {
    @Override
    public final Nothing$ apply() {
        try {
            throw package$.MODULE$.error("Expecting paragraph on a list element");
        } catch (Throwable thrown) {
            // Whatever sys.error raised is rethrown unchanged, so the message and type reach the
            // caller intact.
            throw sneakyThrow(thrown);
        }
    }

    public ListParagraphErrorCopy() {}

    // Rethrows without requiring a checked-exception declaration
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, this cast never fails, and the caught Throwable is thrown as it is.
        throw (T) thrown;
    }
}
