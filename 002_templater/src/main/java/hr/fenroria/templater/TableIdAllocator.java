package hr.fenroria.templater;

import java.util.HashSet;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

/**
 * Allocates unique names to created output tables and keeps
 * references to temporary ranges
 */
final class TableIdAllocator {
  /**
   * Global counter for table identification, used to ensure unique table names
   */
  public int nextTableIndex = 0;
  /**
   * Global counter for temporary range identification
   */
  private int tempRangeIndex = 0;
  /**
   * The max cache id for pivot tables
   */
  public int maxCacheId = 0;
  /**
   * Keeps names of all generated tables
   */
  final HashSet<String> tableNames = new HashSet<>();

  /**
   * Keeps names of all generated temporary ranges
   */
  final HashSet<String> tempRangeNames = new HashSet<>();

  /**
   * Checks if the name is already in use
   *
   * @param name The unique name
   * @return A value indicating if the name is used
   */
  public final boolean isNameTaken(String name) {
    // Table names and temporary range names share one namespace, so a name taken by either set
    // counts as in use.
    return tableNames.contains(name) || tempRangeNames.contains(name);
  }

  /**
   * Registers a new table id for the output
   *
   * @return A new table identification
   */
  public final TableId allocateTableId() {
    // The counter always advances, even past names that are already taken, so an index is never
    // handed out twice. It can still collide with names added to tableNames directly, which is why
    // the set is checked.
    do {
      int index = nextTableIndex;
      nextTableIndex += 1;
      String name = "Table" + index;
      if (!tableNames.contains(name)) {
        tableNames.add(name);
        return new TableId(name, index);
      }
    } while (true);
  }

  /**
   * Generates consecutive names for temporary ranges used in template cells
   *
   * @return The temporary range name
   */
  public final String allocateTempRangeName() {
    // Works like allocateTableId but with its own counter starting at 0, independent of table
    // numbering.
    do {
      int index = tempRangeIndex;
      tempRangeIndex += 1;
      String name = "temp_range_" + index;
      if (!tempRangeNames.contains(name)) {
        tempRangeNames.add(name);
        return name;
      }
    } while (true);
  }

  /**
   * Seeds the counters from the ids already present in the source package so new ids do not clash.
   * For example, existing table ids 1 and 3 make nextTableIndex 4. Parts with an empty id
   * attribute are ignored.
   */
  public TableIdAllocator(OpcPackage sourceArchive) {
    Lists.ListUtil.INSTANCE.forEach(
      TextUtil.INSTANCE.identityList(sourceArchive.getPartsByContentType(ContentTypes.instance.tableType)), new AbstractFunction1<TemplateSource, BoxedUnit>() {
        @Override
        public final BoxedUnit apply(TemplateSource entry) {
          String tableIdText = entry.rootElement().getAttribute("id");
          if (tableIdText.length() > 0) {
            nextTableIndex = Math.max(nextTableIndex, DocxUtils.parseInt(tableIdText));
          }
          return BoxedUnit.UNIT;
        }
      });
    // Raised past the largest existing id; with no tables it becomes 1.
    nextTableIndex += 1;
    Lists.ListUtil.INSTANCE.forEach(
      TextUtil.INSTANCE.identityList(sourceArchive.getPartsByContentType(ContentTypes.instance.pivotTableType)), new AbstractFunction1<TemplateSource, BoxedUnit>() {
        @Override
        public final BoxedUnit apply(TemplateSource entry) {
          String tableIdText = entry.rootElement().getAttribute("cacheId");
          if (tableIdText.length() > 0) {
            maxCacheId = Math.max(maxCacheId, DocxUtils.parseInt(tableIdText));
          }
          return BoxedUnit.UNIT;
        }
      });
    // Like the table index, this moves one past the highest existing pivot cacheId, or to 1 when
    // there are none.
    maxCacheId += 1;
  }

  /**
   * Represents a unique identification of temporary or final table reference
   *
   * @param name The table id name('Table+rid')
   * @param index The table id number ('rid')
   */
  public static final class TableId implements Product, Serializable {
    final String name;
    final int index;

    @Override
    public final String productPrefix() {
      return "Id";
    }

    @Override
    public final int productArity() {
      return 2;
    }

    @Override
    public final Object productElement(int position) {
      switch (position) {
        case 0:
          return name;
        case 1:
          return BoxesRunTime.boxToInteger(index);
        default:
          throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(position).toString());
      }
    }

    @Override
    public final Iterator<Object> productIterator() {
      return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }

    @Override
    public final boolean canEqual(Object other) {
      return other instanceof TableId;
    }

    @Override
    public final int hashCode() {
      // The hash and equality both depend on name and index together, so two ids are equal only
      // when both fields match.
      return Statics.finalizeHash(Statics.mix(Statics.mix(-889275714, Statics.anyHash(name)), index), 2);
    }

    @Override
    public final String toString() {
      return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object other) {
      if (this != other) {
        if ((other instanceof TableId)) {
          TableId that = (TableId)other;
          String thisName = name;
          String otherName = that.name;
          if ((thisName == null ? otherName == null : thisName.equals(otherName)) &&
            index == that.index && that.canEqual(this)) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    public TableId(String name, int index) {
      this.name = name;
      this.index = index;
      Product$class.$init$(this);
    }
  }
}
