/*
 * Binds a JDBC ResultSet to template tags in batches of batchSize rows. handle keeps only the
 * columns whose labels match tags under the current tag name and groups them into paths. It then
 * reads each row into reusable Object[] buffers through fetchRow and writes each buffered row into
 * the scope through writeRow. Unless table or fixed metadata is present, the scope's tags are
 * resized to fit each batch before that batch is written. In strict mode every path key gets its
 * own buffer list, which holds values passed through the binder's filters.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

final class ResultSetBinder2 implements FieldHandler {
	private final ReflectiveBinder binder;
	private final TagAction tagAction;
	/**
	 * Rows buffered and written per pass; buffers are allocated during the first batch only and
	 * reused afterwards.
	 */
	private final int batchSize;

	/**
	 * Taken from the binder's tagTerminator and pathSeparator, and used only to decide whether a
	 * tag names a column.
	 */
	private final char openDelimiter, closeDelimiter;
	private final boolean strict;
	/**
	 * Applied in order, once per group arg, to values stored under a named path key; each filter
	 * receives the previous filter's result.
	 */
	private final Evaluator[] filters;

	private final static String[] EMPTY_ARRAY = {};

	public ResultSetBinder2(ReflectiveBinder binder, TagAction tagAction, int batchSize) {
		this.binder = binder;
		this.tagAction = tagAction;
		// A size of zero or less turns streaming off, so all rows go in one batch.
		this.batchSize = batchSize > 0 ? batchSize : Integer.MAX_VALUE;
		openDelimiter = binder.tagTerminator;
		closeDelimiter = binder.pathSeparator;
		strict = binder.hasPathSeparator;
		filters = binder.valueFilters;
	}

	@Override
	public final boolean handle(String tag_name, ScopedTemplater scope, Object value, Boolean context_tag) {
		// Any other value is left unhandled by returning false.
		if (!(value instanceof ResultSet)) return false;
		try {
			var rs = (ResultSet) value;

			// Optimal tags
			var meta = rs.getMetaData();
			Set<String> tags;
			ArrayList<String> used_tags;
			{
				tags = TagCompletion.tagsStartingWith(tag_name, scope);

				var column_count = meta.getColumnCount();
				used_tags = new ArrayList<>(column_count);
				// JDBC column indexes are 1-based, hence i + 1; the break adds each column at most
				// once, however many tags match it.
				for (var i = 0; i < column_count; i++) {
					var column = meta.getColumnLabel(i + 1);

					for (var tag: tags) {
						if (TemplaterUtil.matchesAtSeparator(tag, tag_name, column, openDelimiter, closeDelimiter)) {
							used_tags.add(column);
							break;
						}
					}
				}
				// No column is referenced by a tag, so there is nothing to bind.
				if (used_tags.isEmpty()) return false;
				// Keeps column order and drops repeated labels.
				tags = new LinkedHashSet<>(used_tags);
			}

			scope.bindings.registerColumns(meta);

			// Group tags and resolve path ambiguity
			var group = TagCompletion.groupTags(tag_name, tags, scope, openDelimiter, closeDelimiter, binder::splitPath);

			var consumed_tags = group.consumed.toArray(EMPTY_ARRAY);

			// Columns to move
			String[] select = group.hierarchical ? group.ordered.toArray(EMPTY_ARRAY) : used_tags.toArray(EMPTY_ARRAY);

			// Table or fixed metadata switches to repeated replacement instead of resizing.
			var simple = TemplaterUtil.hasAnyMetadata(scope, select, TemplaterUtil.TABLE_CHARS) || TemplaterUtil.hasAnyMetadata(scope, select, TemplaterUtil.FIXED_CHARS);

			var path = group.ordered;
			var dot = group.groups;

			// Only a non-empty tag name gets per-row context tags, which are passed to tagAction
			// along with the cursor.
			var tags_in_context = tag_name.length() > 0 ? group.filterByContext(scope) : null;

			Set<String> paths = null;
			if (strict) {
				for (var binding_key: dot.values()) {
					for (var n: binding_key.keySet()) {
						if (paths == null) paths = new HashSet<>();
						paths.add(n);
					}
				}
			}

			var nested_values = paths != null ? new HashMap<String, ArrayList<Object[]>>() : null;
			if (paths != null) {
				paths.add("");
				for (var p: paths) nested_values.put(p, new ArrayList<>(64));
			}
			var values = paths == null ? new ArrayList<Object[]>(64) : nested_values.get("");

			var only_once = false;
			var filled = false;
			var more = rs.next();

			// Labels are resolved to column indexes once, so rows are read by index.
			var index_map = new int[select.length];
			for (var i = 0; i < select.length; i++) {
				index_map[i] = rs.findColumn(select[i]);
			}

			while (more) {
				var count = 0;
				// Worked case with batchSize 100 and 250 rows: the first batch adds 100 buffers,
				// the second and third reuse them, and the third fills only the first 50.
				var storage_fill_incomplete = values.size() < batchSize;

				while (count < batchSize && more) {
					if (storage_fill_incomplete) {
						if (paths == null) {
							values.add(new Object[select.length]);
						} else {
							for (var p: paths) {
								nested_values.get(p).add(new Object[select.length]);
							}
						}
					}
					fetchRow(path, dot, select, rs, values, nested_values, index_map, count);
					++count;
					if (tags_in_context != null) tagAction.accept(tag_name, scope, tags_in_context, rs);
					more = rs.next();
				}

				if (!simple) {
					// NOTE: Only in simple mode, we can do repeated replaces
					// Resize all tags
					var n_tags = !more ? count : batchSize + 1;
					scope.resize(consumed_tags, n_tags);
				}

				// The caller's context flag is forwarded only when the whole result set holds
				// exactly one row; every other write gets FALSE.
				var m = !only_once && count == 1 && !more ? context_tag : Boolean.FALSE; // Only once
				for (var i = 0; i < count; i++) {
					writeRow(group, select, values, nested_values, i, scope, m);
				}

				only_once = true;
				filled = true;
			}

			// Leftover tags in repeated mode are cleared once all rows are written.
			if (simple) {
				for (var tag: consumed_tags) TemplaterUtil.repeatReplace(scope, tag, ""); // Replace with ""
			} else if (!filled) scope.resize(consumed_tags, 0);

			return true;
		} catch (SQLException e) {
			// SQL failures leave as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the current row into buffer slot count. An empty path key takes the raw value in the
	 * main row. Every other key stores the filtered value at the same column position in its own
	 * buffer.
	 */
	private void fetchRow(ArrayList<String> path, LinkedHashMap<String, LinkedHashMap<String, TagCompletion.TagGroup>> dot, String[] select, ResultSet rs, ArrayList<Object[]> values, HashMap<String, ArrayList<Object[]>> nested_values, int[] index_map, int count) throws SQLException {
		var main_row = values.get(count);
		for (var j = 0; j < select.length; j++) {
			var index = index_map[j];
			var value = Utils.unwrap(rs.getObject(index));
			var p = path.get(j);

			var map = dot.get(p);

			for (var e: map.entrySet()) {
				var af = e.getValue();
				if (!e.getKey().isEmpty()) {
					var v = value;
					for (var a: af.args) {
						for (var pr: filters) v = pr.evaluate(rs, v, p, a);
					}

					var vv = nested_values.get(e.getKey());
					var row = vv.get(count);
					row[j] = v;
				} else {
					main_row[j] = value;
				}
			}
		}
	}

	/**
	 * Writes buffered row count into the scope, one column at a time, after resetting the scope. A
	 * WHOLE_OBJECT result ends the row at once.
	 */
	private void writeRow(TagCompletion tags, String[] select, ArrayList<Object[]> values, HashMap<String, ArrayList<Object[]>> nested_values, int count, ScopedTemplater scope, Boolean context_tag) {
		try {
			scope.reset();

			var main_row = values.get(count);

			var tag_prefix = tags.prefix;
			var path = tags.ordered;
			var dot = tags.groups;
			for (var j = 0; j < select.length; j++) {
				// Check for cancellation every 1024 operations
				scope.operations++;
				if (scope.operations == 1024) {
					scope.cancellationToken.throwIfCancellationRequested();
					scope.operations = 0;
				}

				var p = path.get(j);
				var af = dot.get(p);
				// Builds prefix plus path in the scope's reusable buffer instead of allocating a
				// new string.
				var tag = TemplaterUtil.concatInto(tag_prefix, p, scope.ensureBuffer(tag_prefix.length() + p.length()));
				if (scope.isCiMismatch(tag)) continue;

				for (var e: af.entrySet()) {
					Object row = null;
					if (e.getKey().isEmpty()) {
						row = main_row[j];
					} else {
						var vv = nested_values.get(e.getKey());
						row = vv.get(count)[j];
					}
					var group = e.getValue();
					var gtags = scope.filterContextTags(group.tags, group.fullPath);

					// For a null value, the exact tag may be resolved through metadata; the
					// group's other tags are then bound to null.
					if (row == null) {
						if (gtags.contains(tag)) {
							var handled = binder.handleMetadata(scope, tag, row, context_tag != null ? context_tag : ReflectiveBinder.hasContextTag(scope, tag));
							if (handled == Handled.WHOLE_OBJECT) return;
							if (handled == Handled.NESTED_TAGS || handled == Handled.CURRENT_CONTEXT) continue;
						}

						for (var t: gtags) {
							if (!t.equals(tag)) {
								binder.bindTag(t, scope, gtags, null, context_tag);
							}
						}
					} else {
						// The filtered tag array is passed only when filtering produced a
						// different collection, compared by reference; the nested scope is closed
						// after each binding.
						try (var nested_scope = scope.withBinding(p, row, group.args, gtags != group.tags ? gtags.toArray(Utils.EMPTY_STRINGS) : null)) {
							var handled = binder.bindTag(group.prefix, nested_scope, gtags, row, context_tag);
							if (handled == Handled.WHOLE_OBJECT) return;
							if (handled == Handled.CURRENT_CONTEXT) {
								scope.inheritCiMarkers(nested_scope);
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			// Rethrows checked exceptions unchanged and unwrapped.
			throw sneakyThrow(t);
		}
	}

	// Rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
