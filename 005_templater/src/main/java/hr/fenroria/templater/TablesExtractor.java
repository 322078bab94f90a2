/*
 * Converts a bundle's tables first into an ArrayList and then into a Scala ArrayBuffer, so each
 * bundle yields its table entries as a Scala collection.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;

final class TablesExtractor extends AbstractFunction1<WorkbookTemplater.SheetBundle, ArrayBuffer<SheetTable.TableInfo>> implements Serializable {
    @Override
    public final ArrayBuffer<SheetTable.TableInfo> apply(WorkbookTemplater.SheetBundle v1) {
        WorkbookTemplater.SheetBundle bundle = v1;
        return ListOps.toArrayBuffer(TextUtils.asArrayList(bundle.tables));
    }

    public TablesExtractor() {}
}
