/*
 * Binds a value object to template tags by reflection. For a tag prefix it keeps the tags whose
 * next name fragment names a public field or a public no-argument, non-void method of the object's
 * class, and turns them into entries. Each entry's value is then rendered. Plain entries go
 * through handleMetadata, where object resolvers may transform the value and tag processors may
 * consume the tag before the templater replaces it. Entries with a nested part open a sub-context
 * and are offered to the other registered handlers first, falling back to renderObject. Per-class
 * member lists and split paths are kept in concurrent maps shared by all calls, and the delegate
 * list is fetched from the supplier on first nested use.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Implements TagHandler so it can sit in the same handler list it delegates to; getDelegates drops
 * every instance of this class from that list so delegation never loops back into a resolver.
 */
final class BindingResolver implements TagHandler {

	/**
	 * Encoded constants and their decoded forms share the same slot index; decodeString fills a
	 * decoded slot on first request.
	 */
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	/**
	 * Member lists built by buildMemberCache, one per runtime class, reused by every later plan
	 * and entry resolution for that class.
	 */
	private final ConcurrentHashMap<Class<?>, MemberCache> memberCache = new ConcurrentHashMap<>();
	/**
	 * Provides the handler list used for nested values; it is read only in getDelegates.
	 */
	private final Supplier<TemplaterSource> delegateSupplier;
	/**
	 * Applied for each mod of an entry, in array order, each formatter receiving the previous
	 * formatter's output, so reordering the array changes results.
	 */
	public final ValueFormatter[] valueFormatters;
	/**
	 * Chained over the value for each metadata item in handleMetadata and handleMetadataArray,
	 * each resolver getting the previous one's result.
	 */
	private final ObjectResolver[] objectResolvers;
	/**
	 * Tried in order per metadata item: NOTHING moves on to the next processor, OTHER_HANDLERS
	 * stops the chain and leaves the tag for replacement, and any other result consumes the item.
	 */
	private final TagProcessor[] tagProcessors;
	/**
	 * Receives tags under the prefix that match no member, and only when renderObject is called
	 * with replaceTags set.
	 */
	private final NestedRenderer nestedBinder;
	/**
	 * Only passed on to each MemberCache built here.
	 */
	private final boolean strictMode;
	/**
	 * Fields and methods never exposed to tags, matched by Member equality.
	 */
	private final HashSet<Member> excludedMembers;
	/**
	 * Computed once in the constructor, so members added to the set afterwards are ignored if the
	 * set was empty at that time.
	 */
	private final boolean noExcludedMembers;
	/**
	 * When true, members come only from public types in the hierarchy; when false, a non-public
	 * runtime class is scanned as well.
	 */
	private final boolean hideNonPublic;
	/**
	 * Tells splitPath where each component of a mod list ends.
	 */
	private final DocumentFactoryBuilder.NavigationEnd navigationEnd;
	/**
	 * Memoises splitPath results keyed by the whole unsplit input.
	 */
	private final ConcurrentHashMap<String, String[]> pathCache = new ConcurrentHashMap<>();

	/**
	 * Filled lazily from delegateSupplier on the first nested render and kept for the life of this
	 * resolver.
	 */
	private TagHandler[] delegates;

	/**
	 * Shared empty results returned when there are no tags or no local tags, so nothing is
	 * allocated for those calls.
	 */
	private static final TagEntry[] emptyEntries;
	private static final BindingPlan emptyPlan;

	/**
	 * Separates a member name from its nested part; if it were ':', the tag 'order:items:price'
	 * under prefix 'order:' would name member 'items' with nested prefix 'order:items:'.
	 */
	public final char separator;
	/**
	 * Marks where a member name ends and its mod list begins; a zero char means no marker was
	 * configured, which hasNameEnd records.
	 */
	public final char nameEnd;
	public final boolean hasNameEnd;

	/**
	 * Keeps the arrays and the excluded set by reference; excludedMembers must be non-null because
	 * its emptiness is read here.
	 */
	public BindingResolver(Supplier<TemplaterSource> delegateSupplier,
					ValueFormatter[] valueFormatters,
					ObjectResolver[] objectResolvers,
					TagProcessor[] tagProcessors,
					NestedRenderer nestedBinder,
					boolean strictMode,
					HashSet<Member> excludedMembers,
					boolean hideNonPublic,
					char separator,
					char nameEnd,
					DocumentFactoryBuilder.NavigationEnd navigationEnd) {
		this.delegateSupplier = delegateSupplier;
		this.valueFormatters = valueFormatters;
		this.objectResolvers = objectResolvers;
		this.tagProcessors = tagProcessors;
		this.nestedBinder = nestedBinder;
		this.strictMode = strictMode;
		this.excludedMembers = excludedMembers;
		this.hideNonPublic = hideNonPublic;
		this.separator = separator;
		this.nameEnd = nameEnd;
		this.hasNameEnd = (nameEnd != 0);
		this.navigationEnd = navigationEnd;
		this.noExcludedMembers = excludedMembers.isEmpty();
	}

