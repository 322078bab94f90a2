package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Some;
import scala.collection.Seq;
import scala.collection.Seq$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.Nothing$;
import scala.sys.package$;

/**
 * Manages all cell group references
 */
final class RowRefManager {
  /**
   * Holds all group references by TemplateSource key
   */
  final HashMap<TemplateSource, TableRefs> tablesByKey = new HashMap<>();
  /**
   * Holds mergeCells containers changed since the last commit, so their count attribute can be
   * fixed up in one pass.
   */
  private final HashSet<Element> dirtyElements = new HashSet<>();

  /**
   * Shared buffer for building reference texts
   */
  final StringBuilder scratchBuilder = new StringBuilder();
  /**
   * Total number of refs across all sheets; a zero value lets the lookups return early.
   */
  int refCount = 0;

  /**
   * Holds a list of all references using the sheet key.
   * The purpose of this helper is to sort references by row
   * to speed up reference retrieval
   */
  public static final class TableRefs {
    final ArrayList<RefNode> refs = new ArrayList<>();
    int minRow = 0;
    /**
     * These defaults hold until the first sort; needsSort starts true so that bindCell sorts
     * before it uses minRow and maxRow.
     */
    int maxRow = Integer.MAX_VALUE;
    boolean needsSort = true;
    /**
     * MAX_VALUE marks the cached row as unset, so the cache is never taken as a hit or a resume
     * point.
     */
    int cachedRow = Integer.MAX_VALUE;
    int cachedIndex = 0;
  }

  /**
   * Represents an xml element wrapper to allow in-place text updates
   *
   * @param element The mergeCell element
   * @param key     The target table
   */
  public static final class RefNode {
    // Link to the xml mergeCell element to allow in place
    // cell range text update
    final Element element;
    private final TemplateSource key;
    private final StringBuilder refBuilder;
    final Document ownerDocument;
    final CellRange range;
    Option<CellFormula> boundCell;

    public RefNode(Element element, TemplateSource key, StringBuilder refBuilder) {
      this.element = element;
      this.key = key;
      this.refBuilder = refBuilder;
      this.ownerDocument = element.getOwnerDocument();
      range = CellRange.parseRange(key, element.getAttribute("ref"));
      boundCell = (Option) None$.MODULE$;
    }

    /**
     * Writes the current range back to the XML ref attribute. The builder is shared, so its
     * contents are only valid until the next call.
     */
    public final void refreshAttribute() {
      refBuilder.setLength(0);
      range.appendTo(refBuilder);
      element.setAttribute("ref", refBuilder.toString());
    }
  }

  /**
   * Returns a value indicating if the group has any references
   *
   * @param child The group sheet
   * @return True if the group has references
   */
  public final boolean hasEntries(TemplateSource child) {
    TableRefs lst;
    return refCount != 0 &&
      ((lst = tablesByKey.get(child)) != null && lst.refs.size() > 0);
  }

  /**
   * Updates the row reference above row to new row index
   *
   * @param range    The shifted row
   * @param rowIndex The new row index
   */
  public final void updateRowIndex(CellRange range, int rowIndex) {
    TableRefs lst;
    if ((lst = tablesByKey.get(range.sheet)) != null) {
      for (int i = 0; i < lst.refs.size(); i++) {
        RefNode tmpRef = lst.refs.get(i);
        if (tmpRef.range.isAbove(range)) {
          // The new row index is passed to moveColumns.
          tmpRef.range.moveColumns(rowIndex);
          tmpRef.refreshAttribute();
        }
      }
    }
  }

  /**
   * Removes the reference from the manager
   *
   * @param range The reference to remove
   */
  public final void removeRefs(CellRange range) {
    TableRefs lst;
    if ((lst = tablesByKey.get(range.sheet)) != null) {
      int i = 0;
      while (i < lst.refs.size()) {
        RefNode tmpRef = lst.refs.get(i);
        if (tmpRef.range.containsRange(range)) {
          Element sheetData = XmlNodes.NodeOps.asElement(DocxXmlUtils.instance.asNode(tmpRef.element.getParentNode()));
          // The index does not advance after a removal, because the next element has shifted into
          // position i.
          lst.refs.remove(i);
          sheetData.removeChild(tmpRef.element);
          dirtyElements.add(sheetData);
          refCount -= 1;
        } else {
          i += 1;
        }
      }
      // Removal keeps the order, but the cached row index may now point past the shifted elements,
      // so a re-sort is forced.
      lst.needsSort = true;
    }
  }

