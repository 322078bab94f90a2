/*
 * Maps a sheet element to its name attribute; getSheetNames applies it to each sheets child in
 * document order.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetNameExtractor extends AbstractFunction1<Element, String> implements Serializable {
  @Override
  public final String apply(Element v1) {
    return v1.getAttribute("name");
  }

  public SheetNameExtractor() {}
}