	/**
	 * Entry point from the handler chain. The tag counts as a value tag by explicit hasTag, or
	 * else only when tagName is empty. A null value handles just the tag itself; otherwise the
	 * object's members are rendered, replacing unmatched tags only below the root, so the empty
	 * root name never sends tags to the nested renderer.
	 */
	@Override
	public final boolean handle(String tagName, RenderContext ctx, Object value, Boolean hasTag) {
		LinkedHashSet<String> tags = TagPathBuilder.collectTags(tagName, ctx);
		boolean isLocal = (hasTag != null) ? hasTag : tagName.length() == 0;
		value = ArrayUtils.unwrap(value);
		if (value == null) {
			return (handleTag(tagName, ctx, tags, value, isLocal) != Handled.NOTHING);
		}
		return renderObject(tagName, ctx, tags, value, isLocal, !tagName.isEmpty());
	}

	//
	// BUILDING THE PLAN
	//

	private MemberCache buildMemberCache(Class<?> type) {
		// Two threads may both scan a class that is not cached yet; the later put replaces the
		// earlier entry.
		MemberCache cache = memberCache.get(type);
		if (cache != null) return cache;

		// Holds the types whose members may be exposed, so a non-public runtime class contributes
		// members through its public supertypes.
		ArrayList<Class<?>> types = new ArrayList<>(2);
		if (Modifier.isPublic(type.getModifiers())) {
			types.add(type);
		} else {
			// the type itself is not public, so collect its public superclasses and interfaces
			Class<?> sup = type.getSuperclass();
			// Walks up from the nearest superclass, adding public ones each followed by its public
			// interfaces; this order matters because the first type supplying a name wins below.
			while (sup != null) {
				if (Modifier.isPublic(sup.getModifiers())) {
					types.add(sup);
				}
				for (Class<?> sup_i : sup.getInterfaces()) {
					if (Modifier.isPublic(sup_i.getModifiers())) {
						types.add(sup_i);
					}
				}
				sup = sup.getSuperclass();
			}
			// The class's own direct interfaces come after all superclasses, so a superclass
			// member hides an interface member with the same name.
			for (Class<?> type_i : type.getInterfaces()) {
				if (Modifier.isPublic(type_i.getModifiers())) {
					types.add(type_i);
				}
			}
			// With hideNonPublic off, the non-public class is scanned last and adds only names not
			// already found on public supertypes.
			if (!hideNonPublic) {
				types.add(type);
			}
		}

		// get all public fields/methods
		ArrayList<Field> fields = new ArrayList<>(4);
		ArrayList<Method> methods = new ArrayList<>(4);
		// Shared by fields and methods of every type: the first member with a name wins, in type
		// order, with each type's fields before its methods, so a public field 'size' on the first
		// type hides a size() method.
		HashSet<String> names = new HashSet<>();
		for (Class<?> t : types) {
			boolean tIsPublic = Modifier.isPublic(t.getModifiers());
			for (Field f : t.getFields()) {
				if (!names.contains(f.getName()) &&
						Modifier.isPublic(f.getModifiers()) &&
						(noExcludedMembers || !excludedMembers.contains(f)) &&
						(tIsPublic || !hideNonPublic)) {
					names.add(f.getName());
					fields.add(f);
				}
			}

			for (Method m : t.getMethods()) {
				// Only getter-like methods qualify; an overload taking parameters is skipped
				// without claiming the name, so a later zero-argument method of that name can
				// still be taken.
				if (!names.contains(m.getName()) &&
						Modifier.isPublic(m.getModifiers()) &&
						(m.getParameterTypes().length == 0 && m.getReturnType() != Void.TYPE) &&
						(noExcludedMembers || !excludedMembers.contains(m)) &&
						(tIsPublic || !hideNonPublic)) {
					names.add(m.getName());
					methods.add(m);
				}
			}
		}

		// buildPlan reads this cache's fieldsByName, methodsByName and accessors.
		cache = new MemberCache(fields, methods, strictMode);
		memberCache.put(type, cache);
		return cache;
	}

	/**
	 * Splits the tags under tagName into local tags, whose first fragment names a member of cls,
	 * and orphans, which are kept only when replace is set. With prefix 'order:' and separator
	 * ':', 'order:items:price' gives fragment 'items'; if the class has items(), the tag is local,
	 * otherwise it is an orphan or dropped. An empty tag set returns the shared empty plan without
	 * scanning cls.
	 */
	public final BindingPlan buildPlan(String tagName, Class<?> cls, LinkedHashSet<String> tags, boolean replace) {
		if (tags.isEmpty()) {
			return emptyPlan;
		}

		// fetch cached entry for the objectType
		MemberCache cache = buildMemberCache(cls);

		ArrayList<String> localTags = new ArrayList<>(4);
		// Starts as the shared empty list and is swapped for a fresh list before the first add, so
		// the shared list is never written to.
		ArrayList<String> orphanTags = TagUtils.emptyList;
		for (String t : tags) {
			if (t.startsWith(tagName)) {
				int indexDelim = t.indexOf(separator, tagName.length());
				String fragment = (indexDelim < 0) ? t.substring(tagName.length()) : t.substring(tagName.length(), indexDelim);

				// cut off at the nameEnd marker, anything after it is not part of the member name
				int indexEnd = fragment.indexOf(nameEnd);
				String fragmentName = (indexEnd == -1) ? fragment : fragment.substring(0, indexEnd);
				if (cache.fieldsByName.containsKey(fragmentName) || cache.methodsByName.containsKey(fragmentName)) {
					// either a field or a method has this value, good
					localTags.add(t);
				} else if (replace) {
					if (orphanTags.isEmpty()) {
						orphanTags = new ArrayList<>(1);
					}
					orphanTags.add(t);
				}
			}
		}

		// Local tags keep the insertion order of the LinkedHashSet, which is the order
		// buildEntries starts from.
		BindingPlan plan = new BindingPlan(localTags.toArray(TagUtils.emptyStrings), orphanTags, cache.accessors);

		return plan;
	}

