/*
 * Hands a list of SheetRefIndex objects, after it goes through TextUtil.identity, to
 * ListUtil.forEach together with a new RefIndexFinalizer. A fresh finalizer is made on each call,
 * and the result is Unit.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ListFinalizer extends AbstractFunction1<ArrayList<SheetRefIndex>, BoxedUnit> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        ArrayList indexes = (ArrayList)v1;
        CollectionHelpers.ListUtil listUtil = CollectionHelpers.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        listUtil.forEach(textUtil.identity(indexes), new RefIndexFinalizer());
        return BoxedUnit.UNIT;
    }

    public ListFinalizer() {
    }
}
