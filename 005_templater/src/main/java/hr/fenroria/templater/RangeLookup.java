/*
 * Resolves a key name to template fields by asking the range's owner to filter the cells this
 * range added and replaced.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RangeLookup extends AbstractFunction1<String, TemplateField[]> implements Serializable {
  private final TableRange source;

  @Override
  public final TemplateField[] apply(String keyName) {
    TableRange tableRange = source;
    return tableRange.owner.filterCellsByKey(tableRange.cellsAdded, tableRange.cellsReplaced, keyName);
  }

  public RangeLookup(TableRange source) {
    super();
    this.source = source;
  }
}
