/*
 * Looks up the table stored under a name in renames and records that name with the table's
 * displayName in sheetNames, returning the previous mapping; the name must be present in renames.
 */
package hr.fenroria.templater;

import java.util.HashMap;

final class NameMapper extends AbstractFunction implements Mapper {
    private final HashMap renames;
    private final HashMap sheetNames;

    @Override
    public final Object apply(Object o) {
        String name = (String) o;
        return (String) (sheetNames.put(name, ((TableDefinitions.Table) renames.get(name)).displayName));
    }

    public NameMapper(HashMap r, HashMap sheetNames) {
        super();
        this.renames = r;
        this.sheetNames = sheetNames;
    }
}
