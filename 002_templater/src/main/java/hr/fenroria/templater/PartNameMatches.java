package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameMatches extends AbstractFunction1<TemplateSource, Object> implements Serializable {
  private final String expected;

  public final Object apply(TemplateSource source) {
    String extension = source.extension;
    String expected = this.expected;
    return BoxesRunTime.boxToBoolean(extension == null ? expected == null : extension.equals(expected));
  }

  public PartNameMatches(String expected) {
    this.expected = expected;
  }
}
