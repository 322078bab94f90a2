/*
 * A predicate that is true when a TemplateSource's extension equals the expected string.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameEquals extends AbstractFunction1<TemplateSource, Object> implements Serializable {
  private final String expected;

  public final Object apply(TemplateSource source) {
    String extension = source.extension;
    String expected = this.expected;
    // A null extension matches only a null expected value; otherwise String.equals decides.
    return BoxesRunTime.boxToBoolean(extension == null ? expected == null : extension.equals(expected));
  }

  public PartNameEquals(String expected) {
    this.expected = expected;
  }
}
