/*
 * Binds one template tag to the XML node that holds it in a spreadsheet part, and writes results
 * back into that node. The constructor looks up row and field data by the parent's reference and
 * picks a supplier for the cell position. It then builds the name path from the tag arguments
 * followed by the row context's sqrefs. enterName extends or rewrites that path as named scopes
 * are entered. setValue writes text and may rename a table header column, and insertImage clears
 * the cell and appends a one-cell image anchor to the drawing part.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.CellRange2.IndexedCell;
import hr.fenroria.templater.WorkbookTemplater.ImagePart;

import scala.Array$;
import scala.Function0;
import scala.Function1;
import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.collection.Seq;
import scala.collection.immutable.StringOps;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class TemplateCell implements Cursor {
    /**
     * The tag being processed; its openTag, closeTag and arguments supply the sheet name, the
     * field names and the start of namePath.
     */
    public final TagInfo context;
    final Element element;
    public final DocumentSource sheet;
    private final CellWriter cellRegistry;
    public final String sheetName;
    public final RowContext cellState;
    /**
     * Yields the current cell position; it is taken from a NodeValue when there is one, otherwise
     * CellInfoFactory builds it from the parent's reference attribute.
     */
    final Function0<IndexedCell> infoSupplier;
    /**
     * Holds the arguments followed by the sqrefs; while inNamedScope is true, the last two entries
     * are the context key and the current name.
     */
    public String[] namePath;
    /**
     * True once namePath ends in the context key and a name, so enterName overwrites the last slot
     * instead of appending.
     */
    boolean inNamedScope;
    public String currentName;
    private int depth;

    @Override
    public final int getDepth() {
        return depth;
    }

    @Override
    public final void setDepth(int i) {
        depth = i;
    }

    @Override
    public final int advance() {
        return IndexCounter.advance(this);
    }

    @Override
    public final TagInfo getTagInfo() {
        return context;
    }

    @Override
    public final String getSheetName() {
        return sheetName;
    }

    // Cell reference of the enclosing cell, or the name of the enclosing node
    public final String parentReference() {
        // For an ObservedElement, the element it wraps is taken as the parent; otherwise the DOM
        // parent node is used.
        Node parent;
        if (element instanceof ObservedElement) {
            parent = ((ObservedElement) element).element;
        } else {
            parent = element.getParentNode();
        }

        if (parent instanceof Element) {
            Element rowElement = (Element) parent;
            String nodeName = rowElement.getNodeName();
            String cellTag = XmlNames.INSTANCE.cell;
            // A cell element yields its r attribute, such as B3; any other element yields only its
            // node name.
            if (nodeName != null && nodeName.equals(cellTag)) {
                return rowElement.getAttribute("r");
            } else {
                return rowElement.getNodeName();
            }
        } else if (parent != null) {
            return parent.getNodeName();
        } else {
            // Reached only when there is no parent node at all, so a detached element throws here.
            throw new MatchError(parent);
        }
    }

    /**
     * Scans the tag arguments for an exact, case-sensitive match and stops at the first hit; an
     * empty argument list returns false.
     */
    public final boolean hasName(String name) {
        int index = 0;
        boolean found = false;
        String[] names = context.arguments;
        while (!found && index < names.length) {
            String t = names[index];
            found = name.equals(t);
            index += 1;
        }
        return found;
    }

    public final void enterName(String name, NodeStack<TemplateCell> nodeStack) {
        currentName = name;
        // The cursor is registered under the name before namePath changes.
        nodeStack.addToIndex(name, this);
        // Inside a named scope only the trailing name slot is replaced, so sibling names keep the
        // path length fixed; otherwise the context key and the name are appended. Example: [a, b]
        // becomes [a, b, key, x], and a later enterName(y) gives [a, b, key, y].
        if (inNamedScope) {
            namePath[namePath.length - 1] = name;
        } else {
            namePath = (String[]) Predef$.MODULE$.refArrayOps((Object[]) namePath).$plus$plus(Predef$.MODULE$.refArrayOps((Object[]) new String[]{ContextKeys.instance.contextKey, name}), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)));
            inNamedScope = true;
        }
    }

    public final void setValue(Object text) {
        // An ObservedElement takes the text as its node value, with null written as an empty
        // string; other elements go through the cell writer with the sheet name.
        if (element instanceof ObservedElement) {
            ObservedElement element1 = (ObservedElement) element;
            element1.setNodeValue(text == null ? "" : text.toString());
        } else {
            cellRegistry.setFormulaCachedValue(element, sheetName, text);
        }

        // Rename a table column when its placeholder sits in the header row
        if (cellState.table.isDefined() && ((RowInfo) cellState.table.get()).hasHeaderRow) {
            RowInfo rowInfo = (RowInfo) cellState.table.get();
            String x = context.openTag;
            // The tag's openTag must still be a pending placeholder key of the table.
            boolean tableMatch = !rowInfo.placeholders.isEmpty() && rowInfo.placeholders.containsKey(x);
            // Only the row at the table's start row counts as the header.
            if (tableMatch && ((RowInfo) cellState.table.get()).tableRange.startRow == cellState.getRowIndex()) {
                RowInfo rowInfo1 = (RowInfo) cellState.table.get();
                String x1 = context.openTag;
                String v = text == null ? "" : text.toString();
                String k = x1;
                RowInfo rowInfo2 = rowInfo1;
                // The placeholder is removed before the column is renamed, so each column is
                // renamed once. If the new name again contains [[ or {{, it is put back under that
                // name so a later tag can rename it again.
                Element someElement = rowInfo1.placeholders.remove(k);
                Element element1;

                if (someElement != null) {
                    Element element2 = someElement;
                    element2.setAttribute("name", v);
                    element1 = element2;
                    if (v.contains("[[") || v.contains("{{")) {
                        String key = v;
                        rowInfo2.placeholders.put(key, element1);
                    }
                }
            }
        }
    }

    /**
     * Finds the enclosing cell, parses its r reference into a column and row, clears the cell text
     * and adds the image to the drawing part through the WorkbookTemplater.
     */
    public final void insertImage(ImageInfo image, WorkbookTemplater pushUpdate) {

        XmlSupport xmlSupport = XmlSupport.instance;
        XmlElements xmlElements = XmlElements.instance;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
        Element element = this.element;
        String cellTag = XmlNames.INSTANCE.cell;
        DocxXmlUtils docxXmlUtils2 = DocxXmlUtils.instance;
        Element ancestor;
        // Throws when the tag is not nested inside a cell element.
        if ((ancestor = DocxXmlUtils.findAncestorByName(element, cellTag)) == null) {
            throw new IllegalArgumentException("Not in cell !?");
        }

        String attribute = ancestor.getAttribute("r");
        String ref = attribute;
        // A reference that cannot be parsed leads to the exception in the else branch.
        Option position = CellRefs.instance.parseCellIndex(attribute);
        if (!position.isEmpty()) {
            IndexedCell cell = (IndexedCell) position.get();

            // Clear the placeholder and add the image anchor to the drawing part
            cellRegistry.setFormulaCachedValue(element, sheetName, "");
            ImagePart imagePart = pushUpdate.addImage(image.data, sheet, image.format);

            DocxXmlUtils docxXmlUtils1 = DocxXmlUtils.instance;
            Predef$ predef = Predef$.MODULE$;
            // sizes are converted to EMU (914400 per inch)
            Element imageElement = docxXmlUtils1.parseXml(new StringOps(CellInfoFactory.INSTANCE.anchorTemplate).format((Seq) predef.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(cell.column), BoxesRunTime.boxToInteger(cell.row - 1), BoxesRunTime.boxToInteger(imagePart.index), imagePart.path, imagePart.relId, BoxesRunTime.boxToLong((long) (image.width / image.dpiX * 914400.0d)), BoxesRunTime.boxToLong((long) (image.height / image.dpiY * 914400.0d))})).getBytes()).getDocumentElement();

            // The parsed anchor belongs to its own document, so it must be imported into the
            // drawing part's document before it can be appended to that document's root.
            Node importedNode = imagePart.part.getDocument().importNode(imageElement, true);
            imagePart.part.getDocument().getDocumentElement().appendChild(importedNode);
        } else {
            throw new IllegalArgumentException(new scala.collection.mutable.StringBuilder().append((Object) "Can't find position ").append((Object) ref).toString());
        }
    }

    /**
     * Order matters: parentReference needs element to be set, and cellState must exist before
     * namePath is built from its sqrefs.
     */
    public TemplateCell(TagInfo context, Element element, DocumentSource sheet, CellWriter cellRegistry, Option<String[]> sqrefs, Function1<String, Option<RowInfo>> rowLookup, Function1<String, TemplateField[]> fieldLookup, Option<CellRange2> rangeHint) {
        this.context = context;
        this.element = element;
        this.sheet = sheet;
        this.cellRegistry = cellRegistry;
        setDepth(0);

        this.sheetName = context.openTag;

        Element a1;
        if (element instanceof ObservedElement) {
            a1 = ((ObservedElement) element).element;
        } else {
            a1 = element;
        }

        // Both lookups use the same key, the parent reference, such as a cell address.
        String s = parentReference();
        this.cellState = new RowContext(a1, (Option) rowLookup.apply(s), (TemplateField[]) fieldLookup.apply(s), sqrefs, rangeHint);
        // Without sqrefs, every field of the row context records the tag's closeTag as a name.
        if (sqrefs.isEmpty()) {
            TemplateField[] fields = cellState.cells;
            for (int i = 0; i < fields.length; i++) {
                fields[i].names.add(context.closeTag);
            }
        }

        Function0 supplier;
        // A NodeValue already carries a range supplier; otherwise one is built that reads the
        // parent's reference attribute through AttrLookup.
        if (element instanceof NodeValue) {
            NodeValue value = (NodeValue) element;
            supplier = value.rangeSupplier;
        } else {
            supplier = CellInfoFactory.INSTANCE.createInfo(element, new AttrLookup());
        }

        this.infoSupplier = supplier;

        // Concatenates arguments then sqrefs, e.g. arguments [a] and sqrefs [key, x] give [a, key,
        // x].
        String[] names = context.arguments;
        String[] sqrefNames = cellState.sqrefs;
        String[] ss = new String[names.length + sqrefNames.length];
        for (int i = 0; i < names.length; i++) {
            ss[i] = names[i];
        }
        for (int i = 0; i < sqrefNames.length; i++) {
            ss[i + names.length] = sqrefNames[i];
        }
        this.namePath = ss;
        inNamedScope = false;

        this.currentName = "";
        // With two or more sqrefs, a second-to-last entry equal to the context key means the path
        // already ends in a named scope, so its last entry becomes currentName; [a, key, x] sets
        // inNamedScope and currentName x.
        if (cellState.sqrefs.length > 1) {
            String last = namePath[namePath.length - 2];
            inNamedScope = (last == null ? ContextKeys.instance.contextKey == null : last.equals(ContextKeys.instance.contextKey));

            if (inNamedScope) {
                this.currentName = namePath[namePath.length - 1];
            } else {
                this.currentName = "";
            }
        }
    }

    /**
     * Reads the reference attribute from the element's current parent on each call, so after a
     * move it returns the new parent's attribute.
     */
    public final class AttrLookup extends AbstractFunction0<Attr> implements Serializable {
        @Override
        public final Attr apply() {
            TemplateCell cell = TemplateCell.this;
            XmlElements xmlElements = XmlElements.instance;
            DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
            Node node = cell.element.getParentNode();
            Element element1 = DocxXmlUtils.asNode(node);
            Element element2 = XmlElements.asElement(element1);
            String refAttr = XmlNames.INSTANCE.refAttr;
            return element2.getAttributeNode(refAttr);
        }
    }

    /**
     * Fallback position used when no reference attribute exists; it always yields CellRefs'
     * headerFooter value.
     */
    public static final class EmptyInfoSupplier extends AbstractFunction0<IndexedCell> implements Serializable {
        @Override
        public final Object apply() {
            return CellRefs.instance.headerFooter;
        }
    }
}
