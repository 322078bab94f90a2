/*
 * Binds Java and Scala map values to template tags. A map reaching handle goes to bindWith, which
 * groups the template's tags by the map's keys, registers the selected class data and key set on
 * the scope, and then calls bindFields. bindFields walks the grouped field names, passes values
 * through the Evaluator chain, recurses into nested maps and hands the final binding to
 * ReflectiveBinder. Each non-null value gets a child ScopedTemplater from withBinding, which
 * try-with-resources closes after use.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import scala.collection.Iterator;

final class ValueBinder implements FieldHandler {
	private final ReflectiveBinder binder;
	private final Evaluator[] processors;
	private final TagAction emptyRenderer;
	private final char tagTerminator;
	private final char pathSeparator;

	public ValueBinder(ReflectiveBinder binder, Evaluator[] processors,
					   TagAction emptyRenderer) {
		this.binder = binder;
		this.processors = processors;
		this.emptyRenderer = emptyRenderer;
		// Both delimiters are read once here so that bindWith can pass them to groupTags for every
		// map, including nested ones.
		this.tagTerminator = binder.tagTerminator;
		this.pathSeparator = binder.pathSeparator;
	}

	/**
	 * Anything that is not a map returns false. A null listCtx becomes TRUE, and a non-empty path
	 * sets forced, so a nested map with no matching keys is still bound instead of rejected.
	 */
	@Override
	public final boolean handle(String path, ScopedTemplater templater, Object object, Boolean listCtx) {
		if(object instanceof Map<?, ?>) {
			return bindMap(path, templater, (Map<?, ?>)object, listCtx == null ? Boolean.TRUE : listCtx, !path.isEmpty());
		} else if(object instanceof scala.collection.Map<?, ?>) {
			return bindMap(path, templater, (scala.collection.Map<?, ?>)object, listCtx == null ? Boolean.TRUE : listCtx, !path.isEmpty());
		} else {
			return false;
		}
	}
	/**
	 * Both map branches follow completion.ordered, not the map's own iteration order. bindBindings runs
	 * after the loop unless some group yields WHOLE_OBJECT, which returns before it.
	 */
	@SneakyThrows
	public final void bindFields(TagCompletion completion, LinkedHashSet<String> tagNames,
				 				 ReflectiveBinder.TagBinding[] bindings, ScopedTemplater templater,
				 				 Object context, Boolean listCtx) {
		String prefix = completion.prefix;
		ArrayList<String> ordered = completion.ordered;
		if (context instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>)context;
			templater.bindings.registerScalaValues((Map) map);
			for (int k = 0; k < ordered.size(); k++) {
				String fieldName = ordered.get(k);
				// The buffer is reserved at prefix length plus field length before the two parts
				// are joined.
				String tagName = TemplaterUtil.concatInto(prefix, fieldName,
						templater.ensureBuffer(prefix.length() + fieldName.length()));
				if(templater.isCiMismatch(tagName)) continue;
				// containsKey is used rather than a null check, so a key mapped to null reaches
				// renderTag and not the empty renderer.
				if (!map.containsKey(fieldName)) {
					renderUnmatched(completion.groups.get(fieldName), templater, tagName, context);
					continue;
				}
				Object fieldValue = Utils.unwrap(map.get(fieldName));
				for (Map.Entry<String, TagCompletion.TagGroup> subentry : completion.groups.get(fieldName).entrySet()) {
					Object value = fieldValue;
					TagCompletion.TagGroup group = subentry.getValue();
					// Groups with an empty key bind the raw value. Otherwise each arg goes through
					// every evaluator in turn, and each output feeds the next call, so two args
					// and three evaluators make six evaluate calls.
					if (!subentry.getKey().isEmpty()) {
						for (String arg : group.args) {
							for(Evaluator eval : processors) {
								value = eval.evaluate(context, value, fieldName, arg);
							}
						}
					}
					Handled r;
					LinkedHashSet<String> all = templater.filterContextTags(group.tags, group.fullPath);

					if (value == null) {
						r = renderTag(templater, listCtx, tagName, all);
					} else {
						// The identity comparison passes null when filterContextTags returned
						// group.tags itself, and an explicit array only when it returned a
						// different set.
						try (ScopedTemplater child = templater.withBinding(fieldName, value, group.args,
								all == group.tags ? null : all.toArray(Utils.EMPTY_STRINGS))) {
							boolean standalone = false;
							// A nested map that bindMap accepts marks the value as standalone, and
							// only the simple tag binding is then applied to it.
							if (value instanceof Map<?, ?>) {
								Map<?, ?> v = (Map<?, ?>)value;
								standalone = bindMap(group.fullPath, child, v, listCtx, true);
							} else if (value instanceof scala.collection.Map<?, ?>) {
								scala.collection.Map<?, ?> v = (scala.collection.Map<?, ?>)value;
								standalone = bindMap(group.fullPath, child, v, listCtx, true);
							}
							if (!standalone) {
								r = binder.bindTag(group.prefix, child, all, value, listCtx);
							} else {
								r = binder.bindSimpleTag(group.prefix, child, all, value, listCtx);
							}
							// Markers are copied from the child scope while it is still open,
							// because the try block closes it right after.
							if(r == Handled.CURRENT_CONTEXT) {
								templater.inheritCiMarkers(child);
							}
						}
					}
					// WHOLE_OBJECT skips the remaining groups and fields and also the trailing
					// bindBindings call.
					if (r == Handled.WHOLE_OBJECT) {
						return;
					}
				}
			}
		} else if (context instanceof scala.collection.Map<?, ?>) {
			scala.collection.Map map = (scala.collection.Map)context;
			templater.bindings.registerScalaCollection(map);
			for (int k = 0; k < ordered.size(); k++) {
				String fieldName = ordered.get(k);
				String tagName = TemplaterUtil.concatInto(prefix, fieldName,
						templater.ensureBuffer(prefix.length() + fieldName.length()));
				if(templater.isCiMismatch(tagName)) continue;
				if (!map.contains(fieldName)) {
					renderUnmatched(completion.groups.get(fieldName), templater, tagName, context);
					continue;
				}
				Object fieldValue = Utils.unwrap(map.apply(fieldName));
				for (Map.Entry<String, TagCompletion.TagGroup> subentry : completion.groups.get(fieldName).entrySet()) {
					Object value = fieldValue;
					TagCompletion.TagGroup group = subentry.getValue();
					// As for Java maps, each arg goes through every evaluator in turn.
					if (!subentry.getKey().isEmpty()) {
						for (String arg : group.args) {
							for(Evaluator eval : processors) {
								value = eval.evaluate(context, value, fieldName, arg);
							}
						}
					}
					Handled r;
					LinkedHashSet<String> all = templater.filterContextTags(group.tags, group.fullPath);

					if (value == null) {
						r = renderTag(templater, listCtx, tagName, all);
					} else {
						try (ScopedTemplater child = templater.withBinding(fieldName, value, group.args,
								all == group.tags ? null : all.toArray(Utils.EMPTY_STRINGS))) {
							boolean standalone = false;
							if (value instanceof Map<?, ?>) {
								Map<?, ?> v = (Map<?, ?>)value;
								standalone = bindMap(group.fullPath, child, v, listCtx, true);
							} else if (value instanceof scala.collection.Map<?, ?>) {
								scala.collection.Map<?, ?> v = (scala.collection.Map<?, ?>)value;
								standalone = bindMap(group.fullPath, child, v, listCtx, true);
							}
							if (!standalone) {
								r = binder.bindTag(group.prefix, child, all, value, listCtx);
							} else {
								r = binder.bindSimpleTag(group.prefix, child, all, value, listCtx);
							}
							if(r == Handled.CURRENT_CONTEXT) {
								templater.inheritCiMarkers(child);
							}
						}
					}
					if (r == Handled.WHOLE_OBJECT) {
						return;
					}
				}
			}
		}
		// Additional bindings
		binder.bindBindings(prefix, bindings, templater, tagNames, context, listCtx);
	}

	/**
	 * Metadata is consulted only when the tag itself is in the set, and a null listCtx falls back
	 * to hasContextTag. If the result is not terminal and the set is non-empty, every other tag
	 * is bound with a null value and NESTED_TAGS is reported. An empty set with no metadata match
	 * yields NOTHING.
	 */
	private Handled renderTag(ScopedTemplater templater, Boolean listCtx, String tag, LinkedHashSet<String> all) {
		Handled r;
		if (all.contains(tag)) {
			r = binder.handleMetadata(templater, tag, null, listCtx != null ? listCtx : ReflectiveBinder.hasContextTag(templater, tag));
		} else {
			r = Handled.NOTHING;
		}
		if (r != Handled.WHOLE_OBJECT && r != Handled.NESTED_TAGS && r != Handled.CURRENT_CONTEXT && !all.isEmpty()) {
			// Default plain tag handling
			for (String name : all) {
				if (!name.equals(tag)) {
					binder.bindTag(name, templater, all, null, listCtx);
				}
			}
			r = Handled.NESTED_TAGS;
		}
		return r;
	}

	/**
	 * Gathers the tags of every group for the field in group order and gives them, with the joined
	 * tag name, to the empty renderer.
	 */
	private void renderUnmatched(LinkedHashMap<String, TagCompletion.TagGroup> groups, Templater templater, String tag, Object context) {
		ArrayList<String> defTags = new ArrayList<>();
		for (TagCompletion.TagGroup grouped : groups.values()) {
			defTags.addAll(grouped.tags);
		}
		emptyRenderer.accept(tag, templater, defTags.toArray(TemplaterUtil.EMPTY_STRINGS), context);
	}
	private boolean bindMap(String path, ScopedTemplater templater, Map<?, ?> map, Boolean listCtx, boolean forced) {
		return bindWith(path, templater, map, map.keySet(), listCtx, forced);
	}
	private boolean bindMap(String path, ScopedTemplater templater, scala.collection.Map<?, ?> map, Boolean listCtx, boolean forced) {
		// The keys are copied into an insertion-ordered set so the Scala map fits the same
		// Set-based grouping as a Java map.
		LinkedHashSet<Object> keys = new LinkedHashSet<>(map.size());
		for (Iterator<?> it = map.keysIterator(); it.hasNext(); ) {
			keys.add(it.next());
		}
		return bindWith(path, templater, map, keys, listCtx, forced);
	}
	/**
	 * Returns false when grouping is incomplete, or when no keys matched and the call is not
	 * forced. Otherwise it returns true even if no field ends up bound. Class and key registration
	 * come before bindFields.
	 */
	private boolean bindWith(String path, ScopedTemplater templater, Object map, Set<?> keys, Boolean listCtx, boolean forced) {
		TagCompletion completion = TagCompletion.groupTags(path, keys, templater, tagTerminator, pathSeparator, binder::splitPath);
		if(!completion.complete)
			return false;
		if(completion.ordered.isEmpty() && !forced)
			return false;
		Class<?> cls = map.getClass();
		ReflectiveBinder.TagSelection selection = binder.select(path, cls, completion.matches, false);
		ReflectiveBinder.TagBinding[] bindings = binder.parseBindings(path, selection.names);
		templater.registerClass(cls, selection.types);
		templater.registerSet(keys);
		bindFields(completion, completion.consumed, bindings, templater, map, listCtx);
		// When forced, hand the tags the context still selects to the empty renderer
		if(forced && !completion.matches.isEmpty()) {
			String[] defTags = completion.filterByContext(templater);
			// A null result means the context selected no leftover tags, so the empty renderer is
			// not called.
			if(defTags != null) {
				emptyRenderer.accept(path, templater, defTags, map);
			}
		}
		return true;
	}


}