  /**
   * Copies all references from source range to target range
   *
   * @param nodes       The source refs
   * @param columnShift The target column offset
   * @param rowShift    The target row offset
   */
  public final void cloneRefs(ArrayList<RefNode> nodes, int columnShift, int rowShift) {
    // Every node is assumed to belong to the sheet of the first one; the clones are added to that
    // sheet's list.
    if (nodes.size() > 0) {
      TableRefs lst;
      if ((lst = tablesByKey.get(nodes.get(0).range.sheet)) != null) {
        for (int i = 0; i < nodes.size(); i++) {
          RefNode tmpRef = nodes.get(i);
          Element newElement = XmlNodes.NodeOps.asElement(DocxXmlUtils.instance.asNode(tmpRef.element.cloneNode(true)));
          Element mcElement = XmlNodes.NodeOps.asElement(DocxXmlUtils.instance.asNode(tmpRef.element.getParentNode()));
          // The clone is appended to the same parent container as its source, so it lands in that
          // document's mergeCells.
          mcElement.appendChild(newElement);
          RefNode refNode = new RefNode(newElement, tmpRef.range.sheet, scratchBuilder);
          refNode.range.moveColumns(columnShift);
          refNode.range.moveRows(rowShift);
          lst.refs.add(refNode);
          refNode.refreshAttribute();
          dirtyElements.add(mcElement);
        }
        lst.needsSort = true;
        refCount += nodes.size();
      }
    }
  }

  /**
   * Finds the first merge range of the document that matches the source range
   *
   * @param cell        The source range
   * @param document The current output document
   * @return Any option range
   */
  public final Option<RefNode> findRef(CellRange cell, Document document) {
    TableRefs lst;
    if ((lst = tablesByKey.get(cell.sheet)) == null) {
      return (Option) None$.MODULE$;
    } else {
      Option<RefNode> result = (Option) None$.MODULE$;
      int i = 0;
      while (result.isEmpty() && i < lst.refs.size()) {
        RefNode tmpRef = lst.refs.get(i);
        if (tmpRef.ownerDocument == document &&
          cell.containsRange(tmpRef.range)) {
          result = new Some<>(tmpRef);
        }
        i += 1;
      }
      return result;
    }
  }

  /**
   * Binds the refs to actual formulas if any reference starts at this
   * cell position
   *
   * @param formula The formula cell to bind
   */
  public final void bindCell(CellFormula formula) {
    TableRefs lst;
    // Try to consume the ref if it is the first position of the current cell
    if (refCount > 0 && (lst = tablesByKey.get(formula.sheet)) != null && lst.refs.size() > 0) {
      Option<CellRange.CellPosition> sharedRef = formula.getSharedFormula();
      if (sharedRef.isDefined()) {
        ArrayList<RefNode> refList = lst.refs;
        Document cellDocument = formula.cell.getOwnerDocument();
        int cellX = sharedRef.get().column;
        int cellY = sharedRef.get().row;
        boolean found = false;
        int i = 0;
        // Sort row references
        if (lst.needsSort) {
          // Sorting by startRow lets the later scan stop as soon as a ref starts below the cell's
          // row.
          lst.refs.sort(RefOrdering.instance.rowComparator);
          if (lst.refs.size() > 0) {
            lst.minRow = refList.get(0).range.startRow;
            lst.maxRow = refList.get(refList.size() - 1).range.startRow;
            lst.cachedRow = Integer.MAX_VALUE;
          }
          lst.needsSort = false;
        }
        // Rows outside the min..max range cannot match, so i is moved to the end of the list and
        // the cell search is skipped.
        if (cellY >= lst.minRow && cellY <= lst.maxRow) {
          // Now try to find index of the matching row
          if (lst.cachedRow == cellY) {
            i = lst.cachedIndex;
          } else {
            i = 0;
            // Check for known position
            if (lst.cachedRow < cellY) {
              i = lst.cachedIndex;
            }
            while (!found && i < lst.refs.size()) {
              RefNode tmpRef = lst.refs.get(i);
              int refRow = tmpRef.range.startRow;
              // We are lucky, the row number matches
              if (refRow == cellY) {
                lst.cachedIndex = i;
                lst.cachedRow = cellY;
                found = true;
              } else if (refRow > cellY) {
                found = true;
              } else {
                i += 1;
              }
            }
          }
        } else {
          i = lst.refs.size();
        }
        // We have found the row, search for a cell in that row
        while (i < refList.size()) {
          RefNode tmpRef = refList.get(i);
          if (tmpRef.range.startRow == cellY &&
            tmpRef.ownerDocument == cellDocument &&
            tmpRef.range.startColIndex == cellX) {
            tmpRef.boundCell = new Some<>(formula);
            i = refList.size();
          } else if (tmpRef.range.startRow > cellY) {
            i = refList.size();
          } else {
            i += 1;
          }
        }
      }
    }
  }

