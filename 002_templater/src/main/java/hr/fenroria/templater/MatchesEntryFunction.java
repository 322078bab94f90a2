/*
 * Predicate that returns a boxed Boolean, so Scala collection code can use it to find the alias
 * element for one map entry.
 */
package hr.fenroria.templater;

import java.util.Map;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Matches elements whose alias attribute equals the entry's key.
 */
final class MatchesEntryFunction extends AbstractFunction1<Element, Object> implements Serializable {
  public MatchesEntryFunction(Map.Entry<String, String> entry) {
    this.entry = entry;
  }

  @Override public Object apply(Element p) {
    // DOM getAttribute returns an empty string when the attribute is missing, so such elements
    // match only an empty key.
    return BoxesRunTime.boxToBoolean(entry.getKey().equals(p.getAttribute("alias")));
  }
  private final Map.Entry<String, String> entry;
}
