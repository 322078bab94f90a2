/*
 * Maintains a spreadsheet shared-string table. The constructor reads every item of the
 * shared-strings document into cellNodes, where a node's list position is its index and
 * columnName(index) is the text a cell stores to point at it. getCellText and resolveCellText read
 * values back through the table. replaceCellText, setCellValue and addRichContent write values,
 * appending items to the table's root or reusing ones found in cellsByText. Every method shares
 * one StringBuilder and the nextIndex counter, and only the lazy loads of the document, root
 * element and item children are synchronized.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class SheetWriter {
   /**
    * Keeps the joined text of a multi-part item together with its parts, so that items whose part
    * hashes sum alike can be compared part by part.
    */
   public final class SharedString {
      final String[] parts;
      final String joined;

      /**
       * b must be empty on entry, because any leftover content becomes the start of joined;
       * clearing it afterward leaves the shared builder ready for the next user.
       */
      public SharedString(String[] parts, StringBuilder b) {
         this.parts = parts;
         for (int i = 0; i < parts.length; ++i) {
            b.append(parts[i]);
         }
         joined = b.toString();
         b.setLength(0);
      }
   }

   public final class CellNode {
      final Element element;
      String columnName;
      String cachedText;
      Optional<SharedString> sharedRef;
      final boolean simple;
      private ArrayList<Element> childElements;
      private volatile boolean childrenLoaded;

      public CellNode(Element element, String columnName, StringBuilder builder) {
         this.element = element;
         this.columnName = columnName;
         // An element with no children or exactly one child counts as simple, and only then is its
         // unescaped text cached here; other items get their text from resolveCellText on first
         // read.
         simple = !element.hasChildNodes() || element.getFirstChild().equals(element.getLastChild());
         if (simple) {
            cachedText = OoxmlEscaper.MODULE$.unescape(element.getTextContent(), builder);
         }
         sharedRef = (Optional<SharedString>) (Optional) None.MODULE$;
      }

      /**
       * Double-checked load: childrenLoaded is volatile and written after childElements, so a
       * reader that sees it true also sees the list, and later calls skip the lock.
       */
      public final ArrayList<Element> getChildren() {
         if (childrenLoaded) {
            return childElements;
         } else {
            return loadChildren();
         }
      }

      private ArrayList loadChildren() {
         synchronized (this) {
            if (!childrenLoaded) {
               // The parts of a multi-part item are the elements Dom.findChildren returns for the
               // type tag.
               childElements = Dom.MODULE$.findChildren(element, XmlNames.MODULE$.typeTag);
               childrenLoaded = true;
            }
            return childElements;
         }
      }
   }

   /**
    * When empty, the table starts with no items.
    */
   final Optional<DocumentSource> source;
   /**
    * Keyed by the Integer from hashStrings, so different part lists with the same sum share one
    * key.
    */
   private final HashMap<Object, SharedString> sharedStringIndex;
   /**
    * Maps an item's text to its node, so an equal value reuses that item instead of appending a
    * duplicate.
    */
   private final HashMap<String, CellNode> cellsByText;
   final StringBuilder builder;
   /**
    * Scratch space for columnName; each call copies the result into a new String, so later calls
    * do not alter earlier results.
    */
   private final char[] indexBuffer;
   private final ArrayList<CellNode> cellNodes;
   final private TimeZone timeZone;
   final private int dstSavings;
   final private long epochOffset;
   final private long sqlEpochOffset;
   /**
    * Index the next appended item gets; every append adds to cellNodes and then increments this,
    * keeping it equal to cellNodes.size().
    */
   int nextIndex;
   private Document document;
   private Element rootElement;
   // bit 1: rootElement loaded, bit 2: document loaded
   private volatile byte initFlags;

   /**
    * Re-checking under the lock makes source.get() run once per field even when several threads
    * arrive together.
    */
   private Element loadRootElement() {
      synchronized (this) {
         if ((byte) (initFlags & 1) == 0) {
            rootElement = source.get().getRootElement();
            initFlags |= 1;
         }
         return rootElement;
      }
   }

   private Document loadDocument() {
      synchronized (this) {
         if ((byte) (initFlags & 2) == 0) {
            document = source.get().getDocument();
            initFlags |= 2;
         }
         return document;
      }
   }

   private Element getRootElement() {
      if ((byte) (initFlags & 1) == 0) {
         return loadRootElement();
      }
      return rootElement;
   }

   private Document getDocument() {
      if ((byte) (initFlags & 2) == 0) {
         return loadDocument();
      }
      return document;
   }

   private String columnName(int index) {
      int len = Names.MODULE$.writeColumnName(indexBuffer, index);
      return new String(indexBuffer, 0, len);
   }

   public final String getCellText(Element c) {
      final Element row;
      final boolean cellIsOrphan;
      final Node parent = c.getParentNode();
      // A wrapper parent means c is read as text, unescaped; a parent that is neither a wrapper
      // nor an Element throws IllegalArgumentException below.
      if (parent instanceof ElementWrapper) {
         return OoxmlEscaper.MODULE$.unescape(c.getTextContent(), builder);
      } else if (parent instanceof Element) {
         cellIsOrphan = true;
         row = (Element) parent;
         // Without a type attribute the raw text is returned, with no unescaping.
         if (!row.hasAttribute("t")) {
            return c.getTextContent();
         }
      } else {
         cellIsOrphan = false;
         row = null;
      }
      if (cellIsOrphan) {
         final String type;
         // Types n, b and str keep their value in the cell, so only other types are looked up as
         // item indices.
         if ((type = row.getAttribute("t")) != null && type.equals("n") || (type != null && type.equals("b")) || (type != null && type.equals("str"))) {
            return OoxmlEscaper.MODULE$.unescape(c.getTextContent(), builder);
         }
         // Text that does not parse as an index from its start gives a negative result; c is then
         // removed from its parent and the value reads as empty.
         final int cellIndex = Dom.parseIndexAt(0, c.getTextContent());
         if (cellIndex >= 0) {
            return resolveCellText(cellIndex);
         } else {
            row.removeChild(c);
            return "";
         }
      } else {
         throw new IllegalArgumentException("Illegal element");
      }
   }

   final String resolveCellText(int cellIndex) {
      CellNode node;
      // Simple nodes and nodes already resolved once return the cached text, so a multi-part node
      // is assembled only on its first read.
      if ((node = cellNodes.get(cellIndex)).simple || node.sharedRef.isDefined()) {
         return node.cachedText;
      } else {
         final boolean cacheEqual;
         final ArrayList<Element> children;
         final String[] parts = new String[(children = node.getChildren()).size()];
         for (int i = 0; i < children.size(); ++i) {
            parts[i] = ((Node) children.get(i)).getTextContent();
         }
         // The hash only narrows the lookup to a SharedString whose part hashes have the same sum.
         final int hash = OoxmlEscaper.hashStrings(parts);
         SharedString cached;
         if ((cached = sharedStringIndex.get(hash)) == null) {
            cached = new SharedString(parts, builder);
            // sharedRef is set in both branches, so later reads take the cached path above.
            node.sharedRef = new Box<>(cached);
            node.columnName = columnName(cellIndex);
            sharedStringIndex.put(hash, cached);
            node.cachedText = cached.joined;
         } else {
            node.sharedRef = new Box<>(cached);
            // Equal hashes do not prove equal parts: ["a","b"] and ["b","a"] have the same sum,
            // fail this comparison, and get "ba" built fresh below rather than the cached "ab".
            if (cached.parts.length == parts.length) {
               int i = 0;
               for (; i < cached.parts.length; ++i) {
                  final String cachedPart = cached.parts[i];
                  final String part = parts[i];
                  if (!(cachedPart == null ? part == null : cachedPart.equals(part))) {
                     break;
                  }
               }
               cacheEqual = i == cached.parts.length;
            } else {
               cacheEqual = false;
            }
            if (cacheEqual) {
               node.cachedText = cached.joined;
            } else {
               for (int i = 0; i < parts.length; ++i) {
                  builder.append(parts[i]);
               }
               node.cachedText = builder.toString();
               // Clearing the shared builder leaves it empty for the next user.
               builder.setLength(0);
            }
         }
         return node.cachedText;
      }
   }

   /**
    * c is the value element of a cell, and the type attribute is read from its parent; proposed
    * replaces oldValue in that cell's text.
    */
   public final void replaceCellText(Element c, String oldValue, Object proposed) {
      String cellText = null;
      Element cell;
      Element row;
      Attr typeAttr;
      ArrayList<Element> elements;
      CellNode node;
      String text;
      int oldIndex;
      boolean isNumError;
      boolean isBlank;

      // isBlank is true for strings, unrecognized objects and dates that format to empty, and
      // false for numbers, so it picks text storage over numeric storage; a NaN or infinite Double
      // or Float becomes "#NUM!".
      isBlank = isBlank(proposed);
      isNumError = !isBlank && isNonFiniteNumber(proposed);
      if (isNumError) {
        cellText = "#NUM!";
      } else {
        cellText = (String) toCellString(proposed);
      }

      if ((typeAttr = (row = (Element)(cell = (Element) c).getParentNode()).getAttributeNode("t")) == null || typeAttr.getValue().equals("n") || typeAttr.getValue().equals("b") || typeAttr.getValue().equals("str")) {
         (elements = new ArrayList<>(1)).add(cell);
         Dom.fillCells(elements, oldValue, cellText, false, builder);
      } else {

         // Otherwise the cell text is an item index, resolved to the item's full text so it can be
         // compared with oldValue.
         final String oldText = resolveCellText(oldIndex = Dom.parseIndex(cell.getTextContent()));
         // On a whole-text match with a number or date, the value goes straight into the cell;
         // removing the type attribute, or setting "e" for "#NUM!", stops it from being read as an
         // index.
         if ((oldText == null ? oldValue == null : oldText.equals(oldValue)) && !isBlank) {
            cell.setTextContent(cellText);
            if (isNumError) {
               typeAttr.setValue("e");
               return;
            }
            row.removeAttributeNode(typeAttr);
            return;
         }

         // A whole-text match with an empty string clears both the cell text and its type instead
         // of creating an empty item.
         if ((oldText == null ? oldValue == null : oldText.equals(oldValue)) && cellText.length() == 0) {
            row.removeAttributeNode(typeAttr);
            cell.setTextContent("");
            return;
         }
         // Escaping lets literal _xHHHH_ sequences in the new text survive the unescape applied
         // when the item is read back.
         String newText = OoxmlEscaper.MODULE$.escape(cellText, builder);
         CellNode existing;

         if ((node = cellNodes.get(oldIndex)).simple) {
            text = node.cachedText;
            // When the whole item equals oldValue, the cell is pointed at a new or reused item
            // holding the new text; the old item is left unchanged, since cellsByText lets other
            // cells share it.
            if (oldValue == null ? text == null : oldValue.equals(text)) {
               if ((existing = cellsByText.get(newText)) == null) {
                  // The new item is an item element with one type-tag child holding the text,
                  // appended at the end of the root so its position matches nextIndex.
                  Element node1;
                  Element valueElement;
                  (node1 = getDocument().createElement(XmlNames.MODULE$.sharedStringItemTag)).appendChild(valueElement = getDocument().createElement(XmlNames.MODULE$.typeTag));
                  valueElement.setTextContent(newText);
                  String columnName = columnName(nextIndex);
                  final CellNode newNode = new CellNode(node1, columnName, builder);
                  cellNodes.add(newNode);
                  getRootElement().appendChild(node1);
                  cell.setTextContent(columnName);
                  ++nextIndex;
                  cellsByText.put(newText, newNode);
               } else {
                  cell.setTextContent(existing.columnName);
               }
            } else {
               int index;
               StringAppender appender;
               // Only the first occurrence is replaced: text "Total: {x}", oldValue "{x}" and
               // newText "5" give "Total: 5". If oldValue does not occur, indexOf returns -1 and
               // substring throws.
               newText = (appender = new StringAppender())
               .append(text.substring(0, index = text.indexOf(oldValue)))
               .append(newText)
               .append(text.substring(index + oldValue.length())).toString();
               if ((existing = cellsByText.get(newText)) == null) {
                  Element node1;
                  Element valueElement;
                  (node1 = getDocument().createElement(XmlNames.MODULE$.sharedStringItemTag)).appendChild(valueElement = getDocument().createElement(XmlNames.MODULE$.typeTag));
                  valueElement.setTextContent(newText);
                  String columnName = columnName(nextIndex);
                  final CellNode newNode = new CellNode(node1, columnName, builder);
                  cellNodes.add(newNode);
                  getRootElement().appendChild(node1);
                  cell.setTextContent(columnName);
                  ++nextIndex;
                  cellsByText.put(newText, newNode);
               } else {
                  cell.setTextContent(existing.columnName);
               }
            }
         } else {
            // A multi-part item is deep-cloned into a new item, so fillCells edits only the copy
            // and the original stays intact for any other cell that uses it.
            final String columnName = columnName(nextIndex);
            final CellNode newNode = new CellNode(NodeOps.toElement(Dom.adopt(node.element.cloneNode(true))), columnName, builder);
            cellNodes.add(newNode);
            getRootElement().appendChild(newNode.element);
            final ArrayList<Element> children = newNode.getChildren();
            Dom.fillCells(children, oldValue, newText, false, builder);
            // drop runs that became empty after the replacement
            for (int i = children.size() - 1; i >= 0; --i) {
               final String text1;
               // Going backward over the list collected before editing: removed elements stay in
               // that list, but their empty text adds nothing when resolveCellText joins the
               // parts.
               if ((text1 = children.get(i).getTextContent()) != null && text1.equals("")) {
                  final Node child;
                  (child = children.get(i).getParentNode()).getParentNode().removeChild(child);
               }
            }
            cell.setTextContent(columnName);
            ++nextIndex;
            final String text1;
            // nextIndex - 1 is newNode's index because the node was added just before the
            // increment; resolving it fills the cached text that becomes its key.
            cellsByText.put(text1 = resolveCellText(nextIndex - 1), newNode);
         }
      }
   }

   /**
    * Unlike replaceCellText, cell is the cell element itself: its own "t" attribute and its first
    * value-tag child are rewritten.
    */
   public final void setCellValue(Element cell, Object proposed) {
      String cellText = null;
      boolean isNumError;
      boolean isBlank;
      isBlank = isBlank(proposed);
      isNumError = !isBlank && isNonFiniteNumber(proposed);
      if (isNumError) {
        cellText = "#NUM!";
      } else {
        cellText = (String) toCellString(proposed);
      }
      Attr typeAttr = cell.getAttributeNode("t");
      // A date whose day count is zero or less also lands here, because isBlank is true and
      // toCellString falls back to the date's toString.
      if (isBlank) {
         // An empty string removes the type and the value child, but only when a type attribute
         // was present; an untyped cell is left as it is.
         if (cellText.length() == 0) {
            if (typeAttr != null) {
               cell.removeAttributeNode(typeAttr);
               Element element;
               if (ElementOps.isNotNull(element = NodeOps.firstChildNamed(Dom.adopt((Node) cell), XmlNames.MODULE$.valueTag))) {
                  cell.removeChild(ElementOps.wrap(element));
               }
            }
         } else {
            // Non-empty text is always stored as a shared item of type "s", reusing any existing
            // item with the same escaped text.
            if (typeAttr == null) {
               cell.setAttribute("t", "s");
            } else {
               typeAttr.setValue("s");
            }
            final CellNode node;
            final String text;
            text = OoxmlEscaper.MODULE$.escape(cellText, builder);
            if ((node = cellsByText.get(text)) == null) {
               Element node1;
               Element valueElement;
               (node1 = getDocument().createElement(XmlNames.MODULE$.sharedStringItemTag)).appendChild(valueElement = getDocument().createElement(XmlNames.MODULE$.typeTag));
               valueElement.setTextContent(text);
               getRootElement().appendChild(node1);
               final String columnName = columnName(nextIndex);
               setElementText(columnName, cell);
               final CellNode newNode = new CellNode(node1, columnName, builder);
               cellNodes.add(newNode);
               // The unescaped input replaces the text the constructor derived by unescaping the
               // escaped form.
               newNode.cachedText = cellText;
               ++nextIndex;
               cellsByText.put(text, newNode);
            } else {
               setElementText(node.columnName, cell);
            }
         }
      } else {
         // Numbers and dates are written into the value child, with type "e" for "#NUM!" and no
         // type otherwise.
         if (isNumError) {
            if (typeAttr == null) {
               cell.setAttribute("t", "e");
            } else {
               typeAttr.setValue("e");
            }
         } else if (typeAttr != null) {
            cell.removeAttributeNode(typeAttr);
         }
         Element value;
         if (ElementOps.isNotNull(value = NodeOps.firstChildNamed(Dom.adopt((Node) cell), XmlNames.MODULE$.valueTag))) {
            ElementOps.wrap(value).setTextContent(cellText);
         } else {
            Element n2;
            (n2 = cell.getOwnerDocument().createElement(XmlNames.MODULE$.valueTag)).setTextContent(cellText);
            cell.appendChild(n2);
         }
      }
   }

   /**
    * Points valueCell at a new item built from deep copies of content imported into the table's
    * document. The item is not entered in cellsByText, so later equal text never reuses it.
    */
   public final void addRichContent(Element valueCell, Element[] content) {
      String columnName = columnName(nextIndex);
      valueCell.setTextContent(columnName);
      ((Element) valueCell.getParentNode()).setAttribute(XmlNames.MODULE$.typeAttr, "s");

      final Element node = getDocument().createElement(XmlNames.MODULE$.sharedStringItemTag);
      for (int i = 0; i < content.length; ++i) {
         node.appendChild(getDocument().importNode(content[i], true));
      }
      getRootElement().appendChild(node);

      final CellNode newNode = new CellNode(node, columnName, builder);
      cellNodes.add(newNode);

      if (!newNode.simple) {
         newNode.cachedText = null;
      }
      ++nextIndex;
   }

   /**
    * Counts days from local midnight on 30 December 1899, adding dstSavings when the date falls in
    * daylight time. Counts above 60 are kept and counts in (0, 60] are lowered by one, so 30.5
    * gives "29.5". Zero or less gives "", which toCellString and isBlank treat specially.
    */
   private String formatDate(Date date) {
      final double dateNumber;
      return (dateNumber = (date.getTime() + epochOffset + (timeZone.inDaylightTime(date) ? dstSavings : 0)) / 86400000.0) > 60 ? Double.toString(dateNumber) : dateNumber > 0 ? Double.toString(dateNumber - 1) : "";
   }

   private String formatSqlDate(java.sql.Date date) {
      final long dateNumber;
      // Integer division keeps whole days only, measured from a base two hours before that of
      // formatDate, plus dstSavings.
      return (dateNumber = (date.getTime() + sqlEpochOffset) / 86400000L) > 60 ? columnName((int) dateNumber) : dateNumber > 0 ? columnName((int) dateNumber - 1) : "";
   }

   private String toCellString(Object value) {
      while (true) {
         // java.sql.Date is tested before Date because it is a subclass and needs its own
         // conversion. A formatter returning "" falls back to toString, Box is unwrapped
         // recursively, and null or None give "".
         return
            value instanceof String ? (String) value
            : None.MODULE$.equals(value) || value == null ? ""
            : value instanceof Double ? Double.toString(DefaultUnprocessedHandler.toDouble(value))
            : value instanceof Float ? Float.toString(DefaultUnprocessedHandler.toFloat(value))
            : value instanceof Integer ? Integer.toString(DefaultUnprocessedHandler.toInt(value))
            : value instanceof Long ? Long.toString(DefaultUnprocessedHandler.toLong(value))
            : value instanceof Short ? Short.toString(DefaultUnprocessedHandler.toShort(value))
            : value instanceof Byte ? Byte.toString(DefaultUnprocessedHandler.toByte(value))
            : value instanceof Number ? ((Number) value).toString()
            : value instanceof java.sql.Date ? ((String) formatSqlDate((java.sql.Date) value)).isEmpty() ? value.toString() : (String) (String) formatSqlDate((java.sql.Date) value)
            : value instanceof Date ? ((String) formatDate((Date) value)).isEmpty() ? value.toString() : (String) (String) formatDate((Date) value)
            : value instanceof Box ? toCellString(((Box) value).value)
            : value.toString();
      }
   }

   private boolean isBlank(Object value) {
      while (true) {
         // Type tests follow the same order as toCellString. Box delegates to its content, and
         // anything unrecognized counts as blank, as strings do.
         return
            value instanceof String ? true
            : value instanceof Long ? false
            : value instanceof Integer ? false
            : value instanceof Short ? false
            : value instanceof Byte ? false
            : value instanceof Double ? false
            : value instanceof Float ? false
            : value instanceof Number ? false
            : value instanceof java.sql.Date ? formatSqlDate((java.sql.Date) value).isEmpty()
            : value instanceof Date ? formatDate((Date) value).isEmpty()
            : value instanceof Box ? isBlank(((Box) value).value)
            : true;
      }
   }

   private static boolean isNonFiniteNumber(Object value) {
      // Only Double and Float can be NaN or infinite; every other value returns false.
      return value instanceof Double ? NumberChecks.wrap(DefaultUnprocessedHandler.toDouble(value)).isNaN() || NumberChecks.wrap(DefaultUnprocessedHandler.toDouble(value)).isInfinite() : value instanceof Float ? NumberChecks.wrap(DefaultUnprocessedHandler.toFloat(value)).isNaN() || NumberChecks.wrap(DefaultUnprocessedHandler.toFloat(value)).isInfinite() : false;
   }

   /**
    * Writes columnName into the cell's first value-tag child, creating and appending one when none
    * exists; the callers here ignore the returned value.
    */
   private static Object setElementText(String columnName, Element cell) {
      final Element node = NodeOps.firstChildNamed(Dom.adopt((Node) cell), XmlNames.MODULE$.valueTag);
      final Object result;
      if (ElementOps.isNotNull(node)) {
         ElementOps.wrap(node).setTextContent(columnName);
         result = Unit.VALUE;
      } else {
         final Element valueElement;
         (valueElement = cell.getOwnerDocument().createElement(XmlNames.MODULE$.valueTag)).setTextContent(columnName);
         result = cell.appendChild(valueElement);
      }
      return result;
   }

   public SheetWriter(Transformer2<String, ElementStream<DocumentSource>> nameSources) {
      // The content-type lookup gives a pair whose value is the optional shared-strings source.
      source = ((Map2<DocumentSource, ElementStream<DocumentSource>>) nameSources.apply(ContentTypes.MODULE$.sharedStringsContentType)).value();

      sharedStringIndex = new HashMap<>();
      cellsByText = new HashMap<>();
      builder = new StringBuilder(4096);
      indexBuffer = new char[10];

      final ArrayList<CellNode> nodes;
      if (source.isDefined()) {
         final ArrayList<Element> sharedStringItems = new ArrayList<>();
         Dom.MODULE$.collectChildren(getRootElement(), XmlNames.MODULE$.sharedStringItemTag, sharedStringItems);
         final ArrayList<CellNode> cellNodes0 = new ArrayList<>(sharedStringItems.size());
         for (int i = 0; i < sharedStringItems.size(); ++i) {
            // Items get indices in document order, which is how cells refer to them.
            cellNodes0.add(new CellNode(sharedStringItems.get(i), columnName(i), builder));
         }
         nodes = cellNodes0;
      } else {
         nodes = new ArrayList<>(0);
      }
      cellNodes = nodes;

      // Starting at the item count makes appended items continue the existing numbering.
      nextIndex = cellNodes.size();

      // The zone and its DST amount are captured once, so later changes to the default zone do not
      // affect date conversion.
      timeZone = TimeZone.getDefault();
      dstSavings = timeZone.getDSTSavings();
      // In the deprecated Date(year - 1900, month, day) form, day -1 of January 1900 normalizes to
      // local midnight on 30 December 1899; negating its time gives the milliseconds from then to
      // the epoch.
      epochOffset = -new Date(0, 0, -1).getTime();
      // Same base moved two hours earlier, plus dstSavings; formatSqlDate uses it.
      sqlEpochOffset = -new Date(0, 0, -1, -2, 0).getTime() + dstSavings;
   }
}