  /**
   * Checks if the cell source range is contained in group references.
   * Note that this is the source sheet.
   *
   * @param sourceRange The reference range in the source
   * @param document The current output document
   * @return The matching references
   */
  public final ArrayList<RefNode> collectContained(CellRange sourceRange, Document document) {
    ArrayList<RefNode> refs;
    // The shared empty list is returned here; callers must not add to it.
    if (refCount == 0) refs = RefOrdering.instance.emptyRefs;
    else {
      TableRefs lst;
      if ((lst = tablesByKey.get(sourceRange.sheet)) == null || lst.refs.isEmpty())
        refs = RefOrdering.instance.emptyRefs;
      else {
        refs = new ArrayList(4);
        int i = 0;
        while (i < lst.refs.size()) {
          RefNode tmpRef = lst.refs.get(i);
          if (tmpRef.ownerDocument == document &&
            tmpRef.range.containsRange(sourceRange)) refs.add(tmpRef);
          i += 1;
        }
      }
    }
    return refs;
  }

  /**
   * Checks if the cell source range is intersected with group references.
   * Note that this is the source sheet.
   *
   * @param sourceRange The reference range in the source
   * @param document The current output document
   * @return The matching references
   */
  public final ArrayList<RefNode> collectIntersecting(CellRange sourceRange, Document document) {
    ArrayList<RefNode> refs = RefOrdering.instance.emptyRefs;
    if (refCount != 0) {
      TableRefs lst;
      if ((lst = tablesByKey.get(sourceRange.sheet)) == null || lst.refs.isEmpty())
        refs = RefOrdering.instance.emptyRefs;
      else {
        refs = new ArrayList(4);
        int i = 0;
        while (i < lst.refs.size()) {
          RefNode tmpRef = lst.refs.get(i);
          if (tmpRef.ownerDocument == document &&
            tmpRef.range.overlaps(sourceRange))
            refs.add(tmpRef);
          i += 1;
        }
      }
    }
    return refs;
  }

  /**
   * Registers a new merge cell mapping
   *
   * @param range The range to register
   */
  public final RefNode createRef(CellRange range, Document document) {
    // Reuses the sheet's mergeCells element if there is one. Otherwise it creates one right after
    // sheetData, and fails with an error if sheetData is missing.
    Element existing = XmlNodes.NodeOps.firstChildNamed(
      DocxXmlUtils.instance.asNode(document.getDocumentElement()), XmlTags.instance.mergeCellsTag);
    Element mergeCells;
    if (ElementUtil.INSTANCE.isDefined(existing)) {
      mergeCells = ElementUtil.INSTANCE.get(existing);
    } else {
      Element created = document.createElement(XmlTags.instance.mergeCellsTag);
      // This starting count is replaced by the real child count in commitDirtyElements.
      created.setAttribute("count", "1");
      Element sheetData = ElementUtil.INSTANCE.orElse(
        XmlNodes.NodeOps.firstChildNamed(DocxXmlUtils.instance.asNode(document.getDocumentElement()), XmlTags.instance.sheetDataTag),
        new AbstractFunction0<Nothing$>() {
          @Override
          public final Nothing$ apply() {
            return package$.MODULE$.error("Unable to find sheetData");
          }
        });
      XmlNodes.NodeOps.insertAfter(DocxXmlUtils.instance.asNode(sheetData), created);
      mergeCells = created;
    }
    dirtyElements.add(mergeCells);
    Element mergeCell = document.createElement(XmlTags.instance.mergeCellTag);
    scratchBuilder.setLength(0);
    range.appendTo(scratchBuilder);
    mergeCell.setAttribute("ref", scratchBuilder.toString());
    mergeCells.appendChild(mergeCell);
    RefNode newRef = new RefNode(mergeCell, range.sheet, scratchBuilder);
    TableRefs lst;
    if ((lst = tablesByKey.get(range.sheet)) == null) {
      lst = new TableRefs();
      lst.refs.add(newRef);
      tablesByKey.put(range.sheet, lst);
    } else {
      lst.refs.add(newRef);
      lst.needsSort = true;
    }
    refCount += 1;
    return newRef;
  }

