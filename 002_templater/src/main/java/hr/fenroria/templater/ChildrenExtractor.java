/*
 * Returns the record's children list itself rather than a copy, so it can be used as a Scala
 * function over part records.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the child list from each info record. */
final class ChildrenExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, ArrayList<Sheet>> implements Serializable {
    public ChildrenExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        return ((ImageContext.SheetPartInfo) v1).children;
    }
}
