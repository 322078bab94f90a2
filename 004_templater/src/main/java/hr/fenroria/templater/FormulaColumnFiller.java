/*
 * Applies a column offset of amount around an anchor range to one formula cell. First, the cell's
 * shared range and references are moved when they lie right of the anchor or resized when they
 * overlap it, and each change marks the cell dirty. Then the next amount sibling cells each
 * receive a rewritten copy of the formula in which references touching the anchor are offset by
 * that sibling's distance. Each copy also loses its first cached value element and, for shared
 * formulas, its sharing attributes.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class FormulaColumnFiller extends AbstractFunction implements Mapper {
    /**
     * The holder's value is the anchor range, and amount is both the column shift and the number
     * of sibling cells filled.
     */
    private final LazyStringSetHolder holder;
    private final int amount;

    @Override
    public final Object apply(Object o) {
        FormulaCell input = (FormulaCell) o;
        FormulaColumnFiller self = this;
        CellRange range = (CellRange) self.holder.value;
        int amount = self.amount;
        CellRange anchor = range;
        FormulaCell cell = input;
        // Only a shared formula has a shared range to adjust: it is moved by amount when it lies
        // right of the anchor, and otherwise resized by (0, amount) when it overlaps the anchor.
        if (input.sharedRef.isShared()) {
            CellRange sharedRange;
            if ((sharedRange = cell.sharedRef.getRange()).isRightOf(anchor)) {
                sharedRange.moveColumns(amount);
                cell.dirty = true;
            } else if (sharedRange.overlaps(anchor)) {
                sharedRange.resize(0, amount);
                cell.dirty = true;
            }
        }
        int index = 0;
        while (index < cell.references.length) {
            CellRange reference = cell.references[index];
            index++;
            // References right of the anchor are moved, and references that overlap without lying
            // inside it are resized. References fully inside the anchor are left here; they are
            // offset per copied cell below.
            if (reference.isRightOf(anchor)) {
                reference.moveColumns(amount);
                cell.dirty = true;
                continue;
            }
            if (reference.overlaps(anchor) && !reference.isWithin(anchor)) {
                reference.resize(0, amount);
                cell.dirty = true;
            }
        }
        // Rewrite the formula of each following cell, offsetting column references by its distance
        Element element = cell.getParent();
        // i1 runs from 1 to amount and serves as the distance of the current sibling, so the first
        // following cell gets offset 1.
        int i1 = 0;
        while (i1 < amount) {
            i1++;
            ElementOps ops = ElementOps.MODULE$;
            XmlNodes nodes = XmlNodes.MODULE$;
            DomUtil dom = DomUtil.MODULE$;
            // Each pass steps one sibling to the right, so filling amount cells reads amount
            // consecutive following siblings.
            element = ElementOps.wrap(XmlNodes.nextElementSibling(DomUtil.toNode(element)));
            XmlNodes nodes2 = XmlNodes.MODULE$;
            DomUtil dom2 = DomUtil.MODULE$;
            Element element1;
            Element element2 = element1 = XmlNodes.requireChildNamed(DomUtil.toNode(element), XmlNames.MODULE$.formulaTag);
            int column = i1;
            CellRange area = anchor;
            FormulaCell current = cell;
            StringBuilder builder = new StringBuilder(current.formula.length());
            int tokenIndex = 0;
            // Tokens are replayed in order. Non-reference tokens keep their raw text, and only
            // reference tokens within or overlapping the area have their columns offset.
            while (tokenIndex < current.tokens.size()) {
                FormulaCell.Token token = current.tokens.get(tokenIndex);
                tokenIndex++;
                Optional tokenReference;
                if ((tokenReference = token.reference) instanceof Box) {
                    Box box;
                    // A reference that is neither within nor overlapping the area is reformatted
                    // with formatReference when both of its row ends are relative; otherwise it
                    // keeps its raw text.
                    if (!((CellRange) (box = (Box) tokenReference).value).isWithin(area) && !((CellRange) box.value).overlaps(area)) {
                        if (!((CellRange) box.value).rowAbsolute && !((CellRange) box.value).endRowAbsolute) {
                            builder.append(((CellRange) box.value).formatReference());
                            continue;
                        }
                        builder.append(token.rawText);
                        continue;
                    }
                    CellRange referenced = (CellRange) box.value;
                    int offset = column;
                    CellRange target = referenced;
                    String startName = referenced.startColumn;
                    String endName = target.endColumn;
                    // A reference whose start and end coincide in column, row and absolute flags
                    // is written as one cell; anything else is written as start:end. In the range
                    // form, an absolute column keeps its original letters and a relative column is
                    // renamed from its index plus the offset. For example, with offset 2, relative
                    // columns at indexes 3 and 4 become the names for indexes 5 and 6. Rows are
                    // written unchanged in both forms.
                    builder.append((startName == null ? endName == null : startName.equals(endName))
                            && target.startRow == target.endRow
                            && target.columnAbsolute == target.endColumnAbsolute
                            && target.rowAbsolute == target.endRowAbsolute
                            ? new StringAppender().append(target.columnAbsolute ? "$" : "").append(RangeParser.MODULE$.columnName(target.startColumnIndex + offset))
                            .append(target.rowAbsolute ? "$" : "").append(Integer.valueOf(target.startRow)).toString()
                            : new StringAppender()
                            .append(target.columnAbsolute ? new StringAppender().append("$").append(target.startColumn).toString() : RangeParser.MODULE$.columnName(target.startColumnIndex + offset))
                            .append(target.rowAbsolute ? "$" : "").append(Integer.valueOf(target.startRow)).append(":")
                            .append(target.endColumnAbsolute ? new StringAppender().append("$").append(target.endColumn).toString()
                            : RangeParser.MODULE$.columnName(target.endColumnIndex + offset)).append(target.endRowAbsolute ? "$" : "").append(Integer.valueOf(target.endRow))
                            .toString());
                    continue;
                }
                builder.append(token.rawText);
            }
            // Setting the text content replaces whatever formula text the sibling held before.
            element2.setTextContent(builder.toString());
            XmlNodes nodes3 = XmlNodes.MODULE$;
            DomUtil dom3 = DomUtil.MODULE$;
            ArrayList list;
            // The first cached value element is removed, and only in that case is a type attribute
            // equal to "e" also cleared.
            if ((list = XmlNodes.childElementsNamed(DomUtil.toNode(element), XmlNames.MODULE$.valueTag)).size() > 0) {
                ((Node) list.get(0)).getParentNode().removeChild((Node) list.get(0));
                String attribute = element.getAttribute(XmlNames.MODULE$.typeAttr);
                if (attribute != null && attribute.equals("e")) {
                    element.removeAttribute(XmlNames.MODULE$.typeAttr);
                }
            }
            // For a shared source formula, removing si, ref and t leaves each copied formula
            // standing on its own text.
            if (cell.shared) {
                element1.removeAttribute("si");
                element1.removeAttribute("ref");
                element1.removeAttribute("t");
            }
        }
        return UnitValue.value;
    }

    public FormulaColumnFiller(LazyStringSetHolder holder, int amount) {
        super();
        this.holder = holder;
        this.amount = amount;
    }
}
