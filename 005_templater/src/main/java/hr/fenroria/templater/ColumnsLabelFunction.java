/*
 * Builds a label from an index by string interpolation: the boxed value is unboxed to an int and
 * placed after "Columns", so 3 yields "Columns3".
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ColumnsLabelFunction extends AbstractFunction1<Object, String> implements Serializable {
   @Override
   public final String apply(Object value) {
      int i = BoxesRunTime.unboxToInt(value);
      return (new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Columns", ""}))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(i)}));
   }

   public ColumnsLabelFunction() {
   }
}
