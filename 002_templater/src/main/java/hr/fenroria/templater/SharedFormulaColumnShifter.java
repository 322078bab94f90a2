/*
 * Function applied to each CellFormula that shares the range held in an ObjectRef, when that range
 * gains columns. It first moves or grows the formula's own reference and its referenced ranges as
 * the column shifters do. It then walks sibling elements starting from the formula's parent
 * element. For each of span steps it rewrites the formula text with a growing row count, removes
 * the value child and, for a shared formula, drops the ref attribute. Formulas that do not share
 * the range are left untouched.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.Dom.DomUtil;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class SharedFormulaColumnShifter extends AbstractFunction1<CellFormula, BoxedUnit> implements Serializable {
    /**
     * Mutable reference cell holding the target range, read when the function is applied.
     */
    private final ObjectRef rangeRef;
    private final int shift;
    /**
     * Number of sibling elements to rewrite, and the divisor that turns the shift into a per-step
     * row count.
     */
    private final int span;

    @Override
    public final BoxedUnit apply(CellFormula formula) {
        CellRef ref;
        // Only formulas whose shared range matches the current target are processed; all others
        // return Unit immediately.
        if (formula.matchesSharedRange((CellRef) this.rangeRef.elem)) {
            ref = (CellRef) this.rangeRef.elem;
            int shift = this.shift;
            int span = this.span;
            int change = shift;
            CellRef range = ref;
            if (formula.ownFormula.isDefined()) {
                ref = (CellRef) formula.ownFormula.get();
                if (ref.isAbove(range)) {
                    ref.moveColumns(change);
                    formula.dirty = true;
                } else if (ref.overlaps(range)) {
                    ref.growBy(0, change);
                    formula.dirty = true;
                }
            }
            int i = 0;
            while (i < formula.referencedFormulas.length) {
                ref = formula.referencedFormulas[i];
                i++;
                if (ref.isAbove(range)) {
                    ref.moveColumns(change);
                    formula.dirty = true;
                } else if (ref.overlaps(range) && !ref.containsRange(range)) {
                    ref.growBy(0, change);
                    formula.dirty = true;
                }
            }
            // Integer division: shift 6 with span 3 gives 2, shift 3 with span 3 gives 1, and a
            // span of 0 throws ArithmeticException.
            int skipRows = change / span;
            // Kept in an ObjectRef so that MissingFormulaThrower receives the same cell and can
            // see the element it refers to.
            ObjectRef formulaElement = ObjectRef.create(formula.getParentElement());
            int rowCount = skipRows;
            // Number of siblings to step over per rewrite; it stays 1 when each step covers one
            // row.
            int stride = 1;
            if (skipRows != 1) {
                // count the siblings up to the formula whose reference starts at the shifted column
                Element pref = (Element) formulaElement.elem;
                // Column-name prefix computed from the parsed reference's wholeRow plus the target
                // width, which siblings are compared against.
                String refWithRow = CellRef.columnName(CellRef.parseAddress(((Element) formulaElement.elem).getAttribute(XmlNames.instance.refAttr)).wholeRow + range.width());
                boolean foundRow = false;
                // Searches at most skipRows siblings; stride ends as the distance to the first
                // sibling whose reference starts with that prefix.
                while (!foundRow && stride <= skipRows) {
                    ElementUtil elementUtil = ElementUtil.INSTANCE;
                    DomUtil domUtil = DomUtil.instance;
                    DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                    // When no next sibling exists, the MissingFormulaThrower fallback is passed to
                    // orElse instead.
                    pref = ElementUtil.orElse(DomUtil.nextElement(DocxXmlUtils.asNode((Node) pref)), new MissingFormulaThrower(formulaElement));
                    if (pref.getAttribute(XmlNames.instance.refAttr).startsWith(refWithRow)) {
                        foundRow = true;
                    } else {
                        stride++;
                    }
                }
                if (!foundRow) {
                    // The message ends with the ref attribute of the starting element.
                    throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find formula for ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{((Element) formulaElement.elem).getAttribute(XmlNames.instance.refAttr)})));
                }
            }
            // The steps start from the formula's own element, and each step first moves stride
            // siblings forward, so the starting element itself is never rewritten.
            int iteration = 0;
            while (iteration < span) {
                iteration++;
                for (int k = 0; k < stride; k++) {
                    ElementUtil elementUtil = ElementUtil.INSTANCE;
                    DomUtil domUtil = DomUtil.instance;
                    DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                    formulaElement.elem = ElementUtil.same(DomUtil.nextElement(DocxXmlUtils.asNode((Node) (Element) formulaElement.elem)));
                }
                DomUtil domUtil = DomUtil.instance;
                DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                Element formElement = DomUtil.requireChild(DocxXmlUtils.asNode((Node) (Element) formulaElement.elem), XmlNames.instance.formulaTag);
                // Example: with skipRows 2 and span 3, the three rewritten elements receive row
                // counts 2, 4 and 6.
                formElement.setTextContent(formula.render(range, rowCount));
                rowCount += skipRows;
                domUtil = DomUtil.instance;
                docxXmlUtils = DocxXmlUtils.instance;
                Element cellEl = DomUtil.firstChildNamed(DocxXmlUtils.asNode((Node) (Element) formulaElement.elem), XmlNames.instance.valueTag);
                ElementUtil elementUtil = ElementUtil.INSTANCE;
                // The value child is removed only after the formula text has been rewritten.
                if (ElementUtil.isPresent(cellEl)) {
                    elementUtil = ElementUtil.INSTANCE;
                    ElementUtil.same(cellEl).getParentNode().removeChild(ElementUtil.same(cellEl));
                    Attr attr = ((Element) formulaElement.elem).getAttributeNode(XmlNames.instance.typeAttr);
                    if (attr == null) {
                        BoxedUnit unit = BoxedUnit.UNIT;
                    } else {
                        String value = attr.getValue();
                        // A type attribute equal to "e" is removed together with the value child;
                        // any other type attribute is kept.
                        if (value != null && value.equals("e")) {
                            ((Element) formulaElement.elem).removeAttributeNode(attr);
                        } else {
                            BoxedUnit unit = BoxedUnit.UNIT;
                        }
                    }
                } else {
                    BoxedUnit unit = BoxedUnit.UNIT;
                }
                // The ref attribute is removed from each rewritten formula child whenever the
                // formula is marked shared.
                if (formula.isShared) {
                    formElement.removeAttribute("ref");
                }
            }
        }
        return BoxedUnit.UNIT;
    }

    public SharedFormulaColumnShifter(ObjectRef rangeRef, int shift, int span) {
        super();
        this.rangeRef = rangeRef;
        this.shift = shift;
        this.span = span;
    }
}
