/*
 * Handles one sheet of a repeated region. It selects the cells and reference tuples of that sheet,
 * bounds them in a range, and appends the rendered row blocks as a ResizedPart to the caller's
 * results list. If every selected cell passes HasOptionalRef, nothing is rendered: the pending
 * tables matching the sheet go to TableRegistrar instead. Otherwise the range is refined through
 * resolvePosition, or rendered across the full table width, or, at depth 1 with no visible cell,
 * left with no blocks.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Array$;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple4;
import scala.collection.mutable.LinkedHashSet;
import scala.math.Ordering;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class RegionProcessor extends AbstractFunction1<DocumentSource, Object> implements Serializable {
    public final XmlTemplater $outer;
    public final int depth;
    /**
     * Public, like $outer, depth and results; TableRegistrar receives this instance and reads them
     * from it.
     */
    public final LinkedHashSet pending;
    private final TemplateCell[] nodes;
    private final boolean singleRow;
    private final Tuple2[] tuples;
    public final ArrayList results;

    @Override
    public final Object apply(Object v1) {
        DocumentSource sheet = (DocumentSource) v1;
        TemplateCell[] allInRegion = this.singleRow ? this.nodes
                : (TemplateCell[]) Predef$.MODULE$.refArrayOps((Object[]) this.nodes).filter(new MatchBoundNameFunction(sheet));
        // Early exit: Unit is returned and nothing is added to results for this sheet.
        if (Predef$.MODULE$.refArrayOps((Object[]) allInRegion).forall(new HasOptionalRef())) {
            ((LinkedHashSet) this.pending.filter(new SheetTableMatch(sheet))).foreach(new TableRegistrar(this, sheet, allInRegion));
            return BoxedUnit.UNIT;
        }
        Tuple2[] references = this.singleRow ? this.tuples
                : (Tuple2[]) Predef$.MODULE$.refArrayOps((Object[]) this.tuples).filter(new MatchTupleNameFunction(sheet));
        int[] columnIds = (int[]) Predef$.MODULE$.refArrayOps((Object[]) references)
                .map(new ExtractAltSecondCoordFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));
        int[] rowIds = (int[]) Predef$.MODULE$.refArrayOps((Object[]) references)
                .map(new ExtractAltFirstCoordFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));
        // min and max throw on an empty array, so at least one reference must belong to this
        // sheet.
        Tuple4 bounds = new Tuple4(Predef$.MODULE$.intArrayOps(columnIds).min((Ordering) Ordering.Int$.MODULE$),
                Predef$.MODULE$.intArrayOps(columnIds).max((Ordering) Ordering.Int$.MODULE$),
                Predef$.MODULE$.intArrayOps(rowIds).min((Ordering) Ordering.Int$.MODULE$),
                Predef$.MODULE$.intArrayOps(rowIds).max((Ordering) Ordering.Int$.MODULE$));
        int colMin = BoxesRunTime.unboxToInt(bounds._1());
        int colMax = BoxesRunTime.unboxToInt(bounds._2());
        int rowMin = BoxesRunTime.unboxToInt(bounds._3());
        int rowMax = BoxesRunTime.unboxToInt(bounds._4());
        // Held in an ObjectRef so MatchesCellFunction, built after resolvePosition, reads the
        // replaced range. For example, references over columns 2 to 4 and rows 5 to 9 give column
        // 2's label at row 5 through column 4's label at row 9.
        ObjectRef range = new ObjectRef(new CellRange2(sheet, CellRefs.MODULE$.columnLabel(colMin), rowMin,
                CellRefs.MODULE$.columnLabel(colMax), rowMax));
        SheetTemplater.RenderedBlock[] blocks;
        if (Predef$.MODULE$.refArrayOps((Object[]) allInRegion).exists(new FilterVisibleFunction(range))) {
            TemplateField[] fields = (TemplateField[]) Predef$.MODULE$.refArrayOps((Object[]) allInRegion)
                    .flatMap(new ColumnCellsOpsFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(TemplateField.class)));
            // Counts distinct sheet names among the region's cells; fields are then filtered
            // against this count by SheetCountMatchFunction.
            int sheetCount = ((String[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) allInRegion)
                    .map(new SheetNameFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)))).distinct()).length;
            // Smallest matching range among the fields that span the same sheets.
            Option closest = Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) fields)
                    .filter(new SheetCountMatchFunction(sheetCount)))
                    .map(new FieldRangeFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(CellRange2.class))))
                    .filter(new AllPairsMatchFunction(references))).sortBy(new AreaFunction(), (Ordering) Ordering.Int$.MODULE$)).headOption();
            // list is filled through resolvePosition and then trimmed of the wide fields; what
            // remains becomes the first field array given to renderRows.
            ArrayList list = new ArrayList<>();
            // closest is None when no field range passes every filter; the returned range replaces
            // the original for all later steps.
            range.elem = this.$outer.resolvePosition(allInRegion, (CellRange2) range.elem, sheetCount, closest, list);
            // distinct removes repeats, so each wide field is removed from list and passed to
            // renderRows only once.
            TemplateField[] wideFields = (TemplateField[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) fields)
                    .filter(new MatchesCellFunction(range, closest))).distinct();
            // Removing them keeps a field out of both arrays given to renderRows.
            Predef$.MODULE$.refArrayOps((Object[]) wideFields).foreach(new RemoveFromListFunction(list));
            // At depth 1 nothing is rendered, but cells still receive the refined range below.
            SheetTemplater.RenderedBlock[] rendered = this.depth == 1 ? new SheetTemplater.RenderedBlock[0]
                    : this.$outer.renderer.renderRows(allInRegion, this.depth, (CellRange2) range.elem, (Option) None$.MODULE$,
                    (TemplateField[]) list.toArray((Object[]) new TemplateField[list.size()]), wideFields);
            Some some = new Some((CellRange2) range.elem);
            // Only cells with no data element yet take the refined range, and all of them share
            // one Some instance.
            for (int i = 0; i < allInRegion.length; i++) {
                if (allInRegion[i].cellState.dataElement.isEmpty()) {
                    allInRegion[i].cellState.dataElement = some;
                }
            }
            blocks = rendered;
        } else if (this.depth != 1) {
            Option table;
            CellRange2 tableRange = ((SheetTable) (table = allInRegion[0].cellState.table).get()).tableRange;
            // Rows come from the references while columns span the whole table; for example, a
            // table from label S to E with references on rows 4 to 5 gives S4 to E5.
            CellRange2 rowRange = new CellRange2(sheet, tableRange.startColumn, rowMin, tableRange.endColumn, rowMax);
            TemplateField[] fields = (TemplateField[]) Predef$.MODULE$.refArrayOps((Object[]) allInRegion)
                    .flatMap(new ColumnCellsFunction(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(TemplateField.class)));
            // Fields outside the table and fields wholly inside it are kept apart for renderRows;
            // a field matching neither filter is dropped.
            TemplateField[] outsideFields = (TemplateField[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) fields)
                    .filter(new ExcludesRegionFunction(tableRange))).distinct();
            TemplateField[] insideFields = (TemplateField[]) Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) fields)
                    .filter(new ContainsOnlyRegionFunction(tableRange))).distinct();
            blocks = this.$outer.renderer.renderRows(allInRegion, this.depth, rowRange, table, outsideFields, insideFields);
        } else {
            blocks = new SheetTemplater.RenderedBlock[0];
        }
        // Each path that reaches here adds exactly one ResizedPart, even when blocks is empty.
        return BoxesRunTime.boxToBoolean(this.results.add(new XmlTemplater.ResizedPart(sheet, blocks)));
    }

    public RegionProcessor(XmlTemplater $outer, int depth, LinkedHashSet pending, TemplateCell[] nodes, boolean singleRow, Tuple2[] tuples, ArrayList results) {
        if ($outer == null) {
            throw new NullPointerException();
        }
        this.$outer = $outer;
        this.depth = depth;
        this.pending = pending;
        this.nodes = nodes;
        this.singleRow = singleRow;
        this.tuples = tuples;
        this.results = results;
    }
}
