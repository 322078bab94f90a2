package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Comparator;

final class RefOrdering {
  /**
   * Empty cell ref array to be used during runtime
   */
  final ArrayList<RowRefManager.RefNode> emptyRefs;

  public static RefOrdering instance;

  static {
    new RefOrdering();
  }

  private RefOrdering() {
    instance = this;
    emptyRefs = new ArrayList(0);
  }

  /**
   * Row comparator of merge cell ranges
   */
  public final Comparator rowComparator = new Comparator() {
    @Override
    public final int compare(Object first, Object second) {
      RowRefManager.RefNode o1 = (RowRefManager.RefNode)first;
      RowRefManager.RefNode o2 = (RowRefManager.RefNode)second;
      // Plain subtraction works here because row numbers are far from the int limits.
      return o1.range.startRow - o2.range.startRow;
    }
  };
}
