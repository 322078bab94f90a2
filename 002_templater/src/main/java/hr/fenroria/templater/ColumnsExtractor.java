package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/** Extracts the list of tables from each info record. */
final class ColumnsExtractor extends AbstractFunction1<ImageContext.SheetPartInfo, ArrayList<TableWriter.TableInfo>> implements Serializable {
    /**
     * The table list itself is returned, so changes made to it affect the record.
     */
    public ColumnsExtractor() {
    }

    @Override
    public final Object apply(Object v1) {
        return ((ImageContext.SheetPartInfo) v1).tables;
    }
}
