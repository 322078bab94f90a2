/*
 * A Scala function object that takes the name CellTemplateFactory reports for a template's element
 * and parses it with CellRange.parseCell. The result is an optional cell position.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetRefMapper extends AbstractFunction1<CellTemplate, Option<CellRange.CellPosition>> implements Serializable
{
    @Override
    public final Option<CellRange.CellPosition> apply(CellTemplate input)
    {
        CellTemplate rs = (CellTemplate) input;
        return CellRange.parseCell(CellTemplateFactory.INSTANCE.nameOf(rs.element));
    }

    public SheetRefMapper()
    {
    }
}
