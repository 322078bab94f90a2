/*
 * Relinks the pivot-table relationships of one copied sheet, given a pair of a source part and its
 * SheetBundle.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.IterableLike;
import scala.collection.SeqLike;
import scala.collection.TraversableLike;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetBundleLinker extends AbstractFunction1<Tuple2<PackagePart, WorkbookTemplater.SheetBundle>, BoxedUnit> implements Serializable {
    private final SheetRangeBody body;
    private final HashMap tablesByName;

    public final void link(Tuple2<PackagePart, WorkbookTemplater.SheetBundle> tuple2) {
        // A null pair falls through to MatchError, as a failed pattern match would.
        if (tuple2 != null) {
            WorkbookTemplater templater = this.body.templater;
            PackagePart source = tuple2._1();
            WorkbookTemplater.SheetBundle sheetBundle = tuple2._2();
            PackagePart copy = sheetBundle.part;
            // Elements come from SheetRowsFinder applied to the part findPart returns for the
            // copy's name; if findPart returns none, the list is empty and nothing is relinked.
            List pivotTables = (List) templater.workbook.findPart(copy.name).toList().flatMap(new SheetRowsFinder(), List$.MODULE$.canBuildFrom());
            // One rewriter serves every element of this sheet; it carries the source, the copy,
            // the bundle and this round's tablesByName.
            PivotTableRewriter rewriter = new PivotTableRewriter(templater, source, sheetBundle, this.tablesByName, copy);
            for (List list = pivotTables; !((SeqLike) list).isEmpty(); list = (List) ((TraversableLike) list).tail()) {
                rewriter.relink((Element) ((IterableLike) list).head());
            }
            return;
        }
        throw new MatchError(tuple2);
    }

    @Override
    public final BoxedUnit apply(Tuple2<PackagePart, WorkbookTemplater.SheetBundle> tuple2) {
        link(tuple2);
        return BoxedUnit.UNIT;
    }

    public SheetBundleLinker(SheetRangeBody sheetRangeBody, HashMap hashMap) {
        this.body = sheetRangeBody;
        this.tablesByName = hashMap;
    }
}
