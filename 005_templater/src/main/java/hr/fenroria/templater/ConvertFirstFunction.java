/*
 * Maps a SheetBundle to a new mutable ArrayBuffer holding its table entries.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;

final class ConvertFirstFunction extends AbstractFunction1<WorkbookParts.SheetBundle, ArrayBuffer<SheetTable.TableInfo>> implements Serializable {
    @Override
    public final ArrayBuffer<SheetTable.TableInfo> apply(WorkbookParts.SheetBundle v1) {
        WorkbookParts.SheetBundle d1 = v1;
        // The bundle's tables go through TextUtils.asArrayList and then ListOps.toArrayBuffer, so
        // the caller gets a Scala buffer it can grow or shrink.
        return ListOps.INSTANCE.toArrayBuffer(TextUtils.INSTANCE.asArrayList(d1.tables));
    }

    public ConvertFirstFunction() {
    }
}
