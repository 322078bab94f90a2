/*
 * Hands out unique table names, temporary range names and pivot indices for a workbook, and maps
 * each name to the sheet part it belongs to. The constructor scans the existing table and pivot
 * table parts so that new numbers start above the largest id and cacheId already in use. addTable
 * and addTempRange then skip any name that is already a registered key.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class TableNameRegistry {
  private int nextTableIndex = 0;
  private int nextRangeIndex = 0;
  int nextPivotIndex = 0;

  private final HashMap<String,DocumentEntry> partsByName = new HashMap<>();

  public TableNameRegistry(OpcPackage pkg) {
    for (DocumentEntry entry: pkg.findPartsFor("application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml")) {
      String id = entry.getTree().getAttributeValue(XmlUtils.idAttribute);
      if (id.length() > 0) {
        nextTableIndex = Math.max(nextTableIndex, XmlUtils.parseDecimal(id));
      }
    }
    // The next index is one above the largest existing id: tables with ids 1 and 3 give 4, and no
    // tables give 1.
    ++nextTableIndex;
    for (DocumentEntry entry: pkg.findPartsFor("application/vnd.openxmlformats-officedocument.spreadsheetml.pivotTable+xml")) {
      String cacheId = entry.getTree().getAttributeValue(SpreadsheetTags.cacheId);
      if (cacheId.length() > 0) {
        nextPivotIndex = Math.max(nextPivotIndex, XmlUtils.parseDecimal(cacheId));
      }
    }
    ++nextPivotIndex;
  }

  public final DocumentEntry getPart(String name) { return partsByName.get(name); }

  public final void putPart(String key, DocumentEntry part) {partsByName.put(key, part); }

  public final boolean containsPart(String name) { return partsByName.containsKey(name); }

  /**
   * Each call uses up at least one index. If Table4 is already a registered key, Table5 is tried,
   * and so on; the chosen name is then registered to the sheet.
   */
  public final TableId addTable(DocumentEntry sheet) {
    int tableId;
    String tableName;
    do {
      tableId = nextTableIndex;
      ++nextTableIndex;
      tableName = "Table" + tableId;
    } while (partsByName.containsKey(tableName));
    partsByName.put(tableName, sheet);
    return new TableId(tableName, tableId);
  }

  /**
   * Numbering starts at 0 and runs apart from table numbers.
   */
  public final String addTempRange(DocumentEntry sheet) {
    int tmpRange;
    String rangeName;
    do {
      tmpRange = nextRangeIndex;
      ++nextRangeIndex;
      rangeName = "temp_range_" + tmpRange;
    } while (partsByName.containsKey(rangeName));

    partsByName.put(rangeName, sheet);
    return rangeName;
  }

  public static final class TableId {
    public final String name;
    public final int index;
    public TableId(String name, int index) {
      this.name = name;
      this.index = index;
    }

    /**
     * Equal when both index and name match; hashCode combines the same two fields.
     */
    @Override
    public final boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof TableId)) return false;
      TableId other = (TableId)obj;
      return this.index == other.index && this.name.equals(other.name);
    }

    @Override
    public final int hashCode() {
      return this.index + this.name.hashCode();
    }
  }

}
