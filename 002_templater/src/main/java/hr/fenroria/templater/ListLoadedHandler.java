/*
 * Hands a list of TableWriter objects, after it goes through TextUtil.identity, to
 * ListUtil.forEach together with a new TableWriterFinalizer. A fresh finalizer is built on each
 * call, and the function returns Unit.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ListLoadedHandler extends AbstractFunction1<ArrayList<TableWriter>, BoxedUnit> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        ArrayList tableWriters = (ArrayList)v1;
        CollectionHelpers.ListUtil listUtil = CollectionHelpers.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        listUtil.forEach(textUtil.identity(tableWriters), new TableWriterFinalizer());
        return BoxedUnit.UNIT;
    }

    public ListLoadedHandler() {
    }
}
