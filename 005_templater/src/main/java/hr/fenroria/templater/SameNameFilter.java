/*
 * A predicate over DocumentSource that keeps sources whose name, reduced by DocxXmlUtils.fileName,
 * equals the name given at construction. Two nulls count as a match; a null on only one side does
 * not.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final  class SameNameFilter extends AbstractFunction1<DocumentSource, Object>
    implements Serializable {
  @Override
  public final Object apply(DocumentSource v1) {
    final DocumentSource f = (DocumentSource)v1;
    final String name = DocxXmlUtils.fileName(f.name);
    final String expected = this.expectedName;
    return BoxesRunTime.boxToBoolean(name == null ? expected == null : name.equals(expected));
  }

  public SameNameFilter(String expectedName) {
    this.expectedName = expectedName;
  }
  private final String expectedName;
}
