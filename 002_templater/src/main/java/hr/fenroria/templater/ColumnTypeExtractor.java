package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the sheet part from each table record. */
final class ColumnTypeExtractor extends AbstractFunction1<TableWriter.TableInfo, Sheet> implements Serializable {
    /**
     * Returns the part as stored, without any conversion.
     */
    public ColumnTypeExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        return ((TableWriter.TableInfo) v1).part;
    }
}
