/*
 * Zero-argument function that always throws IllegalArgumentException("Unable to find row") instead
 * of returning; it fits as a lazy fallback for a lookup.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class ThrowRowNotFoundFunction extends AbstractFunction0<Nothing$> implements Serializable {
    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Unable to find row");
    }

    public ThrowRowNotFoundFunction() {
    }
}
