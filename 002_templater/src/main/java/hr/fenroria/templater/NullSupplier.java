/*
 * A Scala function with no arguments that always yields null, for use as a lazy default argument
 * such as the one Map.getOrElse takes.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Null$;

final class NullSupplier extends AbstractFunction0<Null$> implements Serializable {
    @Override
    public final Null$ apply() {
        return null;
    }

    public NullSupplier() {
    }
}