	//
	// RENDERING OBJECT
	//

	public final Handled handleTag(String tagName, Templater ctx, LinkedHashSet<String> tags, Object value, Boolean hasTag) {
		// Handles only the tag equal to tagName, and only when it is among the collected tags; an
		// empty tagName never matches. Without an explicit hasTag, the templater's metadata
		// decides whether it is a value tag.
		if (tagName.length() > 0 && tags.contains(tagName)) {
			boolean isLocal = (hasTag != null) ? hasTag : hasValueTag(ctx, tagName);
			return handleMetadata(ctx, tagName, value, isLocal);
		}
		return Handled.NOTHING;
	}

	/**
	 * Lets the tag itself be handled first and returns at once if that consumed the whole object,
	 * its nested tags or the current context. Otherwise a null value stops at THIS_TAG, and a
	 * non-null value is rendered one level deeper under tagName, separator and the context's
	 * suffix.
	 */
	public final Handled handleNested(String tagName, RenderContext ctx, LinkedHashSet<String> tags, Object value, Boolean hasTag) {
		if (tagName.length() > 0 && tags.contains(tagName)) {
			boolean isLocal = (hasTag != null) ? hasTag : hasValueTag(ctx, tagName);
			Handled result = handleMetadata(ctx, tagName, value, isLocal);
			if (result == Handled.WHOLE_OBJECT || result == Handled.NESTED_TAGS || result == Handled.CURRENT_CONTEXT) {
				return result;
			}
		}

		if (value == null) return Handled.THIS_TAG;

		// tag name of the next nesting level
		String nestedTag = TagUtils.combine(tagName, separator, ctx.tagSuffix(tagName.length() + 1));

		if (tryDelegates(nestedTag, ctx, tags, value, hasTag)) {
			return Handled.NESTED_TAGS;
		} else {
			return Handled.NOTHING;
		}
	}

	/**
	 * The filtered array is computed on first call and reused afterwards, so handlers added to the
	 * source later are not seen.
	 */
	private TagHandler[] getDelegates() {
		if (delegates == null) {
			delegates = Arrays.stream(delegateSupplier.get().handlers()).filter(e -> !(e instanceof BindingResolver)).toArray(TagHandler[]::new);
		}
		return delegates;
	}

	/**
	 * Stops at the first other handler that claims the value; if none does, this resolver renders
	 * the object itself with replacement on, so unmatched tags reach the nested renderer.
	 */
	private boolean tryDelegates(String thisTag, RenderContext ctx, LinkedHashSet<String> tags, Object value, Boolean hasTag) {
		for (TagHandler bh : getDelegates()) {
			if (bh.handle(thisTag, ctx, value, hasTag)) {
				return true;
			}
		}
		return renderObject(thisTag, ctx, tags, value, hasTag, true);
	}

	/**
	 * Needs a non-null value, since the plan is built for its runtime class. When entries rendered
	 * or replaceTags is set, the class's accessors are registered and orphans forwarded; with
	 * replaceTags set it returns true even if no entry matched.
	 */
	public final boolean renderObject(String tagName, RenderContext ctx, LinkedHashSet<String> tags, Object value, Boolean hasTag, boolean replaceTags) {
		Class<?> cls = value.getClass();
		BindingPlan plan = buildPlan(tagName, cls, tags, replaceTags);

		if (renderEntries(tagName, buildEntries(tagName, plan.localTags), ctx, tags, value, hasTag) || replaceTags) {
			ctx.registerAccessors(cls, plan.accessors);
			// tags without a matching member are passed on to the nested renderer
			if (replaceTags && !plan.orphanTags.isEmpty()) {
				nestedBinder.render(tagName, ctx, plan.orphanTags.toArray(TagUtils.emptyStrings), value);
			}
			return true;
		}

		return false;
	}

	/**
	 * A null value and an empty entry list both fall back to handling only the tag named tagName,
	 * so processEntries always sees a non-null value and at least one entry.
	 */
	public final boolean renderEntries(String tagName, TagEntry[] entries, RenderContext ctx, LinkedHashSet<String> tags, Object value, Boolean hasTag) {
		if (value == null) {
			return (handleTag(tagName, ctx, tags, value, hasTag) != Handled.NOTHING);
		}

		if (entries.length == 0) {
			return (handleTag(tagName, ctx, tags, value, hasTag) != Handled.NOTHING);
		}

		return processEntries(tagName, entries, ctx, tags, value, hasTag);
	}

