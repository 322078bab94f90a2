/*
 * Turns a (sheet, label) pair into a SheetRenderer.Match. The Match is built from the alias
 * entry's element, a quoted label, the sheet, and the range that CellRange.parseAfterBang reads
 * from the entry's reference text.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class CreateReference extends AbstractFunction1<Tuple2<TemplateSource, String>, SheetRenderer.Match> implements Serializable {
  private final AliasLookup entry;

  public final SheetRenderer.Match apply(Tuple2<TemplateSource, String> pair) {
    if(pair != null) {
      String label = (String)pair._2();
      // A label already starting with a single quote is kept as is; any other label goes through
      // quoteSheetName.
      if(!((String)pair._2()).startsWith("\'")) {
        label = CellRange.quoteSheetName((String)pair._2());
      }

      return this.entry.owner.renderer.new Match((Element)this.entry.entry._1(), label, (TemplateSource)pair._1(), CellRange.parseAfterBang((TemplateSource)pair._1(), (String)this.entry.entry._2()));
    } else {
      // A null pair raises MatchError, in the same way a failed pattern match does.
      throw new MatchError(pair);
    }
  }

  public CreateReference(AliasLookup entry) {
    this.entry = entry;
  }
}
