/*
 * Runs one copying round as a Scala Int => Unit function and holds the state that the helpers of a
 * round share. Its body copies every source part with SheetCopier, indexes the bundles' tables,
 * links pivot tables for each source-and-copy pair, maps table display names, and rewrites sheet
 * and table formulas. The round number itself is not used. buildSheets passes it to
 * Range.validateRangeBoundaries and runs the same steps in its own loop. SheetCopier,
 * SheetBundleLinker and the processors read templater, results, currentSheet, lookup and elements
 * through it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import scala.Function1;
import scala.Serializable;
import scala.collection.IterableLike;
import scala.collection.Seq;
import scala.collection.SeqLike;
import scala.collection.TraversableLike;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class SheetRangeBody extends AbstractFunction1$mcVI$sp implements Serializable {
    public final WorkbookTemplater templater;
    /**
     * Every bundle created, across all rounds, in creation order.
     */
    public final ArrayBuffer results;
    private List sourceParts;
    /**
     * Cursor on the workbook sheet element after which the next copy is inserted; SheetCopier
     * moves it forward after each copy.
     */
    public final ObjectRef currentSheet;
    private ArrayBuffer tableNames;
    public final Function1 lookup;
    /**
     * Scratch list reused by the formula and table processors and cleared before each use, so two
     * rewrites must not run at once.
     */
    public final ArrayList elements;

    public final void apply(int i) {
        apply$mcVI$sp(i);
    }

    @Override
    public final void apply$mcVI$sp(int i) {
        // Fresh maps per call keep one round's names out of the next. Sheets are copied first,
        // then tables are indexed, then pivots linked, display names mapped and formulas
        // rewritten, because each step reads what the one before it filled.
        ArrayBuffer copies = (ArrayBuffer) (Object) ArrayBuffer$.MODULE$.apply((Seq) Nil$.MODULE$);
        HashMap definedNames = new HashMap<>();
        HashMap partNames = new HashMap<>();
        List parts = this.sourceParts;
        Function1 sheetCopier = new SheetCopier(this, copies, definedNames, partNames);
        for (List list = parts; !((SeqLike) list).isEmpty(); list = (List) ((TraversableLike) list).tail()) {
            sheetCopier.apply(((IterableLike) list).head());
        }
        ArrayBuffer bundles = copies.result();
        HashMap tablesByName = new HashMap<>();
        bundles.foreach(new SheetBundleIndexer(tablesByName));
        // Pairs sources with bundles by position, relying on SheetCopier appending bundles in
        // sourceParts order.
        List zip = (List) this.sourceParts.zip(bundles, List$.MODULE$.canBuildFrom());
        Function1 sheetBundleLinker = new SheetBundleLinker(this, tablesByName);
        for (List list2 = zip; !((SeqLike) list2).isEmpty(); list2 = (List) ((TraversableLike) list2).tail()) {
            sheetBundleLinker.apply(((IterableLike) list2).head());
        }
        HashMap tableDisplayNames = new HashMap<>();
        this.tableNames.foreach(new SheetNameMapper(tablesByName, tableDisplayNames));
        bundles.foreach(new SheetBundleProcessor(this, definedNames, partNames, tableDisplayNames));
        CollectionOps.forEachItem(TextUtils.asCollection(tablesByName.values()), new TableBundleProcessor(this, definedNames, partNames, tableDisplayNames));
    }

    @Override
    public final BoxedUnit apply(Object v1) {
        apply(BoxesRunTime.unboxToInt(v1));
        return BoxedUnit.UNIT;
    }

    public SheetRangeBody(WorkbookTemplater workbookTemplater, ArrayBuffer arrayBuffer, List list, ObjectRef objectRef, ArrayBuffer arrayBuffer2, Function1 function1, ArrayList arrayList) {
        this.templater = workbookTemplater;
        this.results = arrayBuffer;
        this.sourceParts = list;
        this.currentSheet = objectRef;
        this.tableNames = arrayBuffer2;
        this.lookup = function1;
        this.elements = arrayList;
    }
}
