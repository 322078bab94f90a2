/*
 * For each table name, stores the name with the displayName of its TableModel.SheetInfo and
 * returns the previous value; a name missing from sheetInfos throws NullPointerException on the
 * field access.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SheetNameMapper extends AbstractFunction1<String, String> implements Serializable {
    private final HashMap sheetInfos;
    private final HashMap names;

    @Override
    public final String apply(String name) {
        return (String) this.names.put(name, ((TableModel.SheetInfo) this.sheetInfos.get(name)).displayName);
    }

    public SheetNameMapper(HashMap hashMap, HashMap hashMap2) {
        this.sheetInfos = hashMap;
        this.names = hashMap2;
    }
}
