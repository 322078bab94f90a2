/*
 * For one sheet, selects the template cells and reference tuples belonging to it and derives the
 * bounding cell range of those references. It then renders blocks for that range through the
 * owning templater's renderer and appends them as a ResizedPart to a list owned by the caller.
 * When singleRow is set, the full arrays are used without filtering. If any cell has the
 * whole-column flag, the range runs over every sheet row instead of only the reference rows. The
 * boxed return value is the list's add result.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Array$;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.Tuple4;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CandidateBuilder extends AbstractFunction1<DocumentSource, Object> implements Serializable {
    private final XmlTemplater $outer;
    private final int depth;
    private final TemplateCell[] nodes;
    private final boolean singleRow;
    private final Tuple2[] tuples;
    private final ArrayList results;

    @Override
    public final Object apply(DocumentSource v1) {
        DocumentSource sheet = (DocumentSource) v1;
        // Cells are narrowed to this sheet only when several rows are involved. allInTable must be
        // non-empty, because its first cell supplies the anchor element.
        TemplateCell[] allInTable = this.singleRow ? this.nodes
                : (TemplateCell[]) Predef$.MODULE$.refArrayOps((Object[]) this.nodes).filter(new MatchBoundKeyFunction(sheet));
        Tuple2[] references = this.singleRow ? this.tuples
                : (Tuple2[]) Predef$.MODULE$.refArrayOps((Object[]) this.tuples).filter(new MatchTupleKeyFunction(sheet));
        // The anchor comes from the first cell's text state; if that is absent,
        // ThrowRowNotFoundFunction is the fallback.
        Element element = ElementUtil.orElse(allInTable[0].cellState.getText(), new ThrowRowNotFoundFunction());
        int[] columnIds = (int[]) Predef$.MODULE$.refArrayOps((Object[]) references)
                .map(new ExtractSecondCoordFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));
        int[] rowIds = (int[]) Predef$.MODULE$.refArrayOps((Object[]) references)
                .map(new ExtractFirstCoordFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));
        // min and max throw on an empty array, so at least one reference must match this sheet.
        Tuple4 bounds = new Tuple4(Predef$.MODULE$.intArrayOps(columnIds).min((Ordering) Ordering.Int$.MODULE$),
                Predef$.MODULE$.intArrayOps(columnIds).max((Ordering) Ordering.Int$.MODULE$),
                Predef$.MODULE$.intArrayOps(rowIds).min((Ordering) Ordering.Int$.MODULE$),
                Predef$.MODULE$.intArrayOps(rowIds).max((Ordering) Ordering.Int$.MODULE$));
        int colMin = BoxesRunTime.unboxToInt(bounds._1());
        int colMax = BoxesRunTime.unboxToInt(bounds._2());
        int rowMin = BoxesRunTime.unboxToInt(bounds._3());
        int rowMax = BoxesRunTime.unboxToInt(bounds._4());
        String colLow = CellRefs.MODULE$.columnLabel(colMin);
        String colHigh = CellRefs.MODULE$.columnLabel(colMax);
        CellRange2 range;
        if (Predef$.MODULE$.refArrayOps((Object[]) allInTable).exists(new WholeColumnFlagFunction())) {
            // Range runs from row 1 down to the last row element of the sheet.
            ArrayList rows = XmlElements.childElementsNamed(DocxXmlUtils.asNode(element.getParentNode()), XmlNames.MODULE$.row);
            // The parent of the anchor is searched for row children, and the last one found sets
            // the bottom row, so at least one row must exist.
            Element lastRow = (Element) rows.get(rows.size() - 1);
            // The row number is read from the attribute named by XmlNames.refAttr and parsed as a
            // decimal.
            int lastRowNumber = DocxXmlUtils.parseDecimal(lastRow.getAttribute(XmlNames.MODULE$.refAttr));
            range = CellRefs.MODULE$.parseAnyRange(sheet,
                    new scala.collection.mutable.StringBuilder().append((Object) colLow).append((Object) "1:")
                    .append((Object) colHigh).append(BoxesRunTime.boxToInteger(lastRowNumber)).toString());
        } else {
            // For example, labels X and Y with rows 3 and 7 build the string X3:Y7.
            range = CellRefs.MODULE$.parseAnyRange(sheet,
                    new scala.collection.mutable.StringBuilder().append((Object) colLow)
                    .append(BoxesRunTime.boxToInteger(rowMin)).append((Object) ":").append((Object) colHigh)
                    .append(BoxesRunTime.boxToInteger(rowMax)).toString());
        }
        // results is shared with the caller and mutated here; depth passes straight to
        // renderBlocks.
        return BoxesRunTime.boxToBoolean(this.results.add(new XmlTemplater.ResizedPart(sheet,
                this.$outer.renderer.renderBlocks(allInTable, sheet, element, range, this.depth))));
    }

    public CandidateBuilder(XmlTemplater $outer, int depth, TemplateCell[] nodes, boolean singleRow, Tuple2[] tuples, ArrayList results) {
        if ($outer == null) {
            throw new NullPointerException();
        }
        this.$outer = $outer;
        this.depth = depth;
        this.nodes = nodes;
        this.singleRow = singleRow;
        this.tuples = tuples;
        this.results = results;
    }
}
