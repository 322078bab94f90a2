/*
 * Binds a JDBC ResultSet to template fields under a prefix. handle unwraps nested Some values
 * until it reaches a ResultSet, then matches the column names against the fields the template
 * contains. It streams the rows through a 10000-row buffer and hands each cell to the
 * ReflectiveResolver, as a nested object when template paths lie below the column and as a plain
 * value otherwise. Outside list mode the matched paths are resized before each batch is written.
 * In list mode those paths are replaced with empty text once all rows are done.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import scala.Array$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.reflect.ClassTag$;
import scala.runtime.BoxesRunTime;

final class ResultSetBinder implements FillHandler {
    /**
     * Receives every cell: applyWithFallback for columns that have nested template paths,
     * processValue for the rest.
     */
    private final ReflectiveResolver delegate;

    @Override
    public final boolean handle(final String prefix, final ITemplater templater, final Object value, final Option<Object> fallback) {
        try {
            for (Object current = value; ; ) {
                if (current instanceof ResultSet) {
                    final ResultSet resultSet = (ResultSet) current;
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    final LinkedHashSet<String> templateFields = PlaceholderScanner.instance.collectFields(prefix, templater);
                    final int columnTotal = metaData.getColumnCount();
                    final ArrayList<String> matchedColumns = new ArrayList<String>(columnTotal);
                    for (int ordinal = 0; ordinal < columnTotal; ordinal++) {
                        final String name = metaData.getColumnName(ordinal + 1);
                        // A column counts only when some template field matches it under the
                        // prefix, so columns the template never mentions are never read.
                        if (SetUtil.instance.anyMatch(TextUtils.asSet(templateFields), new ColumnMatch(prefix, name)))
                            matchedColumns.add(name);
                    }
                    final String[] columns = (String[]) matchedColumns.toArray(TextUtils.instance.emptyStrings);
                    if (Predef$.MODULE$.refArrayOps(columns).nonEmpty()) {
                        // Prefixed field names, index-aligned with columns; for example prefix
                        // "row." and column "id" give "row.id".
                        final String[] names = (String[]) Predef$.MODULE$.refArrayOps(columns).map(new PrefixedName(prefix), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)));
                        // Keeps template fields equal to a prefixed column name or below one after
                        // a dot, such as "row.id" and "row.id.x" but not "row.idx". These are the
                        // paths resized or cleared.
                        final LinkedHashSet<String> pathsToClear = LinkedSetOps.instance.filterSet(TextUtils.asLinkedHashSet((LinkedHashSet<String>) templateFields), new ListContains(names));
                        final boolean listMode = TemplaterHelper.instance.anyMetadataMatch(templater, columns, TextUtils.instance.tableChars) || TemplaterHelper.instance.anyMetadataMatch(templater, columns, TextUtils.instance.fixedChars);
                        final int batchSize = 10000;
                        final Object[][] buffer = new Object[batchSize][];
                        final String[] pathsToResize = (String[]) pathsToClear.toArray(TextUtils.instance.emptyStrings);
                        // True for a column when some path lies strictly below its name, such as
                        // "row.addr" with "row.addr.city"; such cells are bound as nested objects.
                        final boolean[] nestedFlags = (boolean[]) Predef$.MODULE$.refArrayOps(names).map(new NestedMatch(pathsToResize), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Boolean()));
                        // For each column, the caller's fallback when one is present, otherwise
                        // whether the template has that field.
                        final Option<Object>[] allowOptionalFlags = (Option<Object>[]) Predef$.MODULE$.refArrayOps(names).map(new FallbackLookup(templater, fallback), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Option.class)));
                        boolean hasData = resultSet.next();
                        boolean initial = true;
                        // Starts equal to batchSize so the outer loop runs at least once.
                        int filled = batchSize;
                        // Rows are read in batches; a full batch means more rows may follow.
                        while (filled == batchSize) {
                            filled = 0;
                            while (filled < batchSize && hasData) {
                                final Object[] payload = new Object[columns.length];
                                // Cells are read by column name in the order of columns, so
                                // payload indexes line up with names and the flag arrays.
                                for (int col = 0; col < payload.length; col++) payload[col] = resultSet.getObject(columns[col]);
                                buffer[filled] = payload;
                                filled++;
                                hasData = resultSet.next();
                            }
                            // While rows remain, the resize asks for one more than a full batch.
                            // For example, 25000 rows give resizes of 10001, 10001 and then 5000
                            // for the last batch of 5000.
                            if (!listMode) templater.resize(pathsToResize, hasData ? batchSize + 1 : filled);
                            // Per-column options apply only when the whole result is a single row;
                            // every other row gets falseOption.
                            final boolean emitted = initial && filled == 1;
                            for (int idx = 0; idx < filled; idx++) {
                                final Object[] payload = buffer[idx];
                                for (int col = 0; col < payload.length; col++) {
                                    final Option<Object> option = emitted ? allowOptionalFlags[col] : TextUtils.instance.falseOption;
                                    if (nestedFlags[col])
                                        delegate.applyWithFallback(names[col], templater, pathsToClear, payload[col], option);
                                    else
                                        delegate.processValue(templater, names[col], payload[col], BoxesRunTime.unboxToBoolean(option.get()));
                                }
                            }
                            initial = false;
                        }
                        if (listMode) SetUtil.instance.forEach(TextUtils.asSet(pathsToClear), new ReplaceAction(templater));
                        else if (filled == 0 && initial) templater.resize(pathsToResize, 0);
                    }
                    // Reports true whenever at least one column matched, even when there are no
                    // rows.
                    return Predef$.MODULE$.refArrayOps(columns).nonEmpty();
                }
                if (current instanceof Some<?>) {
                    final Some<?> wrapper = (Some<?>) current;
                    // Unwraps nested Some layers one at a time. Some(null) or any non-ResultSet
                    // value ends the loop with false.
                    if (wrapper.x() instanceof Object) {
                        current = wrapper.x();
                        continue;
                    }
                }
                break;
            }
            return false;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public ResultSetBinder(final ReflectiveResolver delegate) {
        this.delegate = delegate;
    }

    // Rethrows checked exceptions (such as SQLException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
