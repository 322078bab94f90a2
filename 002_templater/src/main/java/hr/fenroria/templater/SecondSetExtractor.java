/*
 * Returns the dependents set of a SheetPartInfo record, the record's own set object, for mapping
 * over records.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SecondSetExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, HashSet<Sheet>> implements Serializable {
    public SecondSetExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        return ((ImageContext.SheetPartInfo) v1).dependents;
    }
}
