/*
 * Implements TemplateListener by ignoring every callback. onField returns the same instance, so
 * nested fields reached through it are ignored too, and one shared instance can stand in wherever
 * no source is listening.
 */
package hr.fenroria.templater;

import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;

final class NoOpListener implements TemplateListener {

    NoOpListener() {}

    @Override
    public final void onType(Class<?> type, Map<String, Class<?>> props) {
    }

    @Override
    public final void onSet(Set<?> set) {
    }

    @Override
    public final void onMap(Map<String, Object> map) {
    }

    @Override
    public final void onParameters(ParameterMap<String, Object> params) {
    }

    @Override
    public final void onMetaData(ResultSetMetaData metaData) {
    }

    @Override
    public final void onTypeValue(Class<?> type, Map<String, Class<?>> props, Object value) {
    }

    @Override
    public final TemplateListener onField(final String field, Object data, String[] path) {
        return this;
    }
}
