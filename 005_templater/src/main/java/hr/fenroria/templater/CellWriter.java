/*
 * Keeps a workbook's shared-string table in memory and writes template values into cells, reusing
 * or appending table items as their text changes. The constructor loads every item of the first
 * shared-strings part into the entries list, where position i carries index text i; the table root
 * and its owning document are loaded lazily, once. getCellText and getSharedString read a cell's
 * text, resolving shared indexes and caching joined rich text in CellEntry and StringGroup, while
 * setCellValue, setFormulaCachedValue, replaceCellText and setRichTextCell rewrite cell elements
 * and append new items. Every append adds to entries and to the table root and raises entryCount
 * in one step, so entryCount stays equal to entries.size().
 */
package hr.fenroria.templater;

import java.math.BigDecimal;
import java.math.BigInteger;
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
import scala.collection.TraversableLike;
import scala.math.BigInt;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class CellWriter {
    /**
     * First source for the shared-strings content type, or None; sheetData() and document() call
     * get on it, which throws on None, so anything that appends items needs a defined part.
     */
    final Option<DocumentSource> part;
    /**
     * Root element of the shared-string part; new items are appended here, so their position among
     * the root's items matches their position in entries.
     */
    private Element sheetData;
    private Document document;
    /**
     * Joined multi-child items keyed by the boxed sum of their child texts' hash codes; a hit
     * still has to be confirmed with StringGroup.matches.
     */
    private final HashMap<Object, StringGroup> groupsByHash;
    /**
     * Items keyed by their text, used to point a cell at an existing item instead of appending a
     * duplicate; only items created by setCellValue and setFormulaCachedValue are registered, not
     * those loaded at construction.
     */
    private final HashMap<String, CellEntry> entriesByText;
    /**
     * Scratch builder shared by the codec, StringGroup and getSharedString, so calls on one writer
     * must not overlap.
     */
    private final StringBuilder buffer;
    /**
     * Digit buffer for indexToString; ten chars hold any non-negative int, the largest being
     * 2147483647.
     */
    private final char[] scratch;
    private final ArrayList<CellEntry> entries;
    /**
     * Count of entries and the index the next appended item receives; each append raises it right
     * after adding to entries.
     */
    int entryCount;
    private final TimeZone timeZone;
    private final int dstSavings;
    private final long epochOffset;
    private final long sqlEpochOffset;
    // bit 1: sheetData loaded, bit 2: document loaded
    private volatile byte initFlags;

    /**
     * Slow path of sheetData(): locks, re-checks bit 1 and loads the root once; the flag is
     * written after the field, so a reader that sees the bit through the volatile read also sees
     * the element.
     */
    private Element computeSheetData() {
        synchronized(this) {
            if((byte)(this.initFlags & 1) == 0) {
                this.sheetData = ((DocumentSource)this.part.get()).getRootElement();
                this.initFlags |= 1;
            }

            return this.sheetData;
        }
    }

    /**
     * Lock-free once bit 1 is set; before that every call goes through computeSheetData.
     */
    private Element sheetData() {
        return (byte)(this.initFlags & 1) == 0?this.computeSheetData():this.sheetData;
    }

    /**
     * Same once-only loading as computeSheetData, for the owning Document under bit 2; new items
     * are created with this Document before being appended to the root.
     */
    private Document computeDocument() {
        synchronized(this) {
            if((byte)(this.initFlags & 2) == 0) {
                this.document = ((DocumentSource)this.part.get()).getDocument();
                this.initFlags |= 2;
            }

            return this.document;
        }
    }

    private Document document() {
        return (byte)(this.initFlags & 2) == 0?this.computeDocument():this.document;
    }

    /**
     * Writes idx as digits into the scratch array and copies them out; this text is what cells
     * store to refer to item idx and what CellEntry.index holds.
     */
    private String indexToString(int idx) {
        int len = TextUtils.instance.formatNumber(this.scratch, idx);
        return new String(this.scratch, 0, len);
    }

    /**
     * Reads the text of a value element whose parent is the cell element: an ObservedElement
     * parent, or a parent typed n, b or str, gets its escapes decoded; a parent without t gets the
     * raw text; any other type treats the text as a shared-string index.
     */
    public final String getCellText(Element cell) {
        boolean isElement = false;
        Element ps = null;
        Node parent = cell.getParentNode();
        if(parent instanceof ObservedElement) {
            return EscapeCodec.instance.unescape(cell.getTextContent(), this.buffer);
        }

        if(parent instanceof Element) {
            isElement = true;
            ps = (Element)parent;
            if(!ps.hasAttribute("t")) {
                return cell.getTextContent();
            }
        }

        if(isElement) {
            String type = ps.getAttribute("t");
            if("n".equals(type) || "b".equals(type) || "str".equals(type)) {
                return EscapeCodec.instance.unescape(cell.getTextContent(), this.buffer);
            }

            // otherwise the cell holds an index into the shared strings
            int num = DocxXmlUtils.parseDecimalPrefix(0, cell.getTextContent());
            // On a negative result the value element is removed from the cell and "" returned, so
            // later reads find no value element.
            if(num >= 0) {
                return this.getSharedString(num);
            }

            ps.removeChild(cell);
            return "";
        }

        // Reached when the parent is null or not an Element.
        throw new IllegalArgumentException("Illegal element");
    }

    /**
     * Plain items carry their text from construction; multi-child items are joined from their type
     * children on the first call, and setting entry.group marks that work as done so later calls
     * return the cached text. An index outside entries throws IndexOutOfBoundsException.
     */
    private String getSharedString(int index) {
        CellEntry entry = this.entries.get(index);
        if(!entry.plain && !entry.group.isDefined()) {
            ArrayList typeNodes = entry.getChildren();
            String[] nodeTexts = new String[typeNodes.size()];

            for(int i = 0; i < typeNodes.size(); ++i) {
                nodeTexts[i] = ((Node)typeNodes.get(i)).getTextContent();
            }

            // The hash is a plain sum, so ["a","b"] and ["b","a"] get the same key; matches below
            // tells such arrays apart.
            int hash = EscapeCodec.hashStrings(nodeTexts);
            StringGroup sg1 = this.groupsByHash.get(BoxesRunTime.boxToInteger(hash));
            if(sg1 == null) {
                StringGroup sg = new StringGroup(nodeTexts, this.buffer);
                entry.group = new Some(sg);
                entry.index = this.indexToString(index);
                this.groupsByHash.put(BoxesRunTime.boxToInteger(hash), sg);
                entry.text = sg.joined;
            } else {
                entry.group = new Some(sg1);
                if(sg1.matches(nodeTexts)) {
                    entry.text = sg1.joined;
                } else {
                    // same hash but different parts: join them without sharing the group text
                    for(int i = 0; i < nodeTexts.length; ++i) {
                        this.buffer.append(nodeTexts[i]);
                    }
                    entry.text = this.buffer.toString();
                    this.buffer.setLength(0);
                }
            }
        }

        return entry.text;
    }

    /**
     * Writes rawValue in place of the text formula inside a value element whose parent carries the
     * cell type. Without a t attribute the text is replaced in place. Otherwise the cell refers to
     * a shared item: a number or positive date filling the whole item becomes the cell value
     * directly, a value filling it that renders empty clears the cell, and in every other case the
     * value is substituted into the item's text and the cell is pointed at a matching existing
     * item or a newly appended one.
     */
    public final void setFormulaCachedValue(Element formulaCell, String formula, Object rawValue) {
        boolean blank = this.isEmptyValue(rawValue);
        boolean nonFinite = !blank && isNonFiniteNumber(rawValue);
        // Only numbers can be non-finite, so nonFinite implies !blank; NaN and infinities are
        // written as the text "#NUM!".
        String valueStr = nonFinite?"#NUM!":this.toCellString(rawValue);
        Element rowElem = (Element)formulaCell.getParentNode();
        Attr typeAttr = rowElem.getAttributeNode("t");
        if(typeAttr == null) {
            ArrayList e = new ArrayList(1);
            e.add(formulaCell);
            DocxXmlUtils.replaceText(e, formula, valueStr, false, this.buffer);
            return;
        }

        int index = DocxXmlUtils.parseDecimal(formulaCell.getTextContent());
        String sv = this.getSharedString(index);
        // The item is exactly formula and the value is numeric: the number replaces the index, so
        // t is dropped, or set to e for NaN and infinity, for the cell to read it as a value.
        if((sv == null ? formula == null : sv.equals(formula)) && !blank) {
            formulaCell.setTextContent(valueStr);
            if(nonFinite) {
                typeAttr.setValue("e");
                return;
            }

            rowElem.removeAttributeNode(typeAttr);
            return;
        }

        // The item is exactly formula and the text renders empty, e.g. null, None or "": both the
        // type and the index go, leaving an empty value element.
        if((sv == null ? formula == null : sv.equals(formula)) && valueStr.length() == 0) {
            rowElem.removeAttributeNode(typeAttr);
            formulaCell.setTextContent("");
            return;
        }

        // Escaped so a literal _xHHHH_ sequence in the value survives the unescaping applied when
        // the item is read back.
        String escapedSv = EscapeCodec.instance.escape(valueStr, this.buffer);
        CellEntry te = this.entries.get(index);
        if(te.plain) {
            String current = te.text;
            // The item is exactly formula: the cell is pointed at an item holding only the value,
            // reused from entriesByText when one exists.
            if(formula == null ? current == null : formula.equals(current)) {
                CellEntry existing = this.entriesByText.get(escapedSv);
                if(existing == null) {
                    Element newItem = this.document().createElement(XmlNames.instance.sharedItem);
                    Element typeElem = this.document().createElement(XmlNames.instance.type);
                    typeElem.setTextContent(escapedSv);
                    newItem.appendChild(typeElem);
                    String joined = this.indexToString(this.entryCount);
                    CellEntry newEntry = new CellEntry(newItem, joined, this.buffer);
                    this.entries.add(newEntry);
                    this.sheetData().appendChild(newEntry.element);
                    formulaCell.setTextContent(joined);
                    ++this.entryCount;
                    this.entriesByText.put(escapedSv, newEntry);
                    return;
                }

                formulaCell.setTextContent(existing.index);
                return;
            }

            // Precondition: formula occurs in te.text, otherwise indexOf gives -1 and substring
            // throws. Only the first occurrence is replaced, e.g. "Total {x} of {x}" with formula
            // "{x}" and value 5 becomes "Total 5 of {x}".
            int pos = te.text.indexOf(formula);
            String newString = (new StringBuilder()).append(te.text.substring(0, pos)).append(escapedSv).append(te.text.substring(pos + formula.length())).toString();
            CellEntry existing = this.entriesByText.get(newString);
            if(existing == null) {
                Element newItem = this.document().createElement(XmlNames.instance.sharedItem);
                Element typeElem = this.document().createElement(XmlNames.instance.type);
                typeElem.setTextContent(newString);
                newItem.appendChild(typeElem);
                String joined = this.indexToString(this.entryCount);
                CellEntry newEntry = new CellEntry(newItem, joined, this.buffer);
                this.entries.add(newEntry);
                this.sheetData().appendChild(newEntry.element);
                formulaCell.setTextContent(joined);
                ++this.entryCount;
                this.entriesByText.put(newString, newEntry);
                return;
            }

            formulaCell.setTextContent(existing.index);
            return;
        }

        // Multi-child items keep their formatting: the item is deep-cloned, appended as a new
        // item, and formula is replaced inside the clone's type children only, leaving the
        // original item shared by other cells untouched.
        String ref = this.indexToString(this.entryCount);
        CellEntry newSharedItem = new CellEntry(XmlElements.asElement(DocxXmlUtils.asNode(te.element.cloneNode(true))), ref, this.buffer);
        this.entries.add(newSharedItem);
        this.sheetData().appendChild(newSharedItem.element);
        ArrayList typeElems = newSharedItem.getChildren();
        DocxXmlUtils.replaceText(typeElems, formula, escapedSv, false, this.buffer);

        // drop runs left empty by the replacement
        for(int i = typeElems.size() - 1; i >= 0; --i) {
            Element node = (Element)typeElems.get(i);
            String content = node.getTextContent();
            if(content != null && content.equals("")) {
                // The emptied element's parent, not the element itself, is removed from its own
                // parent, so the whole run with its formatting disappears.
                Node gp = node.getParentNode();
                gp.getParentNode().removeChild(gp);
            }
        }

        // entryCount is raised before reading back so si names the new item; getSharedString then
        // joins and caches its text, which becomes the entriesByText key.
        formulaCell.setTextContent(ref);
        ++this.entryCount;
        int si = this.entryCount - 1;
        String newText = this.getSharedString(si);
        this.entriesByText.put(newText, newSharedItem);
    }

    /**
     * Writes rawValue into a cell element. Numbers and positive dates go into the value child as
     * plain text with t removed, or t set to e and "#NUM!" written for NaN and infinity. Other
     * values rendering non-empty are stored as shared items, reusing a match from entriesByText,
     * and the value child gets the item's index. Values rendering empty remove the type and value
     * child only when the cell had a t attribute.
     */
    public final void setCellValue(Element cell, Object rawValue) {
        boolean blank = this.isEmptyValue(rawValue);
        boolean nonFinite = !blank && isNonFiniteNumber(rawValue);
        String valueStr = nonFinite?"#NUM!":this.toCellString(rawValue);
        Attr typeAttr = cell.getAttributeNode("t");
        if(blank) {
            if(valueStr.length() != 0) {
                if(typeAttr == null) {
                    // An existing t attribute is left as it is; a missing one is set to s so the
                    // value child is read as an index.
                    cell.setAttribute("t", "s");
                }

                String escapedSv = EscapeCodec.instance.escape(valueStr, this.buffer);
                CellEntry existing = this.entriesByText.get(escapedSv);
                if(existing == null) {
                    Element newString = this.document().createElement(XmlNames.instance.sharedItem);
                    Element typeElem = this.document().createElement(XmlNames.instance.type);
                    typeElem.setTextContent(escapedSv);
                    newString.appendChild(typeElem);
                    this.sheetData().appendChild(newString);
                    // The index is taken before entryCount is raised, so it names the position
                    // entries.add gives the new item.
                    String ref = this.indexToString(this.entryCount);
                    setInlineString(ref, cell);
                    CellEntry text = new CellEntry(newString, ref, this.buffer);
                    this.entries.add(text);
                    text.text = valueStr;
                    ++this.entryCount;
                    this.entriesByText.put(escapedSv, text);
                    return;
                }

                setInlineString(existing.index, cell);
                return;
            }

            // Empty text: with a t attribute the cell is reset to no type and no value child; a
            // cell without one is left unchanged.
            if(typeAttr != null) {
                cell.removeAttributeNode(typeAttr);
                Element valueTag = XmlElements.findChildNamed(DocxXmlUtils.asNode(cell), XmlNames.instance.valueTag);
                if(ElementUtil.isNotNull(valueTag)) {
                    cell.removeChild(ElementUtil.toElement(valueTag));
                    return;
                }
            }
        } else {
            if(nonFinite) {
                if(typeAttr == null) {
                    cell.setAttribute("t", "e");
                } else {
                    typeAttr.setValue("e");
                }
            } else if(typeAttr != null) {
                cell.removeAttributeNode(typeAttr);
            }

            // Reuses the value child when present, else appends a new one created by the cell's
            // own document.
            Element tag = XmlElements.findChildNamed(DocxXmlUtils.asNode(cell), XmlNames.instance.valueTag);
            if(ElementUtil.isNotNull(tag)) {
                ElementUtil.toElement(tag).setTextContent(valueStr);
                return;
            }

            Element newTag = cell.getOwnerDocument().createElement(XmlNames.instance.valueTag);
            newTag.setTextContent(valueStr);
            cell.appendChild(newTag);
        }
    }

    /**
     * Renames a value element to the formula name and removes the text index from it. When the
     * parent cell has the cell-type attribute, the element still holds a shared index: that item's
     * text is read and the element receives it with index cut out, or "" when the text equals
     * index. Without the attribute the text is edited in place through replaceText.
     */
    public final void replaceCellText(Element entryToReplace, String index) {
        entryToReplace.getOwnerDocument().renameNode(entryToReplace, (String)null, XmlNames.instance.formula);
        Element rowElem = (Element)entryToReplace.getParentNode();
        if(rowElem.hasAttribute(XmlNames.instance.cellType)) {
            rowElem.removeAttribute(XmlNames.instance.cellType);
            String str = this.getSharedString(DocxXmlUtils.parseDecimal(entryToReplace.getTextContent()));
            if(str == null ? index == null : str.equals(index)) {
                entryToReplace.setTextContent("");
            } else {
                // Precondition: index occurs in str; only the first occurrence is cut, e.g.
                // "a{x}b" with index "{x}" gives "ab".
                int pos = str.indexOf(index);
                entryToReplace.setTextContent((new StringBuilder()).append(str.substring(0, pos)).append(str.substring(pos + index.length())).toString());
            }
        } else {
            ArrayList formulaCells = new ArrayList(1);
            formulaCells.add(entryToReplace);
            DocxXmlUtils.replaceText(formulaCells, index, "", false, this.buffer);
        }
    }

    /**
     * Points ref at a new shared item built from copies of richText imported into the
     * shared-strings document, and marks its parent cell with type s. The item is never registered
     * in entriesByText, so no later value reuses it; a plain item keeps its text, and a multi-child item
     * is joined on its first getSharedString call.
     */
    public final void setRichTextCell(Element ref, Element[] richText) {
        String index = this.indexToString(this.entryCount);
        ref.setTextContent(index);
        ((Element)ref.getParentNode()).setAttribute(XmlNames.instance.cellType, "s");
        Element newEntry = this.document().createElement(XmlNames.instance.sharedItem);

        for(int sheetEntry = 0; sheetEntry < richText.length; ++sheetEntry) {
            newEntry.appendChild(this.document().importNode(richText[sheetEntry], true));
        }

        this.sheetData().appendChild(newEntry);
        CellEntry entry = new CellEntry(newEntry, index, this.buffer);
        this.entries.add(entry);
        if(!entry.plain) entry.text = null;
        ++this.entryCount;
    }

    // Serial day number of the date, or empty when it is not positive.
    private String dateToSerial(Date date) {
        // Adding dstSavings while the date is in daylight time cancels the hour by which summer
        // local times are shifted.
        int dst = this.timeZone.inDaylightTime(date)?this.dstSavings:0;
        double dt = (double)(date.getTime() + this.epochOffset + (long)dst) / 8.64E7D;
        // Serials above 60 are kept and those in (0, 60] are lowered by one, e.g. 61.5 stays
        // "61.5" and 10.0 becomes "9.0"; 0 or less gives "", which callers treat as text.
        return dt > 60.0D?Double.toString(dt):(dt > 0.0D?Double.toString(dt - 1.0D):"");
    }

    private String dateToSerial(java.sql.Date date) {
        // Integer division keeps whole days only, so the time of day is dropped; the same rule of
        // 60 follows, e.g. 61 stays "61" and 10 becomes "9".
        long dt = (date.getTime() + this.sqlEpochOffset) / 86400000L;
        return dt > 60L?this.indexToString((int)dt):(dt > 0L?this.indexToString((int)dt - 1):"");
    }

    /**
     * Renders rawValue as cell text, looping to unwrap nested Some values, e.g. Some(Some(2))
     * gives "2". Doubles and floats use Java's toString, so 1.0 gives "1.0"; null and None give
     * ""; dates give their serial when positive and their own toString otherwise; any other type
     * uses toString.
     */
    private String toCellString(Object rawValue) {
        while(true) {
            if(rawValue instanceof Double) {
                return Double.toString(BoxesRunTime.unboxToDouble(rawValue));
            }

            if(rawValue instanceof Float) {
                return Float.toString(BoxesRunTime.unboxToFloat(rawValue));
            }

            if(None$.MODULE$.equals(rawValue) || rawValue == null) {
                return "";
            }

            if(rawValue instanceof BigInt) {
                return ((BigInt)rawValue).toString();
            }

            if(rawValue instanceof BigInteger) {
                return ((BigInteger)rawValue).toString();
            }

            if(rawValue instanceof BigDecimal) {
                return ((BigDecimal)rawValue).toString();
            }

            if(rawValue instanceof scala.math.BigDecimal) {
                return ((scala.math.BigDecimal)rawValue).toString();
            }

            if(rawValue instanceof Integer) {
                return Integer.toString(BoxesRunTime.unboxToInt(rawValue));
            }

            if(rawValue instanceof Long) {
                return Long.toString(BoxesRunTime.unboxToLong(rawValue));
            }

            if(rawValue instanceof Integer) {
                return ((Integer)rawValue).toString();
            }

            if(rawValue instanceof Long) {
                return ((Long)rawValue).toString();
            }

            if(rawValue instanceof java.sql.Date) {
                java.sql.Date sqlDate = (java.sql.Date)rawValue;
                String s = this.dateToSerial(sqlDate);
                return s.isEmpty()?sqlDate.toString():s;
            }

            if(rawValue instanceof Date) {
                Date date = (Date)rawValue;
                String s = this.dateToSerial(date);
                return s.isEmpty()?date.toString():s;
            }

            if(!(rawValue instanceof Some)) {
                return rawValue.toString();
            }

            rawValue = ((Some)rawValue).get();
        }
    }

    // True for values that are not numbers or positive dates and are therefore stored as text.
    private boolean isEmptyValue(Object rawValue) {
        // Unwraps Some like toCellString, so Some(3) counts as numeric; null, None, strings and
        // dates whose serial is 0 or less return true.
        while(true) {
            boolean numeric;
            if(rawValue instanceof Long) {
                numeric = true;
            } else if(rawValue instanceof Integer) {
                numeric = true;
            } else if(rawValue instanceof Short) {
                numeric = true;
            } else if(rawValue instanceof Byte) {
                numeric = true;
            } else if(rawValue instanceof Double) {
                numeric = true;
            } else if(rawValue instanceof Float) {
                numeric = true;
            } else if(rawValue instanceof BigInt) {
                numeric = true;
            } else if(rawValue instanceof BigInteger) {
                numeric = true;
            } else if(rawValue instanceof BigDecimal) {
                numeric = true;
            } else if(rawValue instanceof scala.math.BigDecimal) {
                numeric = true;
            } else {
                numeric = false;
            }

            if(numeric) {
                return false;
            }

            if(rawValue instanceof java.sql.Date) {
                return this.dateToSerial((java.sql.Date)rawValue).isEmpty();
            }

            if(rawValue instanceof Date) {
                return this.dateToSerial((Date)rawValue).isEmpty();
            }

            if(!(rawValue instanceof Some)) {
                break;
            }

            rawValue = ((Some)rawValue).get();
        }

        return true;
    }

    /**
     * Only boxed Double and Float can be NaN or infinite; every other type gives false.
     */
    private static boolean isNonFiniteNumber(Object rawValue) {
        boolean result;
        if(rawValue instanceof Double) {
            double value = BoxesRunTime.unboxToDouble(rawValue);
            result = Predef$.MODULE$.double2Double(value).isNaN() || Predef$.MODULE$.double2Double(value).isInfinite();
        } else if(rawValue instanceof Float) {
            float value = BoxesRunTime.unboxToFloat(rawValue);
            result = Predef$.MODULE$.float2Float(value).isNaN() || Predef$.MODULE$.float2Float(value).isInfinite();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sets the value child's text, creating and appending the child when the cell has none; the
     * result is BoxedUnit.UNIT or the appended node.
     */
    private static Object setInlineString(String text, Element cell) {
        Element textTag = XmlElements.findChildNamed(DocxXmlUtils.asNode(cell), XmlNames.instance.valueTag);
        Object result;
        if(ElementUtil.isNotNull(textTag)) {
            ElementUtil.toElement(textTag).setTextContent(text);
            result = BoxedUnit.UNIT;
        } else {
            Element inlineTag = cell.getOwnerDocument().createElement(XmlNames.instance.valueTag);
            inlineTag.setTextContent(text);
            result = cell.appendChild(inlineTag);
        }

        return result;
    }

    /**
     * Takes the first source for the shared-strings content type; with none, entries start empty
     * and the shared-string root is never loaded.
     */
    public CellWriter(Function1<String, scala.collection.Iterable<DocumentSource>> docs) {
        this.part = ((TraversableLike)docs.apply(ContentTypes.instance.sharedStringsType)).headOption();
        this.groupsByHash = new HashMap<>();
        this.entriesByText = new HashMap<>();
        this.buffer = new StringBuilder(4096);
        this.scratch = new char[10];
        ArrayList loaded;
        if(this.part.isDefined()) {
            ArrayList items = new ArrayList<>();
            // Calling sheetData() here loads the root and sets bit 1, so later appends go to the
            // same element.
            DocxXmlUtils.instance.collectByName(this.sheetData(), XmlNames.instance.sharedItem, items);
            ArrayList list = new ArrayList<>(items.size());

            for(int i = 0; i < items.size(); ++i) {
                // Index text i for item i, the same text cells store to refer to it.
                list.add(new CellEntry((Element)items.get(i), this.indexToString(i), this.buffer));
            }

            loaded = list;
        } else {
            loaded = new ArrayList<>(0);
        }

        this.entries = loaded;
        this.entryCount = this.entries.size();
        this.timeZone = TimeZone.getDefault();
        this.dstSavings = this.timeZone.getDSTSavings();
        // new Date(0, 0, -1) is local midnight two days before 1 January 1900, from the deprecated
        // constructor's 1900-based year and lenient day; negating its time gives the shift from
        // the Java epoch to that day.
        this.epochOffset = -(new Date(0, 0, -1)).getTime();
        // Two hours earlier plus dstSavings makes this offset larger than epochOffset, so integer
        // division of a date at local midnight lands on its day even when daylight saving moves it
        // by an hour.
        this.sqlEpochOffset = -(new Date(0, 0, -1, -2, 0)).getTime() + (long)this.dstSavings;
    }

    /**
     * One shared-string item: index is its position as text, text its readable text once known,
     * and group the StringGroup used to join a multi-child item.
     */
    public final class CellEntry {
        final Element element;
        String text;
        String index;
        final boolean plain;
        private ArrayList<Element> children;
        Option<StringGroup> group;
        private volatile boolean childrenLoaded;

        /**
         * Loads the type-named descendants once under the entry's lock; childrenLoaded is written
         * after children, so the volatile read in getChildren also sees the list.
         */
        private ArrayList loadChildren() {
            synchronized(this) {
                if(!this.childrenLoaded) {
                    this.children = DocxXmlUtils.instance.findElementsByName(this.element, XmlNames.instance.type);
                    this.childrenLoaded = true;
                }

                return this.children;
            }
        }

        public final ArrayList<Element> getChildren() {
            return this.childrenLoaded ? this.children : this.loadChildren();
        }

        public CellEntry(Element element, String index, StringBuilder buffer) {
            this.element = element;
            this.group = (Option)None$.MODULE$;
            this.index = index;
            // Plain means no children or exactly one child; only then is text read eagerly,
            // unescaped from the whole element, while other items leave text null until
            // getSharedString joins them.
            this.plain = !element.hasChildNodes() || element.getFirstChild().equals(element.getLastChild());
            if(this.plain) {
                this.text = EscapeCodec.instance.unescape(element.getTextContent(), buffer);
            }

        }
    }

    /**
     * Child texts of a multi-child item and their concatenation, built once in the shared buffer,
     * which is cleared afterwards.
     */
    public final class StringGroup {
        private final String[] strings;
        final String joined;

        /**
         * Element-wise equality allowing nulls; arrays of different length never match.
         */
        public final boolean matches(String[] oStrings) {
            if(this.strings.length == oStrings.length) {
                int len = this.strings.length;
                int idx = 0;

                while(true) {
                    if(idx >= len) {
                        return true;
                    }

                    String mine = this.strings[idx];
                    String theirs = oStrings[idx];
                    if(mine == null?theirs != null:!mine.equals(theirs)) {
                        break;
                    }

                    ++idx;
                }
            }

            return false;
        }

        public StringGroup(String[] strings, StringBuilder buffer) {
            this.strings = strings;
            for(int i = 0; i < strings.length; ++i) {
                buffer.append(strings[i]);
            }
            this.joined = buffer.toString();
            buffer.setLength(0);
        }
    }
}
