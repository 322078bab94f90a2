/*
 * Ignores its string argument and returns the part of the CellTemplate given at construction, so
 * every key maps to that one source.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RowSourceGetter extends AbstractFunction1<String, TemplateSource> implements Serializable
{
    private final CellTemplate cell;

    @Override
    public final Object apply(Object v1) {
        return this.cell.part;
    }

    public RowSourceGetter(CellTemplate cell) {
        this.cell = cell;
    }
}
