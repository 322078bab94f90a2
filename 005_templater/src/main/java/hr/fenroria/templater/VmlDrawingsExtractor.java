/*
 * Converts a bundle's VML drawings into an ArrayList and then into a Scala ArrayBuffer, so each
 * bundle yields its drawing sources as a Scala collection.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.AbstractFunction1;

final class VmlDrawingsExtractor extends AbstractFunction1<WorkbookTemplater.SheetBundle, ArrayBuffer<DocumentSource>> implements Serializable {
    @Override
    public final ArrayBuffer<DocumentSource> apply(WorkbookTemplater.SheetBundle v1) {
        WorkbookTemplater.SheetBundle bundle = (WorkbookTemplater.SheetBundle) v1;
        return ListOps.toArrayBuffer(TextUtils.asArrayList(bundle.vmlDrawings));
    }

    public VmlDrawingsExtractor() {}
}
