/*
 * Contract for a context that takes classes with type maps, sets, Java and Scala maps, result-set
 * metadata and fields, and derives a new context from a key, value and arguments.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;

interface RenderContext {
    void bindClass(Class<?> cls, Map<String, Class<?>> map);

    void bindSet(Set<?> set);

    void bindMap(Map<String, Object> m);

    void bindScalaMap(scala.collection.Map<String, Object> m);

    void bindColumns(ResultSetMetaData meta);

    void bindFields(Class<?> cls, Map<String, Class<?>> m);

    RenderContext withParam(String key, Object value, String[] args);
}
