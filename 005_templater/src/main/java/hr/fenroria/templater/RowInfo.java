/*
 * Wraps one spreadsheet table part together with the sheet part that holds it. The constructor
 * reads the table root once to get its type, placeholder columns, cell range, name and header
 * flag. The parsed tableRange is shared mutable state: resizeColumns grows it, then
 * updateAutoFilter copies its reference back onto the table and autoFilter elements, and the
 * tableColumns children are renumbered to match. findRelationTarget and getId locate the
 * sheet-side relationship whose target is the table file. isOnSheetRange tells whether a cell
 * reference on a given sheet lies inside the table. TableInfo carries a table's template name, new
 * name and part as a value.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.MatchError;
import scala.Option;
import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.immutable.Range;
import scala.collection.immutable.Range$;
import scala.collection.mutable.ArrayBuffer$;
import scala.collection.mutable.ResizableArray;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;

final class RowInfo {
  final DocumentSource tablePart;
  final DocumentSource sheetPart;
  private final Element tableElement;
  final boolean isQueryTable;
  final HashMap<String, Element> placeholders;
  public final CellRange2 tableRange;
  final String name;
  final boolean hasHeaderRow;

  public final String getId(OpcPackage source)
  {
    // Throws the same IllegalArgumentException as findRelationTarget when no relationship matches.
    return findRelationTarget(source).getAttribute("Id");
  }

  // Finds the relationship of the sheet which points to this table part
  final Element findRelationTarget(final OpcPackage source) {
    // Only the last path segment is compared, so "xl/tables/table1.xml" becomes "table1.xml"; a
    // name with no slash is kept whole because lastIndexOf gives -1 and adding 1 starts at 0.
    final String tableFile =
            tablePart.name.substring(tablePart.name.lastIndexOf('/') + 1);

    Option<DocumentSource> rels = source.findPart(sheetPart.name);
    if (!(rels.isEmpty())) {
      Node root = rels.get().getDocument().getDocumentElement();
      Element relTarget = null;
      // Walks the root's children in document order and stops once a match has been stored, so the
      // first matching entry wins.
      for (
              Node child = root.getFirstChild();
              child != null && ElementUtil.instance.isNull(relTarget);
              child = child.getNextSibling()
              ) {
        if (child instanceof Element) {
          Element elem = (Element) child;
          String target = elem.getAttribute("Target");
          String currentFile = target.substring(target.lastIndexOf('/') + 1);
          // Matching is by file name alone, so targets in different folders with the same file
          // name are treated alike.
          if (currentFile == null ? tableFile == null : currentFile.equals(tableFile)) {
            relTarget = elem;
          }
        }
      }
      if (relTarget == null)
        throw new IllegalArgumentException("Can't find target " + tableFile);
      return relTarget;
    }
    else {
      // Raised when no part is found under the sheet's name.
      throw new IllegalArgumentException("Can't find table rel");
    }
  }

  /**
   * Writes the current tableRange reference onto the table root and onto every autoFilter child so
   * both describe the same area; call it after any change to tableRange.
   */
  final void updateAutoFilter() {
    tableElement.setAttribute("ref", tableRange.toReference());

    final class RefUpdater extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
      @Override
      public final BoxedUnit apply(Element v1) {
        v1.setAttribute("ref", tableRange.toReference());
        return BoxedUnit.UNIT;
      }
    };

    ListOps.instance.forEachItem(
            TextUtils.instance.asArrayList(
                XmlElements.instance.childElementsNamed(
                    DocxXmlUtils.instance.asNode((Node) tableElement),
                    "autoFilter")),
            new RefUpdater()
    );
  }

  public final boolean resizeColumns(final int startIndex, int colCount, final String[] headers) {
    // A negative start index is clamped to 0 before the range grows.
    int startCol = Math.max(startIndex, 0);
    tableRange.grow(startCol, colCount);
    // The range and the ref attributes change even when the method later returns false.
    updateAutoFilter();
    Element tableColumns = XmlElements.instance.findChildNamed(tableElement, "tableColumns");
    // Returns false, leaving the column elements untouched, when there is no tableColumns element
    // or colCount is zero or negative.
    if (ElementUtil.instance.isNotNull(tableColumns) && colCount > 0) {
      Range range = Range$.MODULE$.apply(0, colCount);

      // appends placeholder columns which are renumbered and renamed below
      final class ColumnAppender extends AbstractFunction1<Object, Node> implements Serializable {
        @Override
        public final Node apply(Object v1) {
          // New columns start with placeholder id and name values that ColumnNumberer overwrites
          // below.
          Element element = tablePart.getDocument().createElement("tableColumn");
          element.setAttribute("id", "id");
          element.setAttribute("name", "name");

          return ElementUtil.instance.toElement(tableColumns).appendChild(element);
        }
      }

      // Appends colCount elements at the end, so 3 existing columns and colCount 2 give 5
      // children.
      range.foreach(new ColumnAppender());

      // Rewrites every column, old and new, by position: index i gets id i+1 and name headers[i].
      // headers must therefore have at least as many entries as there are column children, or an
      // index exception is thrown.
      final class ColumnNumberer extends AbstractFunction1<Tuple2<Element, Object>, BoxedUnit> implements Serializable {
        @Override
        public final BoxedUnit apply(Tuple2<Element, Object> v1) {
          Tuple2<Element, Object> tuple2 = v1;
          if (tuple2 != null) {
            int index = tuple2._2$mcI$sp();
            int colId = index + 1;
            ((Element) tuple2._1()).setAttribute("id", Integer.toString(colId));
            ((Element) tuple2._1()).setAttribute("name", headers[index]);

            return BoxedUnit.UNIT;
          }
          else {
            throw new MatchError(tuple2);
          }
        }
      };

      ((ResizableArray) ListOps.instance.toArrayBuffer(
              TextUtils.instance.asArrayList(
                      XmlElements.instance.childElements(tableColumns)))
              .zipWithIndex(
                      ArrayBuffer$.MODULE$.canBuildFrom()))
              .foreach(new ColumnNumberer());
      // count comes from the range width, not from the number of children; startColIndex 2 and
      // endColIndex 6 give 5.
      tableColumns.setAttribute("count",
              Integer.toString((tableRange.endColIndex - tableRange.startColIndex) + 1));

      return true;
    }
    else {
      return false;
    }
  }

  public final boolean isOnSheetRange(DocumentSource sheet, String cellRef) {
    // Sheets are compared by object identity, so a different part object for the same sheet does
    // not match.
    if (sheetPart == sheet) {
      return tableRange.containsCellRef(cellRef);
    }
    else {
      return false;
    }
  }

  public RowInfo(DocumentSource tablePart, DocumentSource sheetPart)
  {
    this.tablePart = tablePart;
    this.sheetPart = sheetPart;
    // The root is read first because every field below is derived from its attributes.
    this.tableElement = tablePart.getRootElement();
    String tableType = tableElement.getAttribute("tableType");
    // True only when tableType is exactly "queryTable".
    this.isQueryTable = tableType == null ? false : tableType.equals("queryTable");
    // Collects the placeholder columns keyed by column name; a later column with the same name
    // replaces an earlier one.
    HashMap<String, Element> placeholders = new HashMap<String, Element>(); {

      Element columns = XmlElements.instance.findChildNamed(
              DocxXmlUtils.instance.asNode((Node) tableElement),
              "tableColumns");
      if (ElementUtil.instance.isNotNull(columns)) {
        ListOps.instance.forEachItem(
                TextUtils.instance.asArrayList(
                        XmlElements.instance.childElements(DocxXmlUtils.instance.asNode(
                                            (Node) ElementUtil.instance.toElement(columns)))),
                new PlaceholderIndexer(placeholders));
      }
    }
    this.placeholders = placeholders;

    // Parsed from the table's ref attribute against the sheet part; resizeColumns later mutates
    // it.
    this.tableRange =
            CellRefs.instance.parseAnyRange(sheetPart, tableElement.getAttribute("ref"));

    this.name = tableElement.getAttribute("name");
    String headersRows = tableElement.getAttribute("headerRowCount");
    // Only the exact value "0" marks a table without a header row; any other value, or a missing
    // attribute, counts as having one.
    this.hasHeaderRow = headersRows == null ? true : !headersRows.equals("0");
  }

  /**
   * Adds each column element whose name contains "[[" or "{{" to the shared map and returns put's
   * previous value; other columns are skipped and unit is returned.
   */
  public final class PlaceholderIndexer extends AbstractFunction1<Element, Object> implements Serializable {
    private final HashMap placeholders;

    @Override
    public final Object apply(Element c) {
      String name = c.getAttribute("name");

      if (name.contains("[[") || name.contains("{{")) {
        return placeholders.put(name, c);
      }
      else {
        return BoxedUnit.UNIT;
      }
    }

    public PlaceholderIndexer(HashMap placeholders) {
      super();
      this.placeholders = placeholders;
    }
  }

  /**
   * Value record of a table's template name, its generated display name and its part; equality,
   * hashing and toString all derive from these three fields in that order.
   */
  public static final class TableInfo implements Product, Serializable {

    final String name;
    final String displayName;
    final DocumentSource part;

    public final String productPrefix() {
      return "TableInfo";
    }

    public final int productArity() {
      return 3;
    }

    public final Object productElement(int index) {
      switch (index) {
        default:
          // Only indexes 0 to 2 exist; any other index throws, with the index as the message.
          throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(index).toString());
        case 1:
          return this.displayName;
        case 0:
          return this.name;
        case 2:
          return this.part;
      }
    }

    public final Iterator<Object> productIterator() {
      return ScalaRunTime$.MODULE$.typedProductIterator(this);
    }

    public final boolean canEqual(Object that) {
      return that instanceof RowInfo.TableInfo;
    }

    @Override
    public final int hashCode() {
      return ScalaRunTime$.MODULE$._hashCode(this);
    }

    public final String toString() {
      return ScalaRunTime$.MODULE$._toString(this);
    }

    @Override
    public final boolean equals(Object that) {
      if (this != that) {
        if (that instanceof RowInfo.TableInfo) {
          RowInfo.TableInfo other = (RowInfo.TableInfo) that;
          if ((this.name == null ? other.name == null : this.name.equals(other.name))
                  && (this.displayName == null ? other.displayName == null : this.displayName.equals(other.displayName))
                  && (this.part == null ? other.part == null : this.part.equals(other.part))) {
            return true;
          }
        }
        return false;
      }
      return true;
    }

    public TableInfo(String name, String displayName, DocumentSource part) {
      this.name = name;
      this.displayName = displayName;
      this.part = part;
      Product$class.$init$(this);
    }
  }
}
