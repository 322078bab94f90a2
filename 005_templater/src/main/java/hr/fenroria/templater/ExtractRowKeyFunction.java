/*
 * Maps a SheetTable.TableInfo to the DocumentSource stored in its part field, letting table
 * entries be keyed or grouped by that part.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ExtractRowKeyFunction extends AbstractFunction1<SheetTable.TableInfo, DocumentSource> implements Serializable {

    @Override
    public final Object apply(Object v1) {
        return ((SheetTable.TableInfo) v1).part;
    }

    public ExtractRowKeyFunction() {
    }
}
