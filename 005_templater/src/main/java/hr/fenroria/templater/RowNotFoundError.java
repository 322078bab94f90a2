/*
 * Zero-argument function that never returns: calling it always throws IllegalArgumentException
 * saying the row could not be found.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class RowNotFoundError extends AbstractFunction0<Nothing$> implements Serializable {
    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Unable to find row");
    }

    public RowNotFoundError() {
    }
}
