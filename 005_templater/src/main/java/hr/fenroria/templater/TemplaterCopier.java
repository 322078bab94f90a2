/*
 * Builds a fresh DocxTemplater that shares the outer one's document, filters, tag pattern and
 * depth, but passes false as the second argument. The integer argument is unboxed and otherwise
 * ignored, so mapping over a range makes one copy per number.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TemplaterCopier extends AbstractFunction1<Object, DocxTemplater> implements Serializable {
  private final DocxTemplater outer;

  @Override
  public final DocxTemplater apply(final Object v1) {
    BoxesRunTime.unboxToInt(v1);
    return new DocxTemplater(this.outer.document, false, this.outer.filters, this.outer.tagPattern, this.outer.depth);
  }
  TemplaterCopier(final DocxTemplater $outer) {if ($outer == null) {throw new NullPointerException();} this.outer=$outer;}
}
