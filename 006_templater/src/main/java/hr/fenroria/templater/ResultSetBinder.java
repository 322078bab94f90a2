package hr.fenroria.templater;

import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Set;

/**
 * Internal interface, used for binding of values and resolving column names.
 */
 interface ResultSetBinder {

    /**
     * Registers the types of named columns for the specified type.
     * @param primaryKeyType type for which the columns are registered
     * @param typeColumnName types of columns by name
     */
    void registerTypes(Class<?> primaryKeyType, Map<String,Class<?>> typeColumnName);

    /**
     * Registers the specified tag names.
     * @param tags tag names to register
     */
    void registerNames(Set<?> tags);

    /**
     * Registers values for a single object.
     * @param values values for an object to bind
     */
    void registerScalaValues(Map<String,Object> values);

    /**
     * Registers values for a single object in Scala map format.
     * @param values values for an object to bind
     */
    void registerScalaCollection(scala.collection.Map<String, Object> values);

    /**
     * Registers columns from the result set metadata.
     * @param meta result set metadata
     */
    void registerColumns(ResultSetMetaData meta);

    /**
     * Registers the types of named columns for the specified type,
     * with an additional type source.
     * @param tag type for which the columns are registered
     * @param typeColumnName types of columns by name
     * @param nativeTypeSource additional type source
     */
    void registerTypesWith(Class<?> tag, Map<String,Class<?>> typeColumnName, Object nativeTypeSource);

    /**
     * Binds a certain tag.
     * @param tag tag being bound
     * @param arg value used for binding
     * @param context tag arguments
     * @return binder instance which should continue binding
     */
    ResultSetBinder bindTag(String tag, Object arg, String[] context);
}