	/**
	 * Resolves and renders entries in the order buildEntries left them, plain values first.
	 * nestedTags records nested prefixes already rendered, so 'items:name' after 'items:price' is
	 * skipped because the first entry rendered the whole sub-object.
	 */
	private boolean processEntries(String tagName, TagEntry[] entries, RenderContext ctx, LinkedHashSet<String> tags, Object value, Boolean hasTag) {
		MemberCache cache = buildMemberCache(value.getClass());

		HashSet<String> nestedTags = null;
		for (TagEntry e : entries) {
			// if this is a nested element (A:*) and its already handled we can ignore
			if (e.nestedTag != null && nestedTags != null && nestedTags.contains(e.nestedTag)) continue;

			// plain tags which the context reports as processed are skipped
			if (e.nestedTag == null && ctx.isProcessed(e.tag)) {
				continue;
			}

			// resolve object only after we made sure the above is not the case
			Object objectValue = ArrayUtils.unwrap(e.resolve(cache, value));

			// process mods
			if (e.mods != null) {
				for (String mod : e.mods) {
					for (ValueFormatter vh : valueFormatters) {
						objectValue = vh.format(value, objectValue, e.name, mod);
					}
				}
			}

			// Plain entries, and nested entries whose value resolved to null, are handled as one
			// metadata tag instead of entering a sub-context.
			if (e.nestedTag == null || objectValue == null) {
				Handled result = handleMetadata(ctx, e.tag, objectValue, hasTag != null ? hasTag : hasValueTag(ctx, e.tag));
				if (result == Handled.NESTED_TAGS) {
					// remember the nested tag so it is not processed again
					if (nestedTags == null) nestedTags = new HashSet<>(2);
					nestedTags.add(TagUtils.combine(e.tag, separator, ctx.tagSuffix(e.tag.length() + 1)));
				} else if (result == Handled.WHOLE_OBJECT) {
					// A processor that consumed the whole object ends the loop and skips the final
					// handling of tagName itself.
					return true;
				}
			} else {
				// When the context hands back the same set instance, null is passed to enter
				// instead of a copied tag array.
				LinkedHashSet<String> nestedThisTags = ctx.nestedTags(tags, e.nestedTag);

				// try-with-resources closes the sub-context after the nested render, also when a
				// delegate throws.
				try (RenderContext etxSub = ctx.enter(e.name, objectValue, e.mods, (tags != nestedThisTags) ? nestedThisTags.toArray(ArrayUtils.emptyStrings) : null)) {
					// The prefix is recorded before rendering, so every later entry with the same
					// prefix is skipped.
					if (nestedTags == null) nestedTags = new HashSet<>(2);
					nestedTags.add(e.nestedTag);
					tryDelegates(e.nestedTag, etxSub, nestedThisTags, objectValue, hasTag);
				}
			}
		}

		// The object's own tag is handled after its members; false comes back only if that did
		// nothing and there were no entries.
		if (handleTag(tagName, ctx, tags, value, hasTag) == Handled.NOTHING && entries.length == 0) {
			return false;
		}

		return true;
	}

	//
	// HANDLE TAG
	//

	public final Handled handleMetadata(Templater templater, String tag, Object value, boolean valueTag) {
		// all tags, including empty
		String[] vTags = templater.getMetadata(tag, 0);

		// no value tag found
		if (vTags == null) return Handled.NOTHING;

		// When this is not a value tag and the second-to-last metadata item equals a decoded
		// constant, the metadata is treated as indexed occurrences and handled by
		// handleMetadataArray.
		if (!valueTag && vTags.length > 1 && decodeString(9980, -20331).equals(vTags[vTags.length - 2])) {
			return handleMetadataArray(vTags, templater, tag, value);
		}

		// Each consuming processor result is merged into this with TagUtils.merge; if none acts,
		// THIS_TAG is returned.
		Handled result = Handled.THIS_TAG;
		String ifStatement;
		boolean didRemove;
		// One pass per occurrence: either a processor consumes an item and the metadata is
		// refetched, or the tag is replaced with the value. It repeats while the pass changed
		// something, metadata remains, and either this is a value tag or the remaining items still
		// match the ifStatement seen in this pass.
		do {
			Handled oresult = Handled.NOTHING;
			Object objectValue = value;
			ifStatement = null;
			didRemove = false;
			for (int i = 0; i < vTags.length; i++) {
				String vTag = vTags[i];
				// Items shaped '_xx:...' (underscore, two chars, colon) are skipped as control
				// items; the one starting with a decoded prefix is kept as ifStatement for the
				// loop condition.
				if (vTag.length() > 4 && vTag.charAt(0) == '_' && vTag.charAt(3) == ':') {
					if (vTag.startsWith(decodeString(9983, 21228))) {
						ifStatement = vTag;
					}
					continue;
				}

				// dynamically modify the objectValue
				for (ObjectResolver or : objectResolvers) {
					// objectValue carries across items within one pass, so each item's resolvers
					// see the value as changed by earlier items; it is reset at the start of each
					// pass.
					objectValue = or.resolve(objectValue, vTag);
				}

				for (TagProcessor tpr : tagProcessors) {
					// Index -1 marks a non-indexed occurrence; handleMetadataArray passes the real
					// index here.
					oresult = tpr.process(objectValue, vTag, tag, -1, templater);
					if (oresult == Handled.NOTHING) {
						continue;
					} else if (oresult == Handled.OTHER_HANDLERS) {
						break;
					}

					result = TagUtils.merge(oresult, result);
					// Marks that the metadata changed, which keeps the outer loop going.
					didRemove = true;

					// rebase, we removed this tag so search again from 0
					vTags = templater.getMetadata(tag, 0);

					// no further key's found
					if (vTags == null) return result;

					// stop scanning the current tags
					i = vTags.length;
					break;
				}
			}

			// Replacement runs only when the last processor asked declined; replace's result
			// decides whether another pass is tried.
			if (oresult == Handled.NOTHING || oresult == Handled.OTHER_HANDLERS) {
				// perform tag replace, if nothing failed
				didRemove = templater.replace(tag, objectValue);
				vTags = templater.getMetadata(tag, 0);
			}
		} while (didRemove && vTags != null && (valueTag || matchesTagName(ifStatement, vTags)));

		return result;
	}

