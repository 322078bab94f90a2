/*
 * Zero-argument function that never yields a value: it always throws IllegalArgumentException
 * saying the element is not in a row.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class ElementNotInRowError extends AbstractFunction0<Nothing$> implements Serializable {
    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Element is not in row!");
    }

    public ElementNotInRowError() {
    }
}
