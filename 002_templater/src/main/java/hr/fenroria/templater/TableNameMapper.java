/*
 * Function that copies one table's display name from sourceMap into targetMap under the same key
 * and returns targetMap's previous value for that key. A key that is absent from sourceMap throws
 * NullPointerException.
 */
package hr.fenroria.templater;

import java.util.HashMap;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class TableNameMapper extends AbstractFunction1<String, String> implements Serializable {
    private final HashMap sourceMap;
    private final HashMap targetMap;

    @Override
    public final String apply(String v1) {
        String name;
        return (String) this.targetMap.put(name = v1, ((TableWriter.TableInfo)this.sourceMap.get(name)).displayName);
    }

    public TableNameMapper(HashMap sourceMap, HashMap targetMap) {
        super();
        this.sourceMap = sourceMap;
        this.targetMap = targetMap;
    }
}
