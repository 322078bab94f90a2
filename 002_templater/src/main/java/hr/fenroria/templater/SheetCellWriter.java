/*
 * Edits spreadsheet cell XML in place, writing values as numbers, error cells, inline text or
 * indices into a shared-string table that it keeps in step. The constructor takes the first
 * shared-strings part from the lookup function, wraps each string item in a SharedStringEntry
 * keyed by its position, and sets entryCount to their number. replaceInCell, setCellValue,
 * removeSubstring and addRichText read cell text through internString and append new items under
 * the next free index. Most of them register new items in stringIndex so that equal text is
 * reused. Dates become day serials through offsets taken once from the default time zone.
 * updateCounts writes entryCount into the table's count attributes, so it belongs after the last
 * edit.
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

import scala.Function1;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class SheetCellWriter {
   /**
    * First shared-strings part returned by the lookup, or None; sheetElement() and doc() call get
    * on it, so any path that appends an item needs it to be present.
    */
   private final Option<TemplateSource> sheetOption;
   /**
    * Cached root and owning document of the shared-strings part, each filled on first use and
    * flagged by its own bit in bitmap$0.
    */
   private Element scv;
   private Document doc;
   /**
    * Maps the hash of a rich entry's run texts to the RunKey first built for it, so entries with
    * the same runs share one flattened string; a hash hit is rechecked with RunKey.matches.
    */
   private final HashMap<Object, hr.fenroria.templater.SheetCellWriter.RunKey> runIndex;
   /**
    * Maps item text to its entry so a value already in the table is referenced again instead of
    * appended; keys are escaped text for items built from values and flattened text for copied
    * rich items.
    */
   private final HashMap<String, hr.fenroria.templater.SheetCellWriter.SharedStringEntry> stringIndex;
   /**
    * One scratch builder shared by every method and both nested classes; RunKey and internString
    * clear it before use, and it is handed to the escaper helpers.
    */
   private final StringBuilder buffer;
   /**
    * Ten characters for formatIndex, overwritten on every call.
    */
   private final char[] digitBuffer;
   /**
    * The entry at position i stands for shared-string index i; each method that adds an entry
    * appends here and increments entryCount, so the size and the count stay equal.
    */
   private final ArrayList<hr.fenroria.templater.SheetCellWriter.SharedStringEntry> entries;
   /**
    * Next free shared-string index; starts at the number of items found at construction.
    */
   private int entryCount;
   private final TimeZone timeZone;
   /**
    * Daylight saving amount of the default zone, added to a date's time only when that date falls
    * in daylight time.
    */
   private final int dstOffset;
   private final long zoneOffsetMillis;
   /**
    * Offset for java.sql.Date, larger than zoneOffsetMillis; its day is found by integer division.
    */
   private final long sqlDateOffset;
   /**
    * Milliseconds per day in the three numeric types that the date code divides by and compares
    * with.
    */
   private final double millisPerDay;
   private final int dayMillis;
   private final long dayMillisLong;
   // bit 1: root element loaded, bit 2: document loaded
   private volatile byte bitmap$0;

   /**
    * Reads the root under the object's lock and sets bit 1 afterwards, so later calls skip both
    * the read and the lock.
    */
   private Element sheetElement$lzycompute() {
      synchronized(this) {
         if((byte)(this.bitmap$0 & 1) == 0) {
            this.scv = ((TemplateSource)this.sheetOption.get()).getRootElement();
            this.bitmap$0 |= 1;
         }

         BoxedUnit unit = BoxedUnit.UNIT;
      }

      return this.scv;
   }

   /**
    * Same lazy pattern on bit 2, for the document that creates new items.
    */
   private Document doc$lzycompute() {
      synchronized(this) {
         if((byte)(this.bitmap$0 & 2) == 0) {
            this.doc = ((TemplateSource)this.sheetOption.get()).getDocument();
            this.bitmap$0 |= 2;
         }

         BoxedUnit unit = BoxedUnit.UNIT;
      }

      return this.doc;
   }

   /**
    * Once bit 1 is set the cached root is returned without locking; before that, a missing
    * shared-strings part makes Option.get throw.
    */
   private Element sheetElement() {
      return (byte)(this.bitmap$0 & 1) == 0?this.sheetElement$lzycompute():this.scv;
   }

   private Document doc() {
      return (byte)(this.bitmap$0 & 2) == 0?this.doc$lzycompute():this.doc;
   }

   /**
    * Builds a String from the count of characters TextUtil.encodeIndex writes into digitBuffer;
    * this is the key form stored in every entry and written into shared-string cells.
    */
   public final String formatIndex(int index) {
      int length = TextUtil.MODULE$.encodeIndex(this.digitBuffer, index);
      return new String(this.digitBuffer, 0, length);
   }

   /**
    * Returns the readable text of a value element. Under a WrappedElement parent, or an Element
    * parent with no t attribute or with a t value in XmlEscaper.cellTypes, the text is unescaped
    * directly; otherwise it is taken as a shared-string index and resolved through internString.
    */
   public final String readCellText(Element cell) {
      Node parent = cell.getParentNode();
      String text;
      if(parent instanceof WrappedElement) {
         text = XmlEscaper.MODULE$.unescape(cell.getTextContent(), this.buffer);
      } else if(parent instanceof Element) {
         Element row = (Element)parent;
         Attr previous = row.getAttributeNode("t");
         if(previous != null && !XmlEscaper.MODULE$.cellTypes.contains(previous.getValue())) {
            String valueText = cell.getTextContent();
            // A negative result marks text that is not a usable index; the value element is then
            // removed from its parent and the cell reads as empty.
            int valueIndex = DocxUtils.parseDigitsInRange(0, valueText, valueText.length());
            if(valueIndex >= 0) {
               text = this.internString(valueIndex);
            } else {
               row.removeChild(cell);
               text = "";
            }
         } else {
            text = XmlEscaper.MODULE$.unescape(cell.getTextContent(), this.buffer);
         }
      } else {
         // A parent that is not an element, or no parent at all, is rejected.
         throw new IllegalArgumentException("Illegal element");
      }

      return text;
   }

   /**
    * Returns the plain text of entry index. Plain entries carry it from their constructor. A rich
    * entry is flattened once and keeps the result in plainText and run. Entries with equal run
    * texts share one RunKey and, when matches confirms the parts, one String. An index outside
    * entries throws IndexOutOfBoundsException.
    */
   private String internString(int index) {
      hr.fenroria.templater.SheetCellWriter.SharedStringEntry entry = this.entries.get(index);
      if(!entry.isPlain && !entry.run.isDefined()) {
         ArrayList elements = entry.getElements();
         String[] parts = new String[elements.size()];

         for(int key = 0; key < elements.size(); ++key) {
            parts[key] = ((Node)elements.get(key)).getTextContent();
         }

         // Hash of the run texts in order; equal texts give equal hashes, but a hit can still be a
         // collision.
         int hash = XmlEscaper.arrayHash(parts);
         hr.fenroria.templater.SheetCellWriter.RunKey existing = this.runIndex.get(Integer.valueOf(hash));
         if(existing == null) {
            // First entry with this hash: its RunKey concatenates the parts, e.g. runs "Hel" and
            // "lo" give "Hello".
            hr.fenroria.templater.SheetCellWriter.RunKey created = new hr.fenroria.templater.SheetCellWriter.RunKey(parts, hash, this.buffer);
            entry.run = new Some<>(created);
            // The key is reset to this entry's own position, which is the same key the methods
            // here give it at creation.
            entry.key = this.formatIndex(index);
            this.runIndex.put(Integer.valueOf(hash), created);
            entry.plainText = created.text;
         } else {
            entry.run = new Some<>(existing);
            if(existing.matches(parts)) {
               entry.plainText = existing.text;
            } else {
               // Collision with different parts: the entry still points at the other RunKey, but
               // its text is concatenated from its own parts.
               this.buffer.setLength(0);

               for(int part = 0; part < parts.length; ++part) {
                  this.buffer.append(parts[part]);
               }

               entry.plainText = this.buffer.toString();
            }
         }
      }

      return entry.plainText;
   }

   /**
    * Replaces the placeholder key inside one cell's text with value. Inline string elements get
    * escaped key and value replaced across their text children. A value element whose parent has
    * no t attribute is edited as text in place. Otherwise the text is a shared-string index. When
    * that whole string is the key, a number or date overwrites the index and t goes, or becomes
    * "e" for NaN and infinity. Any other result is stored as a shared-string item, reused through
    * stringIndex or newly appended.
    */
   public final void replaceInCell(Element cell, String key, Object value) {
      boolean belowDateRange = this.isBelowDateRange(value);
      // Only numbers and dates reach the finite check; NaN or infinity is written as the error
      // text #NUM!.
      boolean nonFinite = !belowDateRange && isNonFinite(value);
      String stringValue = nonFinite?"#NUM!":this.valueToString(value);
      // cell is the value-level element, so its parent holds the t attribute.
      Element row = (Element)cell.getParentNode();
      Attr cellType = row.getAttributeNode("t");
      String nodeName = cell.getNodeName();
      String inlineTag = XmlTags.MODULE$.inlineStringTag;
      if(nodeName != null && nodeName.equals(inlineTag)) {
         String key1 = XmlEscaper.MODULE$.escape(key, this.buffer);
         String stringValue1 = XmlEscaper.MODULE$.escape(stringValue, this.buffer);
         DocxUtils.replaceTextAcrossNodes(RichNode.Syntax.childrenNamed(DocxXmlUtils.wrap((Node)cell), XmlTags.MODULE$.textTag), key1, stringValue1, false, this.buffer);
      } else if(cellType == null) {
         ArrayList cells = new ArrayList(1);
         cells.add(cell);
         DocxUtils.replaceTextAcrossNodes(cells, key, stringValue, false, this.buffer);
      } else {
         int entryIndex = DocxUtils.parseInt(cell.getTextContent());
         String value2 = this.internString(entryIndex);
         // Whole-cell match with a number or in-range date: the value element gets e.g. "42", and
         // dropping t makes the cell numeric.
         if(value2 != null?value2.equals(key):key == null) {
            if(!belowDateRange) {
               cell.setTextContent(stringValue);
               if(nonFinite) {
                  cellType.setValue("e");
               } else {
                  row.removeAttributeNode(cellType);
               }
               return;
            }
         }

         // Whole-cell match with empty text, e.g. a null or None value: the cell loses its type
         // and its text.
         if(value2 != null?value2.equals(key):key == null) {
            if(stringValue.length() == 0) {
               row.removeAttributeNode(cellType);
               cell.setTextContent("");
               return;
            }
         }

         String escaped = XmlEscaper.MODULE$.escape(stringValue, this.buffer);
         hr.fenroria.templater.SheetCellWriter.SharedStringEntry current = this.entries.get(entryIndex);
         String key2;
         // A plain entry is edited as text; a rich entry is cloned below so its formatting runs
         // survive.
         if(current.isPlain) {
            String key3 = current.plainText;
            // The plain text is exactly the key, so the new item is just the escaped value, shared
            // with any earlier item of the same text.
            if(key != null?key.equals(key3):key3 == null) {
               hr.fenroria.templater.SheetCellWriter.SharedStringEntry existing = this.stringIndex.get(escaped);
               if(existing == null) {
                  Element item = this.doc().createElement(XmlTags.MODULE$.sharedStringItemTag);
                  Element text = this.doc().createElement(XmlTags.MODULE$.textTag);
                  text.setTextContent(escaped);
                  item.appendChild(text);
                  // The new item takes the next index; entries, the table root, the cell and
                  // entryCount change together so position and key stay aligned.
                  key2 = this.formatIndex(this.entryCount);
                  hr.fenroria.templater.SheetCellWriter.SharedStringEntry newEntry1 = new hr.fenroria.templater.SheetCellWriter.SharedStringEntry(item, key2, this.buffer);
                  this.entries.add(newEntry1);
                  this.sheetElement().appendChild(newEntry1.element);
                  cell.setTextContent(key2);
                  ++this.entryCount;
                  this.stringIndex.put(escaped, newEntry1);
                  return;
               }

               cell.setTextContent(existing.key);
               return;
            }

            // Only the first occurrence is replaced, e.g. "Total: {x} of {x}" with key "{x}" and
            // value "5" gives "Total: 5 of {x}".
            int changed = current.plainText.indexOf(key);
            String updated = (new StringBuilder()).append(current.plainText.substring(0, changed)).append(escaped).append(current.plainText.substring(changed + key.length())).toString();
            // The original entry is left untouched, since other cells can point at the same index
            // through stringIndex reuse; the changed text gets its own item or reuses an equal
            // one.
            hr.fenroria.templater.SheetCellWriter.SharedStringEntry existing = this.stringIndex.get(updated);
            if(existing == null) {
               Element changed1 = this.doc().createElement(XmlTags.MODULE$.sharedStringItemTag);
               Element next1 = this.doc().createElement(XmlTags.MODULE$.textTag);
               next1.setTextContent(updated);
               changed1.appendChild(next1);
               key2 = this.formatIndex(this.entryCount);
               hr.fenroria.templater.SheetCellWriter.SharedStringEntry newEntry2 = new hr.fenroria.templater.SheetCellWriter.SharedStringEntry(changed1, key2, this.buffer);
               this.entries.add(newEntry2);
               this.sheetElement().appendChild(newEntry2.element);
               cell.setTextContent(key2);
               ++this.entryCount;
               this.stringIndex.put(updated, newEntry2);
               return;
            }

            cell.setTextContent(existing.key);
            return;
         }

         // Rich entry: a deep clone of its item is appended under the next index and the key is
         // replaced across the clone's text elements, so the source item stays as other cells see
         // it.
         key2 = this.formatIndex(this.entryCount);
         hr.fenroria.templater.SheetCellWriter.SharedStringEntry copy = new hr.fenroria.templater.SheetCellWriter.SharedStringEntry(RichNode.Syntax.asElement(DocxXmlUtils.wrap(current.element.cloneNode(true))), key2, this.buffer);
         this.entries.add(copy);
         this.sheetElement().appendChild(copy.element);
         ArrayList copyElements = copy.getElements();
         DocxUtils.replaceTextAcrossNodes(copyElements, key, escaped, false, this.buffer);
         int index = copyElements.size() - 1;

         // drop the runs whose text became empty
         while(index >= 0) {
            Element element = (Element)copyElements.get(index);
            --index;
            String value1 = element.getTextContent();
            // Only text that is exactly empty is dropped; a null text keeps its run.
            if(value1 == null || !value1.equals("")) {
               BoxedUnit unit = BoxedUnit.UNIT;
               continue;
            }

            Node node = element.getParentNode();
            node.getParentNode().removeChild(node);
         }

         cell.setTextContent(key2);
         ++this.entryCount;
         // Flattening the copy now registers it in runIndex and gives the text under which
         // stringIndex finds it later.
         String newValue = this.internString(this.entryCount - 1);
         this.stringIndex.put(newValue, copy);
      }

   }

   /**
    * Sets a whole cell to value, where cell carries the t attribute. Text-like values, including
    * null, None and dates before serial 1, go into an existing inline string or into the
    * shared-string table. Numbers and in-range dates go into the value element as numbers, or as
    * #NUM! with t="e" for NaN and infinity, and any inline string child is removed.
    */
   public final void setCellValue(Element cell, Object value) {
      boolean belowDateRange = this.isBelowDateRange(value);
      boolean nonFinite = !belowDateRange && isNonFinite(value);
      String stringValue = nonFinite?"#NUM!":this.valueToString(value);
      Attr cellType = cell.getAttributeNode("t");
      // The inline string child is looked up only when t is "inlineStr"; otherwise this stays
      // null.
      Element inlineString = cellType != null && cellType.getValue() != null && cellType.getValue().equals("inlineStr")?RichNode.Syntax.firstChildNamed(DocxXmlUtils.wrap((Node)cell), XmlTags.MODULE$.inlineStringTag):null;
      if(belowDateRange) {
         if(OptionalElement.isDefined(inlineString)) {
            // Text goes into the first text child of the inline string, and one is created when
            // none exists.
            Element inlineText = RichNode.Syntax.firstChildNamed(DocxXmlUtils.wrap((Node)OptionalElement.get(inlineString)), XmlTags.MODULE$.textTag);
            if(OptionalElement.isDefined(inlineText)) {
               OptionalElement.get(inlineText).setTextContent(stringValue);
               return;
            }

            Element createdText = OptionalElement.get(inlineString).getOwnerDocument().createElement(XmlTags.MODULE$.textTag);
            createdText.setTextContent(stringValue);
            OptionalElement.get(inlineString).appendChild(createdText);
            return;
         }

         // A below-range value with text becomes a shared-string cell, and t is set to "s". An
         // empty value clears the type and the value element.
         if(stringValue.length() != 0) {
            if(cellType == null) {
               cell.setAttribute("t", "s");
            } else {
               cellType.setValue("s");
            }

            String escaped = XmlEscaper.MODULE$.escape(stringValue, this.buffer);
            // Equal text reuses the existing item, so writing the same text into two cells adds
            // one item and both cells get its key.
            hr.fenroria.templater.SheetCellWriter.SharedStringEntry existing = this.stringIndex.get(escaped);
            if(existing == null) {
               Element item = this.doc().createElement(XmlTags.MODULE$.sharedStringItemTag);
               Element text = this.doc().createElement(XmlTags.MODULE$.textTag);
               text.setTextContent(escaped);
               item.appendChild(text);
               // The item is appended before its key is taken from entryCount, which still names
               // the next free index here.
               this.sheetElement().appendChild(item);
               String newKey = this.formatIndex(this.entryCount);
               setTextValue(newKey, cell);
               hr.fenroria.templater.SheetCellWriter.SharedStringEntry newEntry = new hr.fenroria.templater.SheetCellWriter.SharedStringEntry(item, newKey, this.buffer);
               this.entries.add(newEntry);
               // After this line plainText holds the text itself.
               newEntry.plainText = stringValue;
               ++this.entryCount;
               this.stringIndex.put(escaped, newEntry);
               return;
            }

            setTextValue(existing.key, cell);
            return;
         }

         // With no t attribute an empty value leaves the cell unchanged; otherwise t and the value
         // element are removed, leaving an empty cell.
         if(cellType != null) {
            cell.removeAttributeNode(cellType);
            Element valueElement = RichNode.Syntax.firstChildNamed(DocxXmlUtils.wrap((Node)cell), XmlTags.MODULE$.valueTag);
            if(OptionalElement.isDefined(valueElement)) {
               cell.removeChild(OptionalElement.get(valueElement));
               return;
            }
         }
      } else {
         // NaN or infinity sets t to "e" with text #NUM!; any other number or date drops t so the
         // cell reads as a number.
         if(nonFinite) {
            if(cellType == null) {
               cell.setAttribute("t", "e");
            } else {
               cellType.setValue("e");
            }
         } else if(cellType == null) {
            BoxedUnit unit = BoxedUnit.UNIT;
         } else {
            cell.removeAttributeNode(cellType);
         }

         Element valueElement = RichNode.Syntax.firstChildNamed(DocxXmlUtils.wrap((Node)cell), XmlTags.MODULE$.valueTag);
         if(OptionalElement.isDefined(valueElement)) {
            OptionalElement.get(valueElement).setTextContent(stringValue);
         } else {
            Element createdValue = cell.getOwnerDocument().createElement(XmlTags.MODULE$.valueTag);
            createdValue.setTextContent(stringValue);
            cell.appendChild(createdValue);
         }

         // The inline string child found above is dropped so only the value element remains.
         if(OptionalElement.isDefined(inlineString)) {
            cell.removeChild(OptionalElement.get(inlineString));
         }

      }
   }

   /**
    * Removes substring from the text of tagElement and renames that element to the formula tag, so
    * the remaining text is what the cell holds as a formula. Without a type attribute on the
    * parent the text is edited across the element. With inlineStr the element's own text is used,
    * and any other type makes the text a shared-string index resolved by internString. The type
    * attribute is removed in both of the latter cases.
    */
   public final void removeSubstring(Element tagElement, String substring) {
      tagElement.getOwnerDocument().renameNode(tagElement, (String)null, XmlTags.MODULE$.formulaTag);
      Element element = RichNode.Syntax.asElement(DocxXmlUtils.wrap(tagElement.getParentNode()));
      Attr cellType = element.getAttributeNode(XmlTags.MODULE$.typeAttr);
      if(cellType == null) {
         ArrayList tags = new ArrayList(1);
         tags.add(tagElement);
         DocxUtils.replaceTextAcrossNodes(tags, substring, "", false, this.buffer);
      } else {
         String typeValue = cellType.getValue();
         String cellText = typeValue != null && typeValue.equals("inlineStr")?tagElement.getTextContent():this.internString(DocxUtils.parseInt(tagElement.getTextContent()));
         element.removeAttributeNode(cellType);
         if(cellText != null?cellText.equals(substring):substring == null) {
            tagElement.setTextContent("");
         } else {
            // Only the first occurrence is cut, e.g. "SUM({k}A1:A3)" with substring "{k}" becomes
            // "SUM(A1:A3)".
            int startIndex = cellText.indexOf(substring);
            tagElement.setTextContent((new StringBuilder()).append(cellText.substring(0, startIndex)).append(cellText.substring(startIndex + substring.length())).toString());
         }
      }
   }

   /**
    * Appends a rich shared-string item built from deep copies of parts imported into the table's
    * document, points cell at it under the next index, and sets t="s" on the cell's parent. The
    * item is not put into stringIndex, so later equal text never reuses it.
    */
   public final void addRichText(Element cell, Element[] parts) {
      String key = this.formatIndex(this.entryCount);
      cell.setTextContent(key);
      RichNode.Syntax.asElement(DocxXmlUtils.wrap(cell.getParentNode())).setAttribute(XmlTags.MODULE$.typeAttr, "s");
      Element entry = this.doc().createElement(XmlTags.MODULE$.sharedStringItemTag);

      for(int idx = 0; idx < parts.length; ++idx) {
         entry.appendChild(this.doc().importNode(parts[idx], true));
      }

      this.sheetElement().appendChild(entry);
      hr.fenroria.templater.SheetCellWriter.SharedStringEntry element = new hr.fenroria.templater.SheetCellWriter.SharedStringEntry(entry, key, this.buffer);
      this.entries.add(element);
      // A rich entry keeps plainText null here, while run is still empty. internString will
      // therefore flatten it on first use. A single-run entry keeps its plain text.
      element.plainText = element.isPlain?element.plainText:null;
      ++this.entryCount;
   }

   /**
    * Writes entryCount to both count and uniqueCount of the table root, so both get the item
    * count; without a shared-strings part it does nothing.
    */
   public final void updateCounts() {
      if(!this.sheetOption.isEmpty()) {
         Element root = ((TemplateSource)this.sheetOption.get()).getRootElement();
         root.setAttribute("count", Integer.valueOf(this.entryCount).toString());
         root.setAttribute("uniqueCount", Integer.valueOf(this.entryCount).toString());
      }
   }

   /**
    * Converts a Date to a fractional day serial counted from local midnight on 30 December 1899,
    * the date Date's year-1900 constructor yields for (0, 0, -1). Example in UTC with no daylight
    * saving: the epoch gives (0 + 2209161600000) / 86400000 = 25569.0. Serials above 60 are kept,
    * those in (0, 60] drop by one, and zero or below gives "", which valueToString replaces with
    * date.toString().
    */
   private String dateToSerial(Date date) {
      int offset = this.timeZone.inDaylightTime(date)?this.dstOffset:0;
      double value = (double)(date.getTime() + this.zoneOffsetMillis + (long)offset) / this.millisPerDay;
      return value > 60.0D?Double.toString(value):(value > 0.0D?Double.toString(value - 1.0D):"");
   }

   /**
    * Same serial rule for java.sql.Date in whole days, by integer division, formatted with
    * formatIndex. The larger sqlDateOffset lets a time up to two hours plus dstOffset before local
    * midnight count as the following day; e.g. midnight 1 January 1970 in UTC gives 2209168800000
    * / 86400000, truncated to 25569.
    */
   private String sqlDateToSerial(java.sql.Date date) {
      long value = (date.getTime() + this.sqlDateOffset) / (long)this.dayMillis;
      return value > 60L?this.formatIndex((int)value):(value > 0L?this.formatIndex((int)value - 1):"");
   }

   /**
    * Renders a value as text. Some is unwrapped in a loop, and None or null gives "". Integer and
    * Long from 0 to 511 come from XmlEscaper.indexStrings, and other numbers use their own
    * toString, so 3.0 becomes "3.0". Dates go through the serial converters and fall back to
    * toString when the serial is empty. java.sql.Date is tested before Date because it is a
    * subclass.
    */
   private String valueToString(Object value) {
      String result;
      while(true) {
         if(value instanceof String) {
            result = (String)value;
            break;
         }

         if(None$.MODULE$.equals(value) || value == null) {
            result = "";
            break;
         }

         if(value instanceof Double) {
            double doubleValue = BoxesRunTime.unboxToDouble(value);
            result = Double.toString(doubleValue);
            break;
         }

         if(value instanceof Float) {
            float floatValue = BoxesRunTime.unboxToFloat(value);
            result = Float.toString(floatValue);
            break;
         }

         // Example: 7 comes from indexStrings[7]; 512 and -1 go through Integer.toString.
         if(value instanceof Integer) {
            int intValue = BoxesRunTime.unboxToInt(value);
            result = intValue >= 0 && intValue < 512?XmlEscaper.MODULE$.indexStrings[intValue]:Integer.toString(intValue);
            break;
         }

         if(value instanceof Long) {
            long longValue = BoxesRunTime.unboxToLong(value);
            result = longValue >= 0L && longValue < 512L?XmlEscaper.MODULE$.indexStrings[(int)longValue]:Long.toString(longValue);
            break;
         }

         if(value instanceof Short) {
            short shortValue = BoxesRunTime.unboxToShort(value);
            result = Short.toString(shortValue);
            break;
         }

         if(value instanceof Byte) {
            byte byteValue = BoxesRunTime.unboxToByte(value);
            result = Byte.toString(byteValue);
            break;
         }

         if(value instanceof Number) {
            Number number = (Number)value;
            result = number.toString();
            break;
         }

         if(value instanceof java.sql.Date) {
            java.sql.Date str = (java.sql.Date)value;
            String serial = this.sqlDateToSerial(str);
            result = serial.isEmpty()?str.toString():serial;
            break;
         }

         if(value instanceof Date) {
            Date date = (Date)value;
            String serial = this.dateToSerial(date);
            result = serial.isEmpty()?date.toString():serial;
            break;
         }

         if(value instanceof Some) {
            value = ((Some)value).get();
            continue;
         }

         result = value.toString();
         break;
      }

      return result;
   }

   // true when the value is written as text rather than as a number
   private boolean isBelowDateRange(Object value) {
      // Some is unwrapped; numbers give false; dates give true only when their serial would be
      // below 1, so the epoch in UTC, 25569 days in, gives false. Strings, null, None and any
      // other object end the loop and give true.
      while(!(value instanceof String)) {
         if(value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte || value instanceof Double || value instanceof Float || value instanceof Number) {
            return false;
         }

         if(value instanceof java.sql.Date) {
            java.sql.Date d = (java.sql.Date)value;
            return d.getTime() + this.sqlDateOffset < this.dayMillisLong;
         }

         if(value instanceof Date) {
            Date d = (Date)value;
            int offset = this.timeZone.inDaylightTime(d)?this.dstOffset:0;
            return d.getTime() + this.zoneOffsetMillis + (long)offset < this.dayMillisLong;
         }

         if(!(value instanceof Some)) {
            break;
         }

         value = ((Some)value).get();
      }

      return true;
   }

   /**
    * Flags NaN and infinite values only for a directly boxed Double or Float; a Some around them
    * is not unwrapped here, so it counts as finite.
    */
   private static boolean isNonFinite(Object v) {
      boolean nonFinite;
      if(v instanceof Double) {
         double doubleValue = BoxesRunTime.unboxToDouble(v);
         nonFinite = Predef$.MODULE$.double2Double(doubleValue).isNaN() || Predef$.MODULE$.double2Double(doubleValue).isInfinite();
      } else if(v instanceof Float) {
         float floatValue = BoxesRunTime.unboxToFloat(v);
         nonFinite = Predef$.MODULE$.float2Float(floatValue).isNaN() || Predef$.MODULE$.float2Float(floatValue).isInfinite();
      } else {
         nonFinite = false;
      }

      return nonFinite;
   }

   /**
    * Writes key into the cell's value element, creating and appending one when absent; the callers
    * here ignore the returned object.
    */
   private static Object setTextValue(String key, Element cell) {
      Element valueElementOption = RichNode.Syntax.firstChildNamed(DocxXmlUtils.wrap((Node)cell), XmlTags.MODULE$.valueTag);
      Object result;
      if(OptionalElement.isDefined(valueElementOption)) {
         OptionalElement.get(valueElementOption).setTextContent(key);
         result = BoxedUnit.UNIT;
      } else {
         Element valueElement = cell.getOwnerDocument().createElement(XmlTags.MODULE$.valueTag);
         valueElement.setTextContent(key);
         result = cell.appendChild(valueElement);
      }

      return result;
   }

   /**
    * Looks up parts by the shared-strings content type and keeps the first. Each string item found
    * under its root becomes an entry keyed by its position, e.g. the third item gets
    * formatIndex(2). The date fields read the default time zone once, here.
    */
   public SheetCellWriter(Function1<String, ArrayList<TemplateSource>> contentLookup) {
      this.sheetOption = Buffers.Ops.headOption(TextUtil.identityList(contentLookup.apply(ContentTypes.MODULE$.sharedStringsType)));
      this.runIndex = new HashMap<Object, hr.fenroria.templater.SheetCellWriter.RunKey>();
      this.stringIndex = new HashMap<String, hr.fenroria.templater.SheetCellWriter.SharedStringEntry>();
      this.buffer = new StringBuilder(4096);
      this.digitBuffer = new char[10];
      ArrayList<hr.fenroria.templater.SheetCellWriter.SharedStringEntry> loaded;
      if(this.sheetOption.isDefined()) {
         ArrayList found = new ArrayList();
         DocxXmlUtils.MODULE$.collectDescendantsByName(this.sheetElement(), XmlTags.MODULE$.sharedStringItemTag, found);
         ArrayList<hr.fenroria.templater.SheetCellWriter.SharedStringEntry> created = new ArrayList<>(found.size());

         for(int idx = 0; idx < found.size(); ++idx) {
            created.add(new hr.fenroria.templater.SheetCellWriter.SharedStringEntry((Element)found.get(idx), this.formatIndex(idx), this.buffer));
         }

         loaded = created;
      } else {
         loaded = new ArrayList<>(0);
      }

      this.entries = loaded;
      this.entryCount = this.entries.size();
      this.timeZone = TimeZone.getDefault();
      this.dstOffset = this.timeZone.getDSTSavings();
      // distance from the epoch back to the serial day zero in the default time zone
      this.zoneOffsetMillis = -new Date(0, 0, -1).getTime();
      // Date(0, 0, -1, -2, 0) is two hours before that midnight, so this offset exceeds
      // zoneOffsetMillis by two hours plus dstOffset.
      this.sqlDateOffset = -new Date(0, 0, -1, -2, 0).getTime() + (long)this.dstOffset;
      this.millisPerDay = 8.64E7D;
      this.dayMillis = 86400000;
      this.dayMillisLong = 86400000L;
   }

   /**
    * One shared-string item with its index key, its plain text and, for rich items, the RunKey
    * assigned by internString. For a rich item plainText stays null until internString flattens
    * it.
    */
   public final class SharedStringEntry {
      final Element element;
      String plainText;
      String key;
      final boolean isPlain;
      /**
       * Text elements of the item, collected on the first getElements() call and not refreshed
       * after later DOM edits.
       */
      private ArrayList<Element> _elements;
      Option<hr.fenroria.templater.SheetCellWriter.RunKey> run;
      private volatile boolean bitmap$0;

      private ArrayList _elements$lzycompute() {
         synchronized(this) {
            if(!this.bitmap$0) {
               this._elements = DocxXmlUtils.MODULE$.getElementsByName(this.element, XmlTags.MODULE$.textTag);
               this.bitmap$0 = true;
            }

            BoxedUnit unit = BoxedUnit.UNIT;
         }

         return this._elements;
      }

      /**
       * Returns the cached list; the first call builds it under the entry's lock.
       */
      public final ArrayList<Element> getElements() {
         return this.bitmap$0?this._elements:this._elements$lzycompute();
      }

      public SharedStringEntry(Element element, String key, StringBuilder buffer) {
         this.element = element;
         this.key = key;
         // a single child means the item holds plain text rather than rich text runs
         this.isPlain = !element.hasChildNodes() || element.getFirstChild().equals(element.getLastChild());
         if(this.isPlain) {
            // plainText holds the unescaped text content of the whole item.
            this.plainText = XmlEscaper.MODULE$.unescape(element.getTextContent(), buffer);
         }

         // No RunKey yet; together with !isPlain this tells internString that a rich entry still
         // needs flattening.
         this.run = (Option)None$.MODULE$;
      }
   }

   /**
    * Flattened form of a rich item's run texts, shared by entries whose parts match; matches
    * settles hash collisions.
    */
   public final class RunKey {
      private final String[] parts;
      private final int hash;
      final String text;

      /**
       * True only for arrays of equal length whose strings are equal position by position, with
       * null matching only null.
       */
      public final boolean matches(String[] other) {
         if(this.parts.length == other.length) {
            int equals;
            for(equals = 0; equals < this.parts.length; ++equals) {
               String own = this.parts[equals];
               String given = other[equals];
               if(own == null) {
                  if(given != null) {
                     break;
                  }
               } else if(!own.equals(given)) {
                  break;
               }
            }

            if(equals == this.parts.length) {
               return true;
            }

            return false;
         } else {
            return false;
         }
      }

      /**
       * Builds text by clearing the shared buffer and appending each part in order; a null part
       * appends "null".
       */
      public RunKey(String[] parts, int hash, StringBuilder buffer) {
         this.parts = parts;
         this.hash = hash;
         buffer.setLength(0);

         for(int idx = 0; idx < parts.length; ++idx) {
            buffer.append(parts[idx]);
         }

         this.text = buffer.toString();
      }
   }
}
