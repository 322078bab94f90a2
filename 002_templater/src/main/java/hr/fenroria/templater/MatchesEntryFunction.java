package hr.fenroria.templater;

import java.util.Map;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Matches elements whose text content equals the entry's value; a null text matches only a null
 * value.
 */
final class MatchesEntryFunction extends AbstractFunction1<Element, Object> implements Serializable {
  public MatchesEntryFunction(Map.Entry<String, String> entry) {
    this.entry = entry;
  }

  @Override public Object apply(Element p) {
    String textContent = p.getTextContent();
    Object value = entry.getValue();
    return BoxesRunTime.boxToBoolean(textContent == null ? value == null : textContent.equals(value));
  }
  private final Map.Entry<String, String> entry;
}
