/*
 * A Scala function object that views a CellTemplate's nodeInfo.parts array through
 * Predef.refArrayOps. A wildcard cast narrows the wrapper to ArrayOps of ColumnInfo for the
 * caller.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.collection.mutable.ArrayOps;
import scala.runtime.AbstractFunction1;

final class SheetRowsOpsC extends AbstractFunction1<CellTemplate, ArrayOps<ColumnInfo>> implements Serializable
{
    @Override
    public final ArrayOps<ColumnInfo> apply(CellTemplate input)
    {
        CellTemplate ca = (CellTemplate) input;
        return (ArrayOps<ColumnInfo>) (ArrayOps<?>) Predef$.MODULE$.refArrayOps((Object[])ca.nodeInfo.parts);
    }

    public SheetRowsOpsC()
    {
    }
}
