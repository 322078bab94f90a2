/*
 * Flattens lists of placeholders into one list that keeps first-seen order and drops repeats. The
 * set and list are supplied by the caller and shared across calls.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class UniqueCollector extends AbstractFunction1<ArrayList<TemplateSheet.Placeholder>, BoxedUnit> implements Serializable {
  private final HashSet seen;
  private final ArrayList unique;

  @Override
  public final BoxedUnit apply(ArrayList<TemplateSheet.Placeholder> key) {
    for (int i = 0; i < key.size(); i += 1) {
      TemplateSheet.Placeholder placeholder = key.get(i);
      // The set decides uniqueness, so a placeholder already seen in an earlier list is skipped as
      // well.
      if (this.seen.add(placeholder)) {
        this.unique.add(placeholder);
      }
    }
    return BoxedUnit.UNIT;
  }

  public UniqueCollector(HashSet seen, ArrayList unique) {
    this.seen = seen;
    this.unique = unique;
  }
}
