/*
 * Maps a TemplateField to its column CellRange, turning a collection of fields into the ranges
 * they cover.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ExtractRegionFunction extends AbstractFunction1<TemplateField, CellRange> implements Serializable {

    @Override
    public final Object apply(Object v1) {
        return ((TemplateField) v1).column;
    }

    public ExtractRegionFunction() {
    }
}
