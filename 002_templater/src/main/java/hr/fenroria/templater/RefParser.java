/*
 * Resolves a defined name, given as text, against the processor's outer name list for a fixed
 * sheet, returning empty when the list finds nothing.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RefParser extends AbstractFunction1<String, Option<TableWriter>> implements Serializable {
  private final CellProcessor processor;
  private final TemplateSource sheet;
  
  @Override
  public final Option<TableWriter> apply(String defName) {
    return this.processor.this$0.inNameList.find(this.sheet, defName);
  }
  
  public RefParser(final CellProcessor processor, final TemplateSource sheet) {
    super();
    this.processor = processor;
    this.sheet = sheet;
  }
}