  /**
   * Handles the row resizing/shifting logic for references
   * <p>
   * When rows are inserted or shifted all groups/cells containing the
   * source or being intersected with source get these cells too
   * <p>
   * When a row is added the group range/cell range is enlarged.
   *
   * @param templates The referenced output cells
   * @param tmpRange The source range to transform to
   * @param range The target range to transform
   * @param rowShift The number of rows
   * @param processedCells The formulas which are already processed
   */
  public final Option<ArrayList<RefNode>> adjustRefs(Seq<CellTemplate> templates, CellRange tmpRange, CellRange range, int rowShift, HashSet<CellFormula> processedCells) {
    // Returns None when there are no refs for the sheet, or Some with the refs that still need
    // handling, which can be an empty list.
    if (refCount == 0)
      return (Option) None$.MODULE$;
    else {
      TableRefs lst = tablesByKey.get(range.sheet);
      if (lst == null || lst.refs.isEmpty())
        return (Option) None$.MODULE$;
      else {
        // Retrieve positions of the template cells
        ArrayList<RefNode> result = new ArrayList<>(lst.refs.size());
        Seq<CellRange.CellPosition> rangePositions =
          (Seq<CellRange.CellPosition>) ((Seq) templates).map(
            new AbstractFunction1<CellTemplate, CellRange.CellPosition>() {
              @Override
              public final CellRange.CellPosition apply(CellTemplate temp) {
                return CellRange.parseAddress(CellTemplateFactory.INSTANCE.nameOf(temp.element));
              }
            }, Seq$.MODULE$.canBuildFrom());
        // extendRows counts rows in total and grows a ref by one less, so rowShift + 1 extends
        // each widened ref by rowShift rows. For example, a rowShift of 2 extends a ref by 2 rows.
        int rowExtension = rowShift + 1;
        int i = 0;
        while (i < lst.refs.size()) {
          RefNode tmpRef = lst.refs.get(i);
          CellRange refRange = tmpRef.range;
          if (refRange.overlaps(range)) {
            result.add(tmpRef);
          } else if (refRange.endRow < tmpRange.startRow || !refRange.overlaps(tmpRange)) {
            // No GroupRef manipulation
          } else if (refRange.containsRange(range)) {
            // No GroupRef manipulation
          } else if (rangePositions.forall(
            new AbstractFunction1<CellRange.CellPosition, Object>() {
              @Override
              public final Object apply(CellRange.CellPosition pos) {
                return BoxesRunTime.boxToBoolean(!refRange.containsPosition(pos));
              }
            })) {
            // The range is larger than current operation range and
            // the range is intersected with range
            if (refRange.height() >= range.height() &&
              ((refRange.endRow >= range.startRow && refRange.startRow <= range.startRow) ||
                (refRange.startRow <= range.endRow && refRange.endRow >= range.endRow))) {
              tmpRef.range.extendRows(rowExtension);
              tmpRef.refreshAttribute();
              // A bound formula that is already in processedCells is not shifted again.
              if (tmpRef.boundCell.isDefined() && !processedCells.contains(tmpRef.boundCell.get()))
                tmpRef.boundCell.get().shiftColumns(range, rowShift);
            } else if (refRange.startRow >= tmpRange.startRow && refRange.endRow <= tmpRange.endRow &&
              refRange.height() < tmpRange.height()) {
              result.add(tmpRef);
            }
          }
          i += 1;
        }
        return new Some<>(result);
      }
    }
  }

  /**
   * Updates the count of the dirty elements and removes the empty ones
   */
  public final void commitDirtyElements() {
    for (Element element : dirtyElements) {
      // Remove the xml element for mergeCells if empty
      int count = XmlNodes.NodeOps.childElements(DocxXmlUtils.instance.asNode(element)).size();
      // The count attribute is set to the real number of child elements, and an empty container is
      // removed.
      if (count > 0) {
        element.setAttribute("count", String.valueOf(count));
      } else {
        // Remove the <mergeCells> tag since the number of refs is 0
        element.getParentNode().removeChild(element);
      }
    }
    // Clearing the set keeps the next commit limited to elements changed after this one.
    dirtyElements.clear();
  }
}
