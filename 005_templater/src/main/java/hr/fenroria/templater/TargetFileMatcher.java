/*
 * Predicate that is true when the file name taken from an element's Target attribute equals the
 * given file name. findSheetElement uses it to find the workbook relationship pointing at a sheet
 * part.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TargetFileMatcher extends AbstractFunction1<Element, Object> implements Serializable {
  private final String fileName;

  @Override
  public final Object apply(Object v1) {
    Element elem = (Element)v1;
    String targetFile = DocxXmlUtils.fileName(elem.getAttribute("Target"));
    String expected = this.fileName;
    return BoxesRunTime.boxToBoolean(targetFile == null ? expected == null : targetFile.equals(expected));
  }

  public TargetFileMatcher(String fileName) {
    this.fileName = fileName;
  }
}