	/**
	 * Walks occurrences of tag by index, scanning each like handleMetadata but giving processors
	 * the index. After a processor acts, the index advances to the next occurrence ending in the
	 * same last item with a decoded constant second-to-last. After a plain replace, the templater
	 * returns the index to go on from, and -1 ends the loop.
	 */
	private Handled handleMetadataArray(String[] vTags, Templater templater, String tag, Object value) {
		int index = 0;

		Handled result = Handled.THIS_TAG;
		String lastTag = vTags[vTags.length - 1];
		do {
			Handled oresult = Handled.NOTHING;
			Object objectValue = value;
			for (int i = 0; i < vTags.length; i++) {
				String vTag = vTags[i];
				if (vTag.length() > 4 && vTag.charAt(0) == '_' && vTag.charAt(3) == ':') {
					continue;
				}

				// dynamically modify the objectValue
				for (ObjectResolver or : objectResolvers) {
					objectValue = or.resolve(objectValue, vTag);
				}

				for (TagProcessor tpr : tagProcessors) {
					oresult = tpr.process(objectValue, vTag, tag, index, templater);
					if (oresult == Handled.NOTHING) {
						continue;
					} else if (oresult == Handled.OTHER_HANDLERS) {
						break;
					}

					result = TagUtils.merge(oresult, result);

					// search for the next tag with the same array ending
					vTags = templater.getMetadata(tag, index);
					while (vTags != null && (vTags.length <= 1 || !lastTag.equals(vTags[vTags.length - 1])
							|| !decodeString(9982, 31153).equals(vTags[vTags.length - 2]))) {
						index++;
						vTags = templater.getMetadata(tag, index);
					}

					// no further key's found
					if (vTags == null) return result;

					// stop scanning the current tags
					i = vTags.length;
					break;
				}
			}

			if (oresult == Handled.NOTHING || oresult == Handled.OTHER_HANDLERS) {
				// perform tag replace, if nothing failed
				index = templater.replace(tag, index, objectValue);
				// continue searching for tags?
				vTags = (index == -1) ? null : templater.getMetadata(tag, index);
			}
		} while (vTags != null);

		return result;
	}

	//
	// UTILS
	//

	public final String[] splitPath(String name) {
		// The cached array is returned to every caller with the same input, so callers must not
		// modify it.
		String[] components = pathCache.get(name);
		if (components != null) return components;

		String path = name;
		// navigationEnd gives where the first component ends; if that is before the end, further
		// components follow while the next char is nameEnd. With nameEnd '|', and navigationEnd
		// stopping at '|' or ':', 'upper|trim:x' gives ['upper','trim'] and the ':x' left over is
		// not included.
		int n = navigationEnd.endsAt(name);
		if (n >= 0 && n < name.length()) {
			// we assume there will be nestings
			ArrayList<String> out = new ArrayList<>(2);
			out.add(name.substring(0, n));
			while (name.charAt(n) == nameEnd) {
				name = name.substring(n + 1);
				n = navigationEnd.endsAt(name);
				if (n > 0 && n < name.length()) {
					out.add(name.substring(0, n));
				} else {
					// put the rest, and break
					out.add(name);
					break;
				}
			}
			components = out.toArray(ArrayUtils.emptyStrings);
		} else {
			// everything is in one tagName
			components = new String[] { name };
		}

		// The original input is the key, since name has been shortened by the loop.
		pathCache.put(path, components);
		return components;
	}

