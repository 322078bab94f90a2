/*
 * Resolves a tag name to the cell range its template refers to and returns the name paired with
 * that range. A name with no template in the tag map is paired with an empty Option.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class ValueResolver extends AbstractFunction1<String, Tuple2<String, Option<CellRange>>> implements Serializable {
  private final TemplateSheet sheet;

  @Override
  public final Tuple2<String, Option<CellRange>> apply(String t) {
    Processor template = this.sheet.template;
    Value tEmp = TagIndex.takeTemplate(template.tagMap, t, false);
    Option<CellRange> val;
    // A null result from the tag map lookup means no template is held for this name.
    if (tEmp == null) {
      val = (Option<CellRange>) (Option) None$.MODULE$;
    } else {
      val = CellRange.parseRef(new SheetByNameResolver(template), tEmp.part, CellTemplateFactory.nameOf(tEmp.element));
    }
    return new Tuple2<String, Option<CellRange>>(t, val);
  }

  public ValueResolver(TemplateSheet sheet) {
    this.sheet = sheet;
  }
}
