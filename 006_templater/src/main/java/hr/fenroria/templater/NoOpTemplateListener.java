/*
 * NodeBuilder that ignores every description call. It is used where no structure needs recording.
 * child returns the same instance, so a walk of any depth stays on this one object.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;

final class NoOpTemplateListener implements NodeBuilder {
    private NoOpTemplateListener() {
    }

    /**
     * The only constructor callable from the package; the byte argument is not read and only
     * forwards to the private constructor.
     */
    NoOpTemplateListener(byte b) {
        this();
    }

    @Override
    public final void describeMap(Map<String, Object> map) {
    }

    @Override
    public final void describeSet(Set<?> set) {
    }

    @Override
    public final void describeScalaMap(scala.collection.Map<String, Object> map) {
    }

    @Override
    public final void describeResultSet(ResultSetMetaData resultSetMetaData) {
    }

    @Override
    public final void describeType(Class<?> cls, Map<String, Class<?>> map) {
    }

    @Override
    public final NodeBuilder child(String str, Object obj, String[] strArr) {
        return this;
    }

    @Override
    public final void describeValue(Class<?> cls, Map<String, Class<?>> map, Object obj) {
    }
}
