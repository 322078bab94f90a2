/*
 * Maps a SheetBundle to a new mutable ArrayBuffer of its vmlDrawings parts.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;

final class ConvertThirdFunction extends AbstractFunction1<WorkbookParts.SheetBundle, ArrayBuffer<DocumentSource>> implements Serializable {
    @Override
    public final ArrayBuffer<DocumentSource> apply(WorkbookParts.SheetBundle v1) {
        WorkbookParts.SheetBundle d1 = v1;
        // Converts with asArrayList and then toArrayBuffer, matching the conversion used for the
        // bundle's tables and comments.
        return ListOps.INSTANCE.toArrayBuffer(TextUtils.INSTANCE.asArrayList(d1.vmlDrawings));
    }

    public ConvertThirdFunction() {
    }
}
