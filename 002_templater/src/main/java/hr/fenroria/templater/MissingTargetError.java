/*
 * Deferred failure for a missing part. fail throws IllegalArgumentException with "Unable to find "
 * followed by the part name, and apply delegates to fail. ChartRelinker uses it when an xml target
 * of a copied chart is not in the archive.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingTargetError extends AbstractFunction0<Nothing$> implements Serializable {
    private final String partName;

    public final Nothing$ fail() {
        throw new IllegalArgumentException((new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find ", ""}))).s(Predef$.MODULE$.genericWrapArray(new Object[]{this.partName})));
    }

    @Override
    public final Nothing$ apply() {
        return this.fail();
    }

    public MissingTargetError(String partName) {
        this.partName = partName;
    }
}
