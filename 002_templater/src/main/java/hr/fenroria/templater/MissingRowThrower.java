/*
 * Function that never returns normally. Calling it throws IllegalArgumentException with the
 * message Unable to find row, so it can supply the failure branch of a lookup.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingRowThrower extends AbstractFunction0<Nothing$> implements Serializable
{
    @Override
    public final Nothing$ apply() {
        throw new IllegalArgumentException("Unable to find row");
    }

    public MissingRowThrower() {
    }
}