	public final TagEntry[] buildEntries(String objectTag, String[] localTags) {
		// The shared empty array is returned when there are no tags, so callers must not write
		// into the result.
		if (localTags.length == 0) return emptyEntries;

		TagEntry[] entries = new TagEntry[localTags.length];
		int nestedDone = -1;
		for (int i = 0; i < localTags.length; i++) {
			String localTag = localTags[i];
			// key is the tag without the object prefix: prefix 'order:' and tag
			// 'order:items:price' give 'items:price'.
			String key = localTag.substring(objectTag.length());
			int indexDelim = key.indexOf(separator);
			int indexEnd = key.indexOf(nameEnd);
			if (indexDelim == -1 && indexEnd == -1) {
				// simple processing if no nestedTags, mods etc.
				entries[i] = new TagEntry(localTag, key, null, null);
				continue;
			}
			// has separator or mods, extract and parse
			if (indexEnd >= 0 && (indexEnd < indexDelim || indexDelim == -1)) {
				// this one has mods, search for nestings
				String modFragment = key.substring(indexEnd + 1);
				String[] mods = splitPath(modFragment);
				// modsSize adds the component lengths plus one nameEnd between each pair; mods
				// ['upper','trim'] give 5+4+1 = 10, so a 12-char fragment has 2 chars left and
				// counts as nesting.
				int modsSize = mods.length - 1;
				for (int j = 0; j < mods.length; j++) {
					modsSize += mods[j].length();
				}
				boolean hasNesting = (modsSize < modFragment.length());
				// The nested prefix spans prefix, name, nameEnd, the mods and the one char after
				// them: 'order:' plus 'items|upper:price' gives 6+5+2+5 = 18 chars,
				// 'order:items|upper:'.
				entries[i] = new TagEntry(
						localTag,
						key.substring(0, indexEnd),
						mods,
						hasNesting ? localTag.substring(0, objectTag.length() + indexEnd + 2 + modsSize) : null);
			} else {
				// the separator comes before any name end marker
				entries[i] = new TagEntry(
						localTag,
						key.substring(0, indexDelim),
						null,
						localTag.substring(0, objectTag.length() + indexDelim + 1));
			}
		}

		// order the entries so nested ones come after the plain values
		for (int i = 0; i < entries.length; i++) {
			TagEntry entryI = entries[i];
			if (entryI.nestedTag == null) continue;
			// nestedDone resumes the search after the last swap partner; when no plain entry
			// remains past i, all remaining entries are nested and the loop stops. Nested entries
			// may be reordered: N1, N2, P becomes P, N2, N1.
			int start = (nestedDone > i) ? nestedDone : i + 1;
			boolean didSwap = false;
			for (int j = start; j < entries.length; j++) {
				// find the next non nested tag
				TagEntry entryJ = entries[j];
				if (entryJ.nestedTag == null) {
					// swap (i, j)
					nestedDone = j + 1;
					entries[i] = entryJ;
					entries[j] = entryI;
					didSwap = true;
					break;
				}
			}
			if (!didSwap) break;
		}

		return entries;
	}

