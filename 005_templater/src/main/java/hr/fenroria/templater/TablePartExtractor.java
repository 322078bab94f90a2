/*
 * Accessor function giving the document part of a TableInfo, for mapping table entries to their
 * sources.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TablePartExtractor extends AbstractFunction1<SheetTable.TableInfo, DocumentSource> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return ((SheetTable.TableInfo) v1).part;
    }

    public TablePartExtractor() {}
}
