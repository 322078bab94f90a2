/*
 * For a dirty SheetRefIndex, calls updateAutoFilter on every entry and then clears the dirty flag.
 * Applying it again does nothing until something marks the index dirty again.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class ApplyPendingChanges extends AbstractFunction1<SheetRefIndex, BoxedUnit> implements Serializable {
  public final Object apply(Object value) {
    SheetRefIndex idx = (SheetRefIndex) value;
    if(idx.dirty) {
      for(int i = 0; i < idx.entries.size(); i++) {
        idx.entries.get(i).updateAutoFilter();
      }

      // The flag is cleared only after all entries are updated.
      idx.dirty = false;
    }
    return BoxedUnit.UNIT;
  }

  public ApplyPendingChanges() {
  }
}
