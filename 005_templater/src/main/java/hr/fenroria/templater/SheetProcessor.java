/*
 * Prepares one source sheet before any copying. It appends the table names that tableNamesOf
 * returns for the sheet to the shared tableNames buffer. It then applies FlushFormula to each
 * formula and FlushTable to each table the workbook state finds on the sheet.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Function1;
import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class SheetProcessor extends AbstractFunction1<PackagePart, BoxedUnit> implements Serializable {
    private final WorkbookTemplater templater;
    private final Function1 tableNamesOf;
    private final ArrayBuffer tableNames;

    @Override
    public final BoxedUnit apply(PackagePart packagePart) {
        // buildSheets runs this for every source before the first round, so SheetNameMapper sees
        // every table name when the rounds iterate tableNames.
        this.tableNames.$plus$plus$eq(ListOps.toArrayBuffer(TextUtils.asArrayList((ArrayList) this.tableNamesOf.apply(packagePart))));
        ListOps.forEachItem(TextUtils.asCollection(this.templater.state.findFormulas(packagePart)), new FlushFormula());
        ListOps.forEachItem(TextUtils.asCollection(this.templater.state.findTables(packagePart)), new FlushTable());
        return BoxedUnit.UNIT;
    }

    public SheetProcessor(WorkbookTemplater workbookTemplater, Function1 function1, ArrayBuffer arrayBuffer) {
        this.templater = workbookTemplater;
        this.tableNamesOf = function1;
        this.tableNames = arrayBuffer;
    }
}
