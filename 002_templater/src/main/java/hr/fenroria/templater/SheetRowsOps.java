/*
 * A Scala function object that exposes a CellTemplate's nodeInfo.parts array as Scala ArrayOps, so
 * callers can run collection operations over its ColumnInfo entries. The casts restate the element
 * type.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.ArrayOps;
import scala.runtime.AbstractFunction1;

final class SheetRowsOps extends AbstractFunction1<CellTemplate, ArrayOps<ColumnInfo>> implements Serializable
{
    @Override
    @SuppressWarnings("unchecked")
    public final ArrayOps<ColumnInfo> apply(CellTemplate input)
    {
        CellTemplate ca = (CellTemplate) input;
        return (ArrayOps<ColumnInfo>) (ArrayOps<?>) Predef$.MODULE$.refArrayOps((Object[])ca.nodeInfo.parts);
    }

    public SheetRowsOps()
    {
    }
}
