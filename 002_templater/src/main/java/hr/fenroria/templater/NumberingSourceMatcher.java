/*
 * Acts as a predicate selecting the template source named exactly word/numbering.xml. The null
 * check means a source without a name is never selected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NumberingSourceMatcher extends AbstractFunction1<TemplateSource, Object> implements Serializable {
   @Override
   public final Object apply(TemplateSource source) {
      String name = source.name;
      return BoxesRunTime.boxToBoolean(name != null && name.equals("word/numbering.xml"));
   }

   public NumberingSourceMatcher() {}
}
