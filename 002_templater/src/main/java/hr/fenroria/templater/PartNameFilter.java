/*
 * A predicate that is true when a TemplateSource's extension field equals the expected string.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameFilter extends AbstractFunction1<TemplateSource, Object> implements Serializable {
  private final String expected;

  public final Object apply(TemplateSource source) {
    String extension = source.extension;
    String expected = this.expected;
    // This is a null-safe equality check: a null extension matches only a null expected value, and
    // "xml" matches only "xml".
    return BoxesRunTime.boxToBoolean(extension == null ? expected == null : extension.equals(expected));
  }

  public PartNameFilter(String expected) {
    this.expected = expected;
  }
}
