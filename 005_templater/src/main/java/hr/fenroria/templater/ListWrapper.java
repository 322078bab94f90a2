/*
 * Runs tag collection over one document part. The part's root element is wrapped in a one-element
 * list and passed to the outer templater's collectTagged with no group, the part's name and
 * noFilter.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ListWrapper extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
  private final DocxTemplater outer;

  @Override
  public final BoxedUnit apply(final DocumentSource v1) {
    final DocumentSource sheet = (DocumentSource) v1;
    // The list holds just this one root, hence a capacity of one.
    final ArrayList newSheets = new ArrayList<>(1);
    newSheets.add(sheet.getRootElement());
    this.outer.collectTagged(newSheets, (Option) None$.MODULE$, sheet.name, DocxTemplater.noFilter());
    return BoxedUnit.UNIT;
  }
  ListWrapper(final DocxTemplater $outer) {if ($outer == null) {throw new NullPointerException();} this.outer=$outer;}
}