	/**
	 * A tag is a value tag when any of its metadata items equals one decoded constant or starts
	 * with another.
	 */
	public static boolean hasValueTag(Templater templater, String tagName) {
		for (String t : templater.getMetadata(tagName, true)) {
			if (decodeString(9981, 1063).equals(t) || t.startsWith(decodeString(9976, 26335))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether handleMetadata loops again. A single remaining item matches when it is the
	 * ifStatement, or when there was none and the item is not a '_xx:' control item. Otherwise the
	 * first item with the ifStatement prefix must equal vTagName (both null counts), or vTagName
	 * must appear among the items.
	 */
	private static boolean matchesTagName(String vTagName, String[] vTags) {
		if (vTags.length == 1) {
			String v = vTags[0];
			return v.equals(vTagName) || (vTagName == null && !(v.length() >= 4 && v.charAt(0) == '_' && v.charAt(3) == ':'));
		}

		String found = null;
		for (String vTag : vTags) {
			if (vTag.startsWith(decodeString(9983, 21228))) {
				found = vTag;
				break;
			}
		}
		return vTagName == found || Objects.equals(vTagName, found) || (vTagName != null && containsString(vTags, vTagName));
	}

	private static boolean containsString(String[] vTags, String vTag) {
		for (String v : vTags) {
			if (v.equals(vTag)) return true;
		}
		return false;
	}

	/**
	 * Returns the constant in slot key XOR 0x26fc, decoding on first request and caching the
	 * interned result; the keys used here, 9980 to 9983 and 9976, map to slots 0 to 3 and 4. The
	 * cache ignores start, so a slot keeps the first call's result; each key here is always passed
	 * the same start.
	 */
	private static String decodeString(int key, int start) {
		int id = (key ^ 0x26fc) & 0xffff;
		if (decodedStrings[id] == null) {
			final char[] chars = encodedStrings[id].toCharArray();
			int k1;
			// The first char picks a base value that both running masks are offset from.
			switch (chars[0] & 0xff) {
				case 0: k1 = 100; break;
				case 1: k1 = 83; break;
				case 2: k1 = 158; break;
				case 3: k1 = 205; break;
				case 4: k1 = 119; break;
				case 5: k1 = 150; break;
				case 6: k1 = 187; break;
				case 7: k1 = 191; break;
				case 8: k1 = 110; break;
				case 9: k1 = 19; break;
				case 10: k1 = 218; break;
				case 11: k1 = 40; break;
				case 12: k1 = 196; break;
				case 13: k1 = 137; break;
				case 14: k1 = 232; break;
				case 15: k1 = 55; break;
				case 16: k1 = 211; break;
				case 17: k1 = 216; break;
				case 18: k1 = 36; break;
				case 19: k1 = 189; break;
				case 20: k1 = 153; break;
				case 21: k1 = 146; break;
				case 22: k1 = 125; break;
				case 23: k1 = 80; break;
				case 24: k1 = 159; break;
				case 25: k1 = 202; break;
				case 26: k1 = 126; break;
				case 27: k1 = 178; break;
				case 28: k1 = 9; break;
				case 29: k1 = 192; break;
				case 30: k1 = 129; break;
				case 31: k1 = 161; break;
				case 32: k1 = 124; break;
				case 33: k1 = 47; break;
				case 34: k1 = 61; break;
				case 35: k1 = 160; break;
				case 36: k1 = 123; break;
				case 37: k1 = 109; break;
				case 38: k1 = 30; break;
				case 39: k1 = 188; break;
				case 40: k1 = 71; break;
				case 41: k1 = 229; break;
				case 42: k1 = 227; break;
				case 43: k1 = 203; break;
				case 44: k1 = 240; break;
				case 45: k1 = 215; break;
				case 46: k1 = 76; break;
				case 47: k1 = 28; break;
				case 48: k1 = 204; break;
				case 49: k1 = 171; break;
				case 50: k1 = 224; break;
				case 51: k1 = 172; break;
				case 52: k1 = 106; break;
				case 53: k1 = 210; break;
				case 54: k1 = 183; break;
				case 55: k1 = 62; break;
				case 56: k1 = 56; break;
				case 57: k1 = 185; break;
				case 58: k1 = 149; break;
				case 59: k1 = 24; break;
				case 60: k1 = 52; break;
				case 61: k1 = 252; break;
				case 62: k1 = 221; break;
				case 63: k1 = 154; break;
				case 64: k1 = 29; break;
				case 65: k1 = 84; break;
				case 66: k1 = 108; break;
				case 67: k1 = 63; break;
				case 68: k1 = 70; break;
				case 69: k1 = 45; break;
				case 70: k1 = 88; break;
				case 71: k1 = 241; break;
				case 72: k1 = 85; break;
				case 73: k1 = 170; break;
				case 74: k1 = 6; break;
				case 75: k1 = 96; break;
				case 76: k1 = 184; break;
				case 77: k1 = 133; break;
				case 78: k1 = 233; break;
				case 79: k1 = 77; break;
				case 80: k1 = 163; break;
				case 81: k1 = 94; break;
				case 82: k1 = 20; break;
				case 83: k1 = 34; break;
				case 84: k1 = 214; break;
				case 85: k1 = 12; break;
				case 86: k1 = 38; break;
				case 87: k1 = 25; break;
				case 88: k1 = 99; break;
				case 89: k1 = 95; break;
				case 90: k1 = 116; break;
				case 91: k1 = 49; break;
				case 92: k1 = 65; break;
				case 93: k1 = 135; break;
				case 94: k1 = 243; break;
				case 95: k1 = 200; break;
				case 96: k1 = 2; break;
				case 97: k1 = 87; break;
				case 98: k1 = 74; break;
				case 99: k1 = 142; break;
				case 100: k1 = 208; break;
				case 101: k1 = 102; break;
				case 102: k1 = 255; break;
				case 103: k1 = 180; break;
				case 104: k1 = 168; break;
				case 105: k1 = 235; break;
				case 106: k1 = 43; break;
				case 107: k1 = 89; break;
				case 108: k1 = 93; break;
				case 109: k1 = 122; break;
				case 110: k1 = 14; break;
				case 111: k1 = 145; break;
				case 112: k1 = 213; break;
				case 113: k1 = 46; break;
				case 114: k1 = 249; break;
				case 115: k1 = 64; break;
				case 116: k1 = 164; break;
				case 117: k1 = 236; break;
				case 118: k1 = 27; break;
				case 119: k1 = 98; break;
				case 120: k1 = 139; break;
				case 121: k1 = 26; break;
				case 122: k1 = 134; break;
				case 123: k1 = 17; break;
				case 124: k1 = 0; break;
				case 125: k1 = 246; break;
				case 126: k1 = 148; break;
				case 127: k1 = 3; break;
				case 128: k1 = 162; break;
				case 129: k1 = 82; break;
				case 130: k1 = 136; break;
				case 131: k1 = 141; break;
				case 132: k1 = 114; break;
				case 133: k1 = 212; break;
				case 134: k1 = 167; break;
				case 135: k1 = 234; break;
				case 136: k1 = 86; break;
				case 137: k1 = 69; break;
				case 138: k1 = 15; break;
				case 139: k1 = 75; break;
				case 140: k1 = 239; break;
				case 141: k1 = 33; break;
				case 142: k1 = 92; break;
				case 143: k1 = 57; break;
				case 144: k1 = 18; break;
				case 145: k1 = 120; break;
				case 146: k1 = 58; break;
				case 147: k1 = 79; break;
				case 148: k1 = 118; break;
				case 149: k1 = 193; break;
				case 150: k1 = 242; break;
				case 151: k1 = 157; break;
				case 152: k1 = 151; break;
				case 153: k1 = 226; break;
				case 154: k1 = 152; break;
				case 155: k1 = 225; break;
				case 156: k1 = 181; break;
				case 157: k1 = 44; break;
				case 158: k1 = 68; break;
				case 159: k1 = 107; break;
				case 160: k1 = 186; break;
				case 161: k1 = 251; break;
				case 162: k1 = 228; break;
				case 163: k1 = 220; break;
				case 164: k1 = 231; break;
				case 165: k1 = 37; break;
				case 166: k1 = 144; break;
				case 167: k1 = 59; break;
				case 168: k1 = 195; break;
				case 169: k1 = 131; break;
				case 170: k1 = 206; break;
				case 171: k1 = 54; break;
				case 172: k1 = 175; break;
				case 173: k1 = 128; break;
				case 174: k1 = 177; break;
				case 175: k1 = 207; break;
				case 176: k1 = 16; break;
				case 177: k1 = 113; break;
				case 178: k1 = 10; break;
				case 179: k1 = 190; break;
				case 180: k1 = 250; break;
				case 181: k1 = 132; break;
				case 182: k1 = 81; break;
				case 183: k1 = 101; break;
				case 184: k1 = 197; break;
				case 185: k1 = 41; break;
				case 186: k1 = 4; break;
				case 187: k1 = 1; break;
				case 188: k1 = 201; break;
				case 189: k1 = 230; break;
				case 190: k1 = 174; break;
				case 191: k1 = 8; break;
				case 192: k1 = 209; break;
				case 193: k1 = 72; break;
				case 194: k1 = 66; break;
				case 195: k1 = 222; break;
				case 196: k1 = 97; break;
				case 197: k1 = 223; break;
				case 198: k1 = 176; break;
				case 199: k1 = 121; break;
				case 200: k1 = 5; break;
				case 201: k1 = 39; break;
				case 202: k1 = 248; break;
				case 203: k1 = 254; break;
				case 204: k1 = 51; break;
				case 205: k1 = 7; break;
				case 206: k1 = 253; break;
				case 207: k1 = 78; break;
				case 208: k1 = 117; break;
				case 209: k1 = 11; break;
				case 210: k1 = 247; break;
				case 211: k1 = 50; break;
				case 212: k1 = 104; break;
				case 213: k1 = 140; break;
				case 214: k1 = 199; break;
				case 215: k1 = 48; break;
				case 216: k1 = 103; break;
				case 217: k1 = 138; break;
				case 218: k1 = 244; break;
				case 219: k1 = 73; break;
				case 220: k1 = 155; break;
				case 221: k1 = 165; break;
				case 222: k1 = 169; break;
				case 223: k1 = 194; break;
				case 224: k1 = 91; break;
				case 225: k1 = 217; break;
				case 226: k1 = 21; break;
				case 227: k1 = 53; break;
				case 228: k1 = 173; break;
				case 229: k1 = 198; break;
				case 230: k1 = 35; break;
				case 231: k1 = 13; break;
				case 232: k1 = 237; break;
				case 233: k1 = 32; break;
				case 234: k1 = 147; break;
				case 235: k1 = 238; break;
				case 236: k1 = 182; break;
				case 237: k1 = 166; break;
				case 238: k1 = 111; break;
				case 239: k1 = 115; break;
				case 240: k1 = 112; break;
				case 241: k1 = 156; break;
				case 242: k1 = 23; break;
				case 243: k1 = 60; break;
				case 244: k1 = 143; break;
				case 245: k1 = 42; break;
				case 246: k1 = 127; break;
				case 247: k1 = 105; break;
				case 248: k1 = 179; break;
				case 249: k1 = 31; break;
				case 250: k1 = 219; break;
				case 251: k1 = 130; break;
				case 252: k1 = 67; break;
				case 253: k1 = 245; break;
				case 254: k1 = 22; break;
				default: k1 = 90; break;
			}
			// k2 comes from the low byte of start and k3 from the next byte, each minus the base
			// and wrapped into 0 to 255.
			int k2 = (start & 0xff) - k1;
			if (k2 < 0) k2 += 256;
			int k3 = ((start & 0xffff) >>> 8) - k1;
			if (k3 < 0) k3 += 256;
			// Even positions use k2 and odd positions k3; after each char, its mask is rotated
			// right by three bits within a byte and mixed with the decoded char.
			for (int i = 0; i < chars.length; i++) {
				if ((i % 2) == 0) {
					chars[i] ^= k2;
					k2 = ((k2 >>> 3 | k2 << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] ^= k3;
					k3 = ((k3 >>> 3 | k3 << 5) ^ chars[i]) & 0xff;
				}
			}
			decodedStrings[id] = new String(chars).intern();
		}
		return decodedStrings[id];
	}

	static {
		// two runs of length-prefixed chunks, each chunk is xor-masked
		String[] strings = new String[5];
		int n = 0;
		String key = "";
		int i = key.length();
		int k = 7;
		int j = -1;
		boolean lastPart = false;
		while (true) {
			j++;
			char[] chars = key.substring(j, j + k).toCharArray();
			for (int l = 0; l < chars.length; l++) {
				switch (l % 7) {
					case 0:
						chars[l] ^= 51;
						break;
					case 1:
						chars[l] ^= 33;
						break;
					case 2:
						chars[l] ^= 54;
						break;
					case 3:
						chars[l] ^= 108;
						break;
					case 4:
						chars[l] ^= 70;
						break;
					case 5:
						chars[l] ^= 24;
						break;
					default:
						chars[l] ^= 57;
						break;
				}
			}
			strings[n++] = new String(chars).intern();

			if ((j += k) < i) {
				k = key.charAt(j);
				continue;
			}
			if (lastPart) {
				break;
			}
			lastPart = true;
			key = "";
			i = key.length();
			k = 4;
			j = -1;
		}
		// The decoded cache has the same five slots as the encoded array, all null until
		// decodeString fills them.
		encodedStrings = strings;
		decodedStrings = new String[5];

		// Shared empty results; emptyPlan carries an empty accessor map so renderObject can
		// register it like any built plan.
		emptyEntries = new TagEntry[0];
		emptyPlan = new BindingPlan(TagUtils.emptyStrings, TagUtils.emptyList, new LinkedHashMap<>());
	}
}
