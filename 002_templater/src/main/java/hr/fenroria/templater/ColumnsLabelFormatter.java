/*
 * Builds a label from a boxed integer count using Scala string interpolation. The parts "Columns"
 * and "" surround the single argument, so a count of 3 gives Columns3, with no space.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnsLabelFormatter extends AbstractFunction1<Object, String> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        int count = BoxesRunTime.unboxToInt(v1);
        return new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Columns", ""})).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(count)}));
    }

    public ColumnsLabelFormatter() {
    }
}
