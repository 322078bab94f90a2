/*
 * Maps a SheetBundle to a new mutable ArrayBuffer of its comments parts.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;

final class ConvertSecondFunction extends AbstractFunction1<WorkbookParts.SheetBundle, ArrayBuffer<DocumentSource>> implements Serializable {
    @Override
    public final ArrayBuffer<DocumentSource> apply(WorkbookParts.SheetBundle v1) {
        WorkbookParts.SheetBundle d1 = v1;
        // Same two-step conversion as for tables: asArrayList on the bundle's comments, then
        // toArrayBuffer into a Scala buffer.
        return ListOps.INSTANCE.toArrayBuffer(TextUtils.INSTANCE.asArrayList(d1.comments));
    }

    public ConvertSecondFunction() {
    }
}
