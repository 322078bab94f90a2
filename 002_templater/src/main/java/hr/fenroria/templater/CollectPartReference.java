/*
 * Processes one relationship element. If its type is the drawing relationship type, it takes the
 * file name from Target and searches the owner's relationships for a source whose extension equals
 * that name. A match adds a new SheetRefIndex for the context's sheetPart, the matched source and
 * this part to the shared results list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class CollectPartReference extends AbstractFunction1<Element, Object> implements Serializable {
  private final RelationshipLoader owner;
  private final ArrayList results;
  private final TemplateSource part;

  public final Object apply(Element rel) {
    String attribute = rel.getAttribute("Type");
    String type = DocxUtils.DRAWING_REL_TYPE;
    // Non-drawing relationships are skipped and return UNIT.
    if(attribute == null || !attribute.equals(type)) {
      return BoxedUnit.UNIT;
    }
    String name = Base64Util.fileName(rel.getAttribute("Target"));
    Option found;
    // find returns an Option; when no relationship matches, nothing is added and UNIT is returned.
    if((found = CollectionSupport.CollectionUtil.find(TextUtil.identityCollection((Collection)this.owner.relationships), new PartNameFilter(name))).isDefined()) {
      // The boxed result is whatever results.add returns.
      return BoxesRunTime.boxToBoolean(this.results.add(new SheetRefIndex(this.owner.context.sheetPart, (TemplateSource)found.get(), this.part)));
    }
    return BoxedUnit.UNIT;
  }

  public CollectPartReference(RelationshipLoader owner, ArrayList results, TemplateSource part) {
    this.owner = owner;
    this.results = results;
    this.part = part;
  }
}
