/*
 * For each visited element, parses its ranges with parseSqref against the given part and appends
 * every CellRange to the shared out list. Results stay in visit order and then parse order, and
 * duplicates are kept.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ElementRangeCollector extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
  private final DocumentSource part;
  private final ArrayList out;

  @Override
  public final BoxedUnit apply(Element v1) {
    Element element = v1;
    CellRange[] ranges = SqrefParser.instance.parseSqref(element, part);
    for (int i = 0; i < ranges.length; i++) {
      out.add(ranges[i]);
    }
    return BoxedUnit.UNIT;
  }

  public ElementRangeCollector(DocumentSource part, ArrayList out) {
    super();
    this.part = part;
    this.out = out;
  }
}
