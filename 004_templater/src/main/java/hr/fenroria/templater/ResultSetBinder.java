/*
 * Binds the rows of a JDBC ResultSet to template tags whose names are a prefix followed by a
 * column name. Only columns that some existing tag refers to are read. Rows are copied into a
 * fixed buffer in batches before each batch is rendered. When streaming is off, the tags are
 * resized to the batch's row count before rendering. Each cell goes to the ValueRenderer, through
 * renderNested when tags sit below its column and through render otherwise.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashSet;

final class ResultSetBinder implements ParamMatcher {

    private final ValueRenderer renderer;

    /**
     * Returns true when the value is a ResultSet with at least one column referenced by a tag, and
     * unwraps a Box by recursing on its content; anything else gives false. Any throwable from
     * JDBC or rendering is rethrown unchanged, not wrapped.
     */
    @Override
    public final boolean matches(final String prefix, final ITemplater context, final Object value, final Maybe<Object> unprocessedReplacement) {
        try {
            if (value instanceof ResultSet) {
                final ResultSet resultSet = (ResultSet) value;
                final String[] columnNames;
                final ResultSetMetaData metaData = resultSet.getMetaData();
                // Only tags under the prefix are candidates, so columns that no such tag matches
                // are never fetched.
                final LinkedHashSet<String> existingNames = NameSource.tagsWithPrefix(prefix, context);
                {
                    final int columnCount = metaData.getColumnCount();
                    final ArrayList<String> names = new ArrayList<>(columnCount);
                    // JDBC column numbers start at 1, hence i + 1.
                    for (int i = 0; i < columnCount; i++) {
                        final String name = metaData.getColumnName(i + 1);
                        if (SetOps.exists(Names.wrap(existingNames), new BaseMapper() {
                            @Override
                            public final Object apply(final Object key) {
                                return Names.matchesTag((String) key, prefix, name);
                            }
                        })) {
                            names.add(name);
                        }
                    }
                    columnNames = (String[]) names.toArray((Object[]) Names.MODULE$.emptyStrings);
                }
                // With no referenced column, nothing is rendered or resized and the method returns
                // false.
                if (ArraySupport.ops(columnNames).nonEmpty()) {
                    final String[] qualifiedNames = (String[]) ArraySupport.ops(columnNames).map(new BaseMapper() {
                        @Override
                        public final Object apply(final Object key) {
                            return prefix + (String) key;
                        }
                    }, ArrayBuilders.forType(TypeTags.MODULE$.of(String.class)));
                    // tags equal to a column name or nested below one
                    final LinkedHashSet<String> namesToRemove = LinkedHashSetFilter.filter(Names.wrap(existingNames), new BaseMapper() {
                        @Override
                        public final Object apply(final Object key) {
                            return ArraySupport.ops(qualifiedNames).exists(new ExactOrChildNameMatcher((String) key));
                        }
                    });
                    // If either marker is present on the columns, tags are never resized; instead
                    // each bound tag is blanked after all rows.
                    final boolean streamNames = TemplaterOps.hasMetadata(context, columnNames, Names.MODULE$.streamingMarker) || TemplaterOps.hasMetadata(context, columnNames, Names.MODULE$.alternateStreamingMarker);
                    // Buffering a batch first means its row count is known before resize is called
                    // for it.
                    final Object[][] rowBuffer = new Object[10000][];
                    final String[] namesToUndeclare = (String[]) namesToRemove.toArray((Object[]) Names.MODULE$.emptyStrings);
                    // True when some tag lies strictly below the column, e.g. prefix + "col.x" for
                    // prefix + "col", which sends that cell to renderNested.
                    final boolean[] directBindings = (boolean[]) ArraySupport.ops(qualifiedNames).map(new BaseMapper() {
                        @Override
                        public final Object apply(final Object key) {
                            return ArraySupport.ops(namesToUndeclare).exists(new ChildNameMatcher((String) key));
                        }
                    }, ArrayBuilders.forType(TypeTags.MODULE$.booleans));
                    // The caller's unprocessed replacement wins; if it is empty, the value the
                    // context resolves for the qualified name is used. These are used only for a
                    // one-row result.
                    final Maybe[] fallbackValues = (Maybe[]) ArraySupport.ops(qualifiedNames).map(new BaseMapper() {
                        @Override
                        public final Object apply(final Object key) {
                            if (unprocessedReplacement.isEmpty()) {
                                return (Maybe<Object>) new Box<Object>(NameSource.resolve(context, (String) key));
                            } else {
                                return unprocessedReplacement;
                            }
                        }
                    }, ArrayBuilders.forType(TypeTags.MODULE$.of(Maybe.class)));
                    // Starting at the buffer length makes the outer loop run at least once, even
                    // for an empty result.
                    int filled = 10000;
                    boolean hasRows = resultSet.next();
                    boolean hasData = false;
                    int columnCheckCounter = 0;
                    final Thread currentThread = Thread.currentThread();
                    // The kept columns are a subset, so their positions are looked up by name
                    // instead of using the loop index.
                    final int[] columnIndices = (int[]) ArraySupport.ops(columnNames).map(new BaseMapper() {
                        @Override
                        public final Object apply(final Object key) {
                            try {
                                return resultSet.findColumn((String) key);
                            } catch (Throwable e) {
                                throw rethrow(e);
                            }
                        }
                    }, ArrayBuilders.forType(TypeTags.MODULE$.ints));
                    // Another batch is read only after a full one, e.g. 25000 rows give batches of
                    // 10000, 10000 and 5000.
                    while (filled == rowBuffer.length) {
                        filled = 0;
                        while (filled < rowBuffer.length && hasRows) {
                            // get row
                            final Object[] rowValue = new Object[columnIndices.length];
                            for (int i = 0; i < rowValue.length; i++) {
                                rowValue[i] = resultSet.getObject(columnIndices[i]);
                            }
                            rowBuffer[filled] = rowValue;
                            filled += 1;
                            // Advancing right after reading lets hasRows tell whether rows remain
                            // beyond this batch.
                            hasRows = resultSet.next();
                        }
                        if (!streamNames) {
                            // If rows remain, 10001 is passed, one more than a batch holds;
                            // otherwise the exact count of this batch.
                            context.resize(namesToUndeclare, hasRows ? 10001 : filled);
                        }
                        // Only a result of exactly one row qualifies, since hasData is false only
                        // in the first batch.
                        final boolean isSingleValue = hasData == false && filled == 1;
                        hasData = true;
                        for (int rowIndex = 0; rowIndex < filled; rowIndex++) {
                            final Object[] rowValue = rowBuffer[rowIndex];
                            for (int i = 0; i < rowValue.length; i++) {
                                // The interrupt flag is polled once per 8192 cells rather than per
                                // cell; the InterruptedException passes through the outer catch
                                // unchanged.
                                if (++columnCheckCounter == 8192) {
                                    if (currentThread.isInterrupted()) {
                                        throw new InterruptedException("Current thread has been interrupted");
                                    }
                                    columnCheckCounter = 0;
                                }
                                final String name = qualifiedNames[i];
                                final Object cell = rowValue[i];
                                final Maybe replacement = isSingleValue ? fallbackValues[i] : Names.MODULE$.none;
                                if (directBindings[i]) {
                                    renderer.renderNested(name, context, namesToRemove, cell, replacement);
                                } else {
                                    renderer.render(context, name, cell, DefaultUnprocessedHandler.from(replacement.orNull()));
                                }
                            }
                        }
                    }
                    // Streaming mode never resized the tags, so each bound tag is replaced with an
                    // empty string here.
                    if (streamNames) {
                        SetOps.foreach(Names.wrap(namesToRemove), new BaseMapper() {
                            @Override
                            public final Object apply(final Object key) {
                                return TemplaterOps.replace(context, (String) key, "");
                            }
                        });
                    }
                    else if (filled == 0 && hasData == false) {
                        context.resize(namesToUndeclare, 0);
                    }
                }
                return ArraySupport.ops(columnNames).nonEmpty();
            }
            else if (value instanceof Box) {
                final Object content = ((Box) value).value;
                if (content == null) return false;
                return matches(prefix, context, content, unprocessedReplacement);
            }
            return false;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public ResultSetBinder(final ValueRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The cast to T is erased at runtime, so any throwable, checked or not, is thrown as is; the
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
