/*
 * Locates the formula elements inside a chart's text, category and value sections, and rewrites
 * the sheet names held by those formulas and by the pivot source. renderCells drives the work: it
 * gets the formulas from findTemplateCells and rewrites each one that names a sheet, using the
 * shared buffer. It then calls replaceSheetName for the pivot source name. Every method is static;
 * the private constructor runs once from the static block, only to set INSTANCE.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.immutable.Set;

 final class CellFinder {
    public static CellFinder INSTANCE;

    static {
        new CellFinder();
    }

    // Collects the formula elements of the chart references found under root
    public static ArrayList<Element> findTemplateCells(Element root) {
        final Set expectedChartNames = (Set) Predef$.MODULE$.Set()
                .apply(Predef$.MODULE$.wrapRefArray((Object[]) new String[]{
                        XmlTags.INSTANCE.chartTextTag,
                        XmlTags.INSTANCE.chartCategoryTag,
                        XmlTags.INSTANCE.chartValueTag}));
        final ArrayList<Element> sections = new ArrayList<Element>();
        // This first pass gathers the chart sections; the reference and formula searches below run
        // only inside them.
        DocxXmlUtils.INSTANCE.collectDescendantsByNames(root, expectedChartNames, sections);
        final ArrayList<Element> numRefs = new ArrayList<Element>();
        // numRef and strRef elements go into one list with all numRef elements first, so the
        // result lists number formulas before string ones.
        DocxXmlUtils.INSTANCE.collectByName(sections, XmlTags.INSTANCE.numRefTag, numRefs);
        DocxXmlUtils.INSTANCE.collectByName(sections, XmlTags.INSTANCE.strRefTag, numRefs);
        final ArrayList<Element> resultFormulas = new ArrayList<Element>(numRefs.size());
        for (int ridx = 0; ridx < numRefs.size(); ridx++) {
            final Element formula = DomUtil.Finder.firstChildNamed( DocxXmlUtils.asNode(numRefs.get(ridx)),
                    XmlTags.INSTANCE.chartFormulaTag );
            // A reference without a formula child is skipped, so the result can be shorter than
            // numRefs.
            if (ElementUtil.isPresent(formula))
                resultFormulas.add(ElementUtil.same(formula));
        }
        return resultFormulas;
    }
    public static void replaceSheetName(Element root, String sheetName, String newName) {
        final Element pivot = DomUtil.Finder.firstChildNamed( DocxXmlUtils.asNode(root),
                XmlTags.INSTANCE.pivotSourceTag);
        if (ElementUtil.isPresent(pivot)) {
            final Element refName = DomUtil.Finder.firstChildNamed( DocxXmlUtils.asNode(ElementUtil.same(pivot)),
                    XmlTags.INSTANCE.chartNameTag);
            if (ElementUtil.isPresent(refName)) {
                // The sheet name sits between the first ']' (93) and the last '!' (33)
                final String txt = ElementUtil.same(refName).getTextContent();
                final int indexRedir = txt.indexOf(93);
                final int indexId = txt.lastIndexOf(33);
                // Example: "[1]Sheet1!$A$1" gives id "Sheet1", and renamed to "Data" it becomes
                // "[1]Data!$A$1". Without a ']', indexOf gives -1 and the name starts at index 0.
                final String id = txt.substring(indexRedir + 1, indexId);
                // Only an exact, case-sensitive match is rewritten; any other name leaves the text
                // unchanged.
                if (id.equals(sheetName))
                    ElementUtil.same(refName).setTextContent(
                            new StringBuilder().append((Object)txt.substring(0, indexRedir + 1)).append((Object)newName)
                                    .append((Object)txt.substring(indexId)).toString());
            }
        }
    }
    // Renames the sheet references in the chart formulas of target from one sheet to another
    public static void renderCells(TemplateSource target, SheetTemplate context, TemplateSource from, TemplateSource to, StringBuilder buffer)
    {
        final ArrayList<Element> cellRanges = findTemplateCells(target.getRootElement());
        for (int rangeIdx = 0; rangeIdx < cellRanges.size(); rangeIdx++) {
            final Element endRef = cellRanges.get(rangeIdx);
            String f = endRef.getTextContent();
            // Formulas in which no reference is found are left as they are.
            final Option<String> repl = ReferenceMatcher.findReference(f);
            if (repl instanceof Some) {
                final String refName = context.resolveName(((Some<String>) repl).x(), from.name, to.name);
                // The buffer is shared, so it is cleared before each formula is built.
                buffer.setLength(0);
                buffer.append(CellRange.quoteSheetName(refName));
                // Keep everything from the last '!' onwards
                buffer.append(f, f.lastIndexOf(33), f.length());
                endRef.setTextContent(buffer.toString());
            }

        }
        // The pivot source name is resolved from the sheet name of from, not from any formula
        // text.
        final String refName = context.getSheetNameOf(from.name);
        final String newName = context.resolveName(refName, from.name, to.name);
        replaceSheetName(target.getRootElement(), refName, newName);

    }

    private CellFinder() {
        INSTANCE = this;
    }
}
