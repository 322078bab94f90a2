/*
 * Resolves template tag names against an object's public fields and public no-argument, non-void
 * methods, which are found by reflection and cached per class. resolveTag collects the names below
 * a tag, buildSelection keeps those whose member part names a found field or method, parseEntries
 * turns them into MethodSpec entries, and processEntries evaluates each one. A leaf value goes
 * through the metadata handlers via handleMetadata. A member followed by the open delimiter
 * becomes a child context, which dispatchToHandlers offers first to the other document processors
 * and then back to resolveObject. Accessors, split paths, the handler list and decoded marker
 * strings are cached on first use.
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
 * Resolves tags against public fields and public parameterless methods of objects.
 */
final class ReflectionResolver implements DocumentProcessor {
	/**
	 * Shared empty result of parseEntries when no names are selected, so no array is allocated per
	 * call.
	 */
	private static final MethodSpec[] EMPTY_SPECS;
	/**
	 * Returned by buildSelection for an empty name set: no member names, no nested names and an
	 * empty accessor map.
	 */
	private static final ClassBinding EMPTY_BINDING;

	/**
	 * Fields and methods that collectAccessors must never expose; consulted only when the set was
	 * non-empty at construction.
	 */
	private final HashSet<Member> excludedMembers;
	/**
	 * Accessors per runtime class; collectAccessors does a get and then a put, so concurrent first
	 * lookups may each build an equal entry and the last put stays.
	 */
	final private ConcurrentHashMap<Class<?>, AccessorCache> classInfoCache = new ConcurrentHashMap<>();
	/**
	 * splitPath results keyed by the whole argument string, filled on first split and never
	 * cleared.
	 */
	final private ConcurrentHashMap<String, String[]> splitCache = new ConcurrentHashMap<>();

	/**
	 * Filled by the first getHandlers call and then reused; not synchronized, so concurrent first
	 * calls may each build the array.
	 */
	private DocumentProcessor[] cachedHandlers;
	/**
	 * Read only when getHandlers first runs, not in the constructor.
	 */
	private final Supplier<ProcessorSource> handlersSupplier;

	/**
	 * Its endsAt gives the index where one path segment ends; splitPath relies on it.
	 */
	private final DocumentFactoryBuilder.NavigationEnd navigationEnd;
	/**
	 * For a non-public class, true leaves the class itself out of the scan so only its public
	 * supertypes supply members.
	 */
	private final boolean skipSelf;
	/**
	 * Cached emptiness of excludedMembers; since it is computed once, members added to the set
	 * after construction are not excluded while it stays true.
	 */
	private final boolean excludesNone;
	/**
	 * Used only to build each AccessorCache.
	 */
	private final boolean publicOnly;
	public final char openDelimiter;
	public final char closeDelimiter;
	/**
	 * False when the close delimiter is the NUL character.
	 */
	public final boolean hasDelimiter;

	/**
	 * Applied in processEntries once per argument of an entry, each formatter receiving the
	 * previous one's output.
	 */
	public final ValueModifier[] formatters;
	/**
	 * Run in handleMetadata on every metadata part, each one transforming the value left by the
	 * one before.
	 */
	private final ValuePreprocessor[] preprocessors;
	/**
	 * Offered each metadata part in order; the Handled value each returns decides whether later
	 * handlers and parts run.
	 */
	private final MetadataHandler[] tagHandlers;
	/**
	 * Receives the names that matched no member when resolveObject runs in nested mode.
	 */
	private final NestedRenderer nestedProcessor;


	public ReflectionResolver(
			final Supplier<ProcessorSource> handlersSupplier,
			final ValueModifier[] formatters,
			final ValuePreprocessor[] preprocessors,
			final MetadataHandler[] tagHandlers,
			final NestedRenderer nestedProcessor,
			final boolean publicOnly,
			final HashSet<Member> excludedMembers,
			final boolean skipSelf,
			final char openDelimiter,
			final char closeDelimiter,
			final DocumentFactoryBuilder.NavigationEnd navigationEnd
	) {
		this.handlersSupplier = handlersSupplier;
		this.formatters = formatters;
		this.preprocessors = preprocessors;
		this.tagHandlers = tagHandlers;
		this.nestedProcessor = nestedProcessor;
		this.publicOnly = publicOnly;
		this.excludedMembers = excludedMembers;
		this.skipSelf = skipSelf;
		this.openDelimiter = openDelimiter;
		this.closeDelimiter = closeDelimiter;
		this.hasDelimiter = closeDelimiter != '\0';
		this.navigationEnd = navigationEnd;

		// Precomputed so the member filters in collectAccessors can skip the set lookup when
		// nothing is excluded.
		this.excludesNone = excludedMembers.isEmpty();
	}

	// find methods and fields that this template requires for the current class
	private AccessorCache collectAccessors(Class<?> clazz) {
		// A cache hit returns the accessors without any reflection.
		final AccessorCache cachedInfo = classInfoCache.get(clazz);
		if (cachedInfo != null) {
			return cachedInfo;
		}

		// we only scan publicly accessible super classes and interfaces
		final ArrayList<Class<?>> classes = new ArrayList<>(2);
		// getFields and getMethods on a public class already include inherited public members, so
		// the class alone is enough.
		if (Modifier.isPublic(clazz.getModifiers())) {
			// scan class itself first
			classes.add(clazz);

		} else {
			// Walks up to the first public superclass, collecting the public interfaces of every
			// non-public superclass passed on the way; the public superclass itself ends the walk.
			Class<?> superClass = clazz.getSuperclass();
			while (superClass != null) {
				if (Modifier.isPublic(superClass.getModifiers())) {
					classes.add(superClass);
					break;
				}
				for (Class<?> iface : superClass.getInterfaces()) {
					if (Modifier.isPublic(iface.getModifiers())) {
						classes.add(iface);
					}
				}
				superClass = superClass.getSuperclass();
			}
			// scan interfaces.
			for (Class<?> iface : clazz.getInterfaces()) {
				if (Modifier.isPublic(iface.getModifiers())) {
					classes.add(iface);
				}
			}

			// the non-public class itself is scanned last, when allowed
			if (!skipSelf) {
				classes.add(clazz);
			}
		}

		// The name set is shared by fields and methods, so a field named x hides a later method x
		// and vice versa; within one class fields are checked before methods.
		final ArrayList<Field> fields = new ArrayList<>(4);
		final ArrayList<Method> methods = new ArrayList<>(4);
		final HashSet<String> found = new HashSet<>();

		// the first member found for a name wins
		for (Class<?> c : classes) {
			final boolean isPublic = Modifier.isPublic(c.getModifiers());

			for (Field field : c.getFields()) {
				if (
						!found.contains(field.getName())
						&& Modifier.isPublic(field.getModifiers())
						&& (excludesNone || !excludedMembers.contains(field))
						&& (isPublic || !skipSelf)
				) {
					found.add(field.getName());
					fields.add(field);
				}
			}

			// Only zero-parameter, non-void methods qualify, so methods inherited from Object such
			// as toString or hashCode are resolvable unless excluded.
			for (Method method : c.getMethods()) {
				if (
						!found.contains(method.getName())
						&& Modifier.isPublic(method.getModifiers())
						&& method.getParameterTypes().length == 0
						&& method.getReturnType() != void.class
						&& (excludesNone || !excludedMembers.contains(method))
						&& (isPublic || !skipSelf)
				) {
					found.add(method.getName());
					methods.add(method);
				}
			}
		}

		// cache class info that we retrieved
		final AccessorCache classInfo = new AccessorCache(fields, methods, publicOnly);
		// Stored under the queried class, even when only its supertypes were scanned.
		this.classInfoCache.put(clazz, classInfo);
		return classInfo;
	}


	/**
	 * Keeps each name that starts with tagName and whose member part names a field or method of
	 * the class. For example, with '.' as open and ':' as close delimiter and tagName "user.", the
	 * name "user.address.city" has member "address" and "user.name:upper" has member "name". Names
	 * whose member part matches nothing are kept only when nested is true; otherwise they are
	 * dropped. Order follows the LinkedHashSet.
	 */
	public final ClassBinding buildSelection(
			final String tagName,
			final Class<?> clazz,
			final LinkedHashSet<String> names,
			final boolean nested
	) {
		// An empty name set needs no reflection at all.
		if (names.isEmpty()) {
			return EMPTY_BINDING;
		}
		final AccessorCache info = collectAccessors(clazz);
		final ArrayList<String> methods = new ArrayList<>(4);
		// The shared empty list is replaced by a fresh one before the first add, so the shared
		// instance is never written to.
		ArrayList<String> selectedNested = StringUtil.EMPTY_LIST;

		for (final String name : names) {
			if (name.startsWith(tagName)) {
				// member name ends at the first open or close delimiter
				int openIndex = name.indexOf(openDelimiter, tagName.length());
				// The open delimiter is searched from the end of the prefix, so openIndex is
				// absolute in name, while closeIndex is taken within the already shortened
				// fieldName.
				final int closeIndex;
				final String fieldName;
				if (openIndex < 0) {
					fieldName = name.substring(tagName.length());
				} else {
					fieldName = name.substring(tagName.length(), openIndex);
				}
				closeIndex = fieldName.indexOf(closeDelimiter);
				final String fieldOrNestedName;
				if (closeIndex == -1) {
					fieldOrNestedName = fieldName;
				} else {
					fieldOrNestedName = fieldName.substring(0, closeIndex);
				}
				if (info.fieldsByName.containsKey(fieldOrNestedName) || info.methodsByName.containsKey(fieldOrNestedName)) {
					methods.add(name);
				} else if (nested) {
					if (selectedNested.isEmpty()) {
						selectedNested = new ArrayList<>(1);
					}
					selectedNested.add(name);
				}
			}
		}
		// The accessors are returned with the binding so resolveObject can register them with the
		// context.
		return new ClassBinding(methods.toArray(StringUtil.EMPTY_STRINGS), selectedNested, info.accessors);
	}


	/**
	 * Entry point for one tag: names below it are collected from the context and either resolved
	 * against the object or, for a null value, applied to the tag itself.
	 */
	@Override
	public final boolean resolveTag(
			final String tagName,
			final TemplateContext tags,
			Object object,
			Boolean explicitCheck
	) {
		final LinkedHashSet<String> names = ParsedSection.collectNames(tagName, tags);

		// When no explicit check is given, only the root tag (empty name) uses true.
		final boolean nested = explicitCheck == null ? tagName.length() == 0 : explicitCheck;

		// If normalizing leaves nothing, there are no members to read and only the tag's own
		// metadata can apply; the context must then be a Templater or the cast fails.
		if ((object = ArrayUtil.normalize(object)) == null) {
			if (applyToTemplate(tagName, (Templater)tags, names, object, nested) != Handled.NOTHING) {
				return true;
			}
			return false;
		}

		// The flag computed above goes in as the explicit check, while nested rendering of
		// unmatched names is enabled only for a non-empty tag.
		return resolveObject(tagName, tags, names, object, nested, !tagName.isEmpty());
	}


	/**
	 * Handles the tag itself only if it is non-empty and among the collected names; an explicit
	 * check overrides the flag read by isFlagged.
	 */
	public final Handled applyToTemplate(
			final String tagName,
			final Templater templater,
			final LinkedHashSet<String> names,
			final Object object,
			final Boolean explicitCheck
	) {
		if (tagName.length() > 0 && names.contains(tagName)) {
			return handleMetadata(templater, tagName, object, explicitCheck != null ? explicitCheck : isFlagged(templater, tagName));
		}
		return Handled.NOTHING;
	}


	/**
	 * Runs the tag's own metadata first and stops when it reports the whole object, nested tags or
	 * the current context as handled; otherwise a null value counts as handled for this tag, and a
	 * non-null value is dispatched with the tag plus open delimiter as prefix.
	 */
	public final Handled handleTagValue(
			final String tagName,
			final TemplateContext tags,
			final LinkedHashSet<String> names,
			final Object object,
			final Boolean explicitCheck
	) {
		if (tagName.length() > 0 && names.contains(tagName)) {
			final Handled selfHandled = handleMetadata(tags, tagName, object, explicitCheck != null ? explicitCheck : isFlagged(tags, tagName));

			if (selfHandled == Handled.WHOLE_OBJECT || selfHandled == Handled.NESTED_TAGS || selfHandled == Handled.CURRENT_CONTEXT) {
				return selfHandled;
			}
		}

		if (object == null) {
			return Handled.THIS_TAG;
		}

		final String prefix = StringUtil.appendChar(tagName, openDelimiter, tags.buffer(tagName.length() + 1));

		if (dispatchToHandlers(prefix, tags, names, object, explicitCheck)) {
			return Handled.NESTED_TAGS;
		}
		return Handled.NOTHING;
	}

	/**
	 * Excludes every ReflectionResolver, so dispatchToHandlers reaches reflection only through its
	 * own final resolveObject call.
	 */
	private DocumentProcessor[] getHandlers() {
		if (cachedHandlers == null) {
			cachedHandlers = Arrays.stream(handlersSupplier.get().processors())
					.filter(d -> !(d instanceof ReflectionResolver))
					.toArray(DocumentProcessor[]::new);
		}
		return cachedHandlers;
	}

	/**
	 * The first other processor that returns true wins; reflection on the object is the fallback
	 * and always runs in nested mode.
	 */
	private boolean dispatchToHandlers(
			final String prefix,
			final TemplateContext tags,
			final LinkedHashSet<String> names,
			final Object object,
			final Boolean explicitCheck
	) {
		for (DocumentProcessor otherHandler : getHandlers()) {
			if (otherHandler.resolveTag(prefix, tags, object, explicitCheck)) {
				return true;
			}
		}
		return resolveObject(prefix, tags, names, object, explicitCheck, true);
	}

	public final boolean resolveObject(
			final String tagName,
			final TemplateContext tags,
			final LinkedHashSet<String> names,
			final Object object,
			final Boolean explicitCheck,
			final boolean nested
	) {
		Class<?> clazz = object.getClass();

		ClassBinding classSelection = buildSelection(tagName, clazz, names, nested);
		// In non-nested mode a failure returns before the accessors are registered or any nested
		// names are rendered.
		if (!resolveEntries(tagName, this.parseEntries(tagName, classSelection.methodNames), tags, names, object, explicitCheck) && !nested) {
			return false;
		}

		tags.registerAccessors(clazz, classSelection.accessors);

		if (nested && !classSelection.nestedNames.isEmpty()) {
			// names which don't match a member are passed on to the nested renderer
			nestedProcessor.render(tagName, tags, classSelection.nestedNames.toArray(StringUtil.EMPTY_STRINGS), object);
		}
		return true;
	}
	
	/**
	 * A null object or an empty selection leaves only the tag's own metadata to apply; both paths
	 * cast the context to Templater.
	 */
	public final boolean resolveEntries(
			final String tagName,
			final MethodSpec[] methodSelection,
			final TemplateContext tags,
			final LinkedHashSet<String> names,
			final Object object,
			final Boolean explicitCheck
	) {
		if (object == null) {
			if (applyToTemplate(tagName, (Templater)tags, names, object, explicitCheck) != Handled.NOTHING) {
				return true;
			}
			return false;
		}

		if (methodSelection.length == 0) {
			if (applyToTemplate(tagName, (Templater)tags, names, object, explicitCheck) != Handled.NOTHING) {
				return true;
			}
			return false;
		}

		return processEntries(tagName, methodSelection, tags, names, object, explicitCheck);
	}

	private boolean processEntries(String tagName, MethodSpec[] methodSelection, TemplateContext tags, LinkedHashSet<String> names, Object object, Boolean explicitCheck) {
		// Same class as in buildSelection, so this is normally a cache hit.
		final AccessorCache classInfo = collectAccessors(object.getClass());
		// Prefixes already handled in this call; later entries with the same prefix are skipped so
		// a subtree is not rendered twice.
		HashSet<String> usedKeys = null;
		for (final MethodSpec methodSpec : methodSelection) {
			// Prefixed entries are skipped by prefix, while plain entries are skipped once the
			// context reports their tag as resolved.
			if (methodSpec.prefix != null) {
				if (usedKeys != null && usedKeys.contains(methodSpec.prefix)) {
					continue;
				}
			} else if (tags.isResolved(methodSpec.tagName)) {
				continue;
			}

			// For arguments [a, b] and formatters [f, g], the value goes through f then g with a,
			// then f then g with b.
			Object value = ArrayUtil.normalize(methodSpec.evaluate(classInfo, object));

			if (methodSpec.arguments != null) {
				for (String argument : methodSpec.arguments) {
					for (ValueModifier formatter : formatters) {
						value = formatter.apply(object, value, methodSpec.memberName, argument);
					}
				}
			}

			// A null value is treated as a leaf even when the entry has a prefix, so no child
			// context is opened for it.
			if (methodSpec.prefix == null || value == null) {
				final Handled handled = handleMetadata(tags, methodSpec.tagName, value, explicitCheck != null ? explicitCheck : isFlagged(tags, methodSpec.tagName));

				// When handlers consumed the nested tags, the tag plus open delimiter is recorded
				// so later prefixed entries for this member are skipped; parseEntries places plain
				// entries first so this happens before any descent.
				if (handled == Handled.NESTED_TAGS) {
					if (usedKeys == null) {
						usedKeys = new HashSet<>(2);
					}
					usedKeys.add(StringUtil.appendChar(methodSpec.tagName, openDelimiter, tags.buffer(methodSpec.tagName.length() + 1)));
					continue;
				}

				if (handled == Handled.WHOLE_OBJECT) {
					return true;
				}

			} else {
				// filterNames may return the same set; only a different set is passed to the child
				// as an explicit name array, compared by identity.
				final LinkedHashSet<String> childNames = tags.filterNames(names, methodSpec.prefix);

				// The child context is closed by try-with-resources once the subtree has been
				// dispatched; the dispatch result itself is ignored.
				try (TemplateContext objContext = tags.createChild(methodSpec.memberName, value, methodSpec.arguments, names != childNames ? childNames.toArray(ArrayUtil.EMPTY_STRINGS) : null)) {
					if (usedKeys == null) {
						usedKeys = new HashSet<>(2);
					}
					usedKeys.add(methodSpec.prefix);

					dispatchToHandlers(methodSpec.prefix, objContext, childNames, value, explicitCheck);
				}
			}
		}

		// applyToTemplate always runs for its effect on the tag itself; since resolveEntries only
		// calls this with a non-empty selection, the result there is true.
		return applyToTemplate(tagName, (Templater)tags, names, object, explicitCheck) != Handled.NOTHING || methodSelection.length != 0;
	}

	/**
	 * Runs the tag's metadata parts through preprocessors and handlers until no handler changes
	 * anything. When a handler acts, the metadata is re-read and a new pass starts from the
	 * original value; when every part passes untouched, the preprocessed value replaces the tag.
	 * Passes repeat while replacement reports a change and, unless nestedCheck is set, the new
	 * metadata still matches the previous one per metadataMatches. The returned value merges all
	 * handler results, starting from THIS_TAG.
	 */
	public final Handled handleMetadata(final Templater templater, final String tag, final Object tagObject, boolean nestedCheck) {
		String[] metaData = templater.getMetadata(tag, 0);
		if (metaData == null) {
			return Handled.NOTHING;
		}

		// Metadata whose second-to-last part equals a fixed marker is handled per occurrence index
		// instead, unless a nested check is in force.
		if (!nestedCheck && metaData.length > 1 && decodeString(-27599, -28858).equals(metaData[metaData.length - 2])) {
			return handleNestedMetadata(metaData, templater, tag, tagObject);
		}

		Handled called = Handled.THIS_TAG;
		String[] prevMetaData;
		boolean modified;

nestedHandling:
		do {
			modified = false;

			Handled previousRet = Handled.NOTHING;
			Object newObj = tagObject;
			prevMetaData = metaData;

nestedTraversal:
			for (String tagPart : metaData) {
				// parts in the form _??:... are skipped
				if (tagPart.length() > 4 && tagPart.charAt(0) == '_' && tagPart.charAt(3) == ':') {
					continue;
				}

				for (ValuePreprocessor resolver : preprocessors) {
					newObj = resolver.process(newObj, tagPart);
				}
				for (MetadataHandler processor : this.tagHandlers) {
					previousRet = processor.handle(newObj, tagPart, tag, -1, templater);

					if (previousRet == Handled.NOTHING) {
						continue;
					}

					// stop calling the remaining handlers for this part
					if (previousRet == Handled.OTHER_HANDLERS) {
						break;
					}

					called = StringUtil.mergeHandled(previousRet, called);

					// call processors again on new value
					modified = true;
					final String[] prevMetadata = metaData;
					metaData = templater.getMetadata(tag, 0);
					// A missing entry, or the very same array with parts, means the handler
					// changed nothing, so repeating the pass would not end; the whole loop stops.
					if (metaData == null || (prevMetadata == metaData && metaData.length != 0)) {
						break nestedHandling;
					}
					break nestedTraversal;
				}
			}

			// Reached with one of these values only when no handler took over in this pass, so the
			// preprocessed value is written into the template.
			if (previousRet == Handled.NOTHING || previousRet == Handled.OTHER_HANDLERS) {
				modified = templater.replace(tag, newObj);
				metaData = templater.getMetadata(tag, 0);
			}
		} while (modified && metaData != null && (nestedCheck || metadataMatches(prevMetaData, metaData)));

		return called;
	}

	/**
	 * Like handleMetadata, but each occurrence of the tag is addressed by index and handlers
	 * receive that index. The last metadata part is the end marker each later occurrence must
	 * repeat.
	 */
	private Handled handleNestedMetadata(String[] metaData, Templater templater, String tag, Object tagObject) {
		Handled called = Handled.THIS_TAG;

		int nestedLoopIndex = 0;
		String nestedEndTag = metaData[metaData.length - 1];

		do {
			Handled previousRet = Handled.NOTHING;
			Object newObj = tagObject;

			nestedTraversal:
			for (String tagPart : metaData) {
				// parts in the form _??:... are skipped
				if (tagPart.length() > 4 && tagPart.charAt(0) == '_' && tagPart.charAt(3) == ':') {
					continue;
				}

				for (ValuePreprocessor resolver : preprocessors) {
					newObj = resolver.process(newObj, tagPart);
				}
				for (MetadataHandler processor : this.tagHandlers) {
					previousRet = processor.handle(newObj, tagPart, tag, nestedLoopIndex, templater);

					if (previousRet == Handled.NOTHING) {
						continue;
					}

					// stop calling the remaining handlers for this part
					if (previousRet == Handled.OTHER_HANDLERS) {
						break;
					}

					called = StringUtil.mergeHandled(previousRet, called);

					// call processors again on new value
					final String[] prevMetadata = metaData;
					metaData = templater.getMetadata(tag, nestedLoopIndex);
					// Advances the index past entries that do not end with the same end marker
					// preceded by a fixed marker from a different slot than the one checked in
					// handleMetadata.
					while (metaData != null && (metaData.length <= 1 || !nestedEndTag.equals(metaData[metaData.length - 1]) || !decodeString(-27595, 22008).equals(metaData[metaData.length - 2]))) {
						metaData = templater.getMetadata(tag, ++nestedLoopIndex);
					}
					if (metaData == null || (prevMetadata == metaData && metaData.length != 0)) {
						return called;
					}
					break nestedTraversal;
				}
			}

			if (previousRet == Handled.NOTHING || previousRet == Handled.OTHER_HANDLERS) {
				// replace returns the next occurrence index, and -1 ends the loop.
				nestedLoopIndex = templater.replace(tag, nestedLoopIndex, newObj);
				metaData = nestedLoopIndex == -1 ? null : templater.getMetadata(tag, nestedLoopIndex);
			}
		} while (metaData != null);

		return called;
	}

	/**
	 * Splits at the segment ends given by navigationEnd while each end is a close delimiter. For
	 * example, if endsAt returned the first ':' and ':' were the close delimiter, "a:b:c" gives
	 * [a, b, c]. A segment end on any other character stops the split and the text after it is
	 * left out. An end outside the string keeps the whole name as one part. Results are cached per
	 * input.
	 */
	public final String[] splitPath(final String tagName) {
		String[] parts = this.splitCache.get(tagName);
		if (parts != null) {
			return parts;
		}
		final int endIndex = navigationEnd.endsAt(tagName);
		if (endIndex >= 0 && endIndex < tagName.length()) {
			final ArrayList<String> names = new ArrayList<>(2);
			names.add(tagName.substring(0, endIndex));
			String childName = tagName;
			int fieldEndIndex = endIndex;
			while (childName.charAt(fieldEndIndex) == closeDelimiter) {
				childName = childName.substring(fieldEndIndex + 1);
				fieldEndIndex = navigationEnd.endsAt(childName);
				// An end at 0 or past the remainder means no further split, so the rest is taken
				// whole.
				if (fieldEndIndex <= 0 || fieldEndIndex >= childName.length()) {
					names.add(childName);
					break;
				} else {
					names.add(childName.substring(0, fieldEndIndex));
				}
			}
			parts = names.toArray(ArrayUtil.EMPTY_STRINGS);
		} else {
			parts = new String[] {tagName};
		}
		this.splitCache.put(tagName, parts);
		return parts;
	}

	/**
	 * Builds one MethodSpec per selected name and orders entries without a prefix first. An open
	 * delimiter before any close delimiter marks a descent. For example, with '.' as open
	 * delimiter, tagName "user." and name "user.address.city", the member is "address" and the
	 * prefix is "user.address.".
	 */
	public final MethodSpec[] parseEntries(final String tagName, final String[] names) {
		if (names.length == 0) {
			return EMPTY_SPECS;
		}
		final MethodSpec[] methods = new MethodSpec[names.length];
		int nullEntry = -1;
		for (int i = 0; i < names.length; i++) {
			final String name = names[i];
			final String subName = name.substring(tagName.length());
			final int openIndex = subName.indexOf(openDelimiter);
			// Both indexes are relative to subName and span the whole rest, not only the member
			// part.
			final int closeIndex = subName.indexOf(closeDelimiter);
			if (openIndex == -1 && closeIndex == -1) {
				// plain evaluation
				methods[i] = new MethodSpec(name, subName, null, null);
			} else {
				// arguments follow the close delimiter
				if (closeIndex >= 0 && (closeIndex < openIndex || openIndex == -1)) {
					String fieldName = subName.substring(0, closeIndex);
					String args = subName.substring(closeIndex + 1);
					String[] arguments = splitPath(args);
					// The arguments cover their own lengths plus one separator between each pair;
					// for ["fmt"] that is 3.
					int length = arguments.length - 1;
					for (String argument : arguments) {
						length += argument.length();
					}
					// Leftover text after the arguments makes the entry a descent. With tagName ""
					// and name "date:fmt.year", if splitPath gave ["fmt"], the length 3 is below 8
					// and the prefix is the first 9 characters, "date:fmt.".
					if (length < args.length()) {
						// arguments have additional suffix over the expected names, so end before
						methods[i] = new MethodSpec(name, fieldName, arguments, name.substring(0, fieldName.length() + 2 + length + tagName.length()));
					} else {
						// arguments have no suffix so end on operator
						methods[i] = new MethodSpec(name, fieldName, arguments, null);
					}
				} else {
					// nested access after the open delimiter
					methods[i] = new MethodSpec(name, subName.substring(0, openIndex), null, name.substring(0, openIndex + tagName.length() + 1));
				}
			}
		}
		// move entries without a prefix in front of the entries with one
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].prefix != null) {
				int nonEvaluateIndex = -1;
				for (int j = nullEntry > i ? nullEntry : i + 1; j < methods.length; j++) {
					if (methods[j].prefix == null) {
						nonEvaluateIndex = j;
						nullEntry = j + 1;
						final MethodSpec evaluated = methods[i];
						methods[i] = methods[nonEvaluateIndex];
						methods[nonEvaluateIndex] = evaluated;
						break;
					}
				}
				// No plain entry remains after this point, so every later entry is prefixed and
				// the scan ends.
				if (nonEvaluateIndex == -1) {
					break;
				}
			}
		}

		return methods;
	}

	/**
	 * True when any metadata part of the tag equals one fixed marker or starts with another;
	 * handleMetadata callers use it as the default nested check.
	 */
	public static boolean isFlagged(final Templater templater, final String tagName) {
		for (String check : templater.getMetadata(tagName, true)) {
			if (decodeString(-27598, -4271).equals(check) || check.startsWith(decodeString(-27600, -32))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether re-read metadata still belongs to the same lookup. The source lookup is the
	 * last source part starting with one marker. A single target part matches if it equals that
	 * lookup, or if there is none and the part is not of the _??: form (length at least 4 here).
	 * Otherwise the first target part starting with the marker isFlagged tests must equal it, both
	 * may be absent, or the source lookup appears among the target parts.
	 */
	private static boolean metadataMatches(String[] sourceMetaData, String[] targetMetaData) {
		String sourceLookup = null;
		String targetLookup = null;
		if (sourceMetaData != null) {
			for (int k = sourceMetaData.length - 1; k >= 0; k--) {
				String check = sourceMetaData[k];
				if (check.startsWith(decodeString(-27597, -29733))) {
					sourceLookup = check;
					break;
				}
			}
		}
		if (targetMetaData.length == 1) {
			String check = targetMetaData[0];
			if (check.equals(sourceLookup) || sourceLookup == null && !(check.length() >= 4 && check.charAt(0) == '_' && check.charAt(3) == ':')) {
				return true;
			}
		} else {
			for (String check : targetMetaData) {
				if (check.startsWith(decodeString(-27600, -32))) {
					targetLookup = check;
					break;
				}
			}
			if (Objects.equals(sourceLookup, targetLookup) || sourceLookup != null && containsString(targetMetaData, sourceLookup)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exact, case-sensitive comparison of every element; callers pass only a non-null name.
	 */
	private static boolean containsString(final String[] metaData, String tagName) {
		for (String check : metaData) {
			if (check.equals(tagName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Filled by the static block, one string per slot that decodeString reads.
	 */
	private final static String[] encodedStrings;
	/**
	 * Results of decodeString per slot, filled lazily; racing threads compute the same value from
	 * the same input.
	 */
	private final static String[] decodedStrings;
	static {
		// Every chunk taken from the raw data lands in one of five slots, so the data must yield
		// no more than five chunks across both passes.
		final String[] strings = new String[5];
		int count = 0;
		String raw = "";
		int rawLen = raw.length();
		int chunkLength = 7;
		int idx = -1;
		boolean secondPass = false;
		while (true) {
			// Moves past the length character so the chunk starts just after it; starting at -1
			// makes the first chunk begin at index 0.
			idx++;
			final char[] chunk = raw.substring(idx, idx + chunkLength).toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 7) {
					case 0: key = 72; break;
					case 1: key = 120; break;
					case 2: key = 101; break;
					case 3: key = 37; break;
					case 4: key = 53; break;
					case 5: key = 84; break;
					default: key = 90; break;
				}
				// Each character is XORed with one of seven key bytes chosen by its position
				// within the chunk.
				chunk[pos] = (char) (chunk[pos] ^ key);
				pos++;
			} while (pos < chunk.length);
			strings[count++] = new String(chunk).intern();
			idx += chunkLength;
			if (idx < rawLen) {
				// the next chunk length is stored in front of the chunk
				chunkLength = raw.charAt(idx);
				continue;
			}
			// A second data run is read the same way, starting with a chunk length of 3 and
			// filling the following slots.
			if (!secondPass) {
				secondPass = true;
				raw = "";
				rawLen = raw.length();
				chunkLength = 3;
				idx = -1;
				continue;
			}
			break;
		}
		encodedStrings = strings;
		decodedStrings = new String[5];
		// Assigned here, after the string table, because these static finals are set only in this
		// block.
		EMPTY_SPECS = new MethodSpec[0];
		EMPTY_BINDING = new ClassBinding(StringUtil.EMPTY_STRINGS, StringUtil.EMPTY_LIST, new LinkedHashMap<>());
	}
	/**
	 * Returns a decoded string from the slot chosen by outerKey, decoding it once and caching it;
	 * innerKey seeds the two running keys.
	 */
	private static String decodeString(final int outerKey, final int innerKey) {
		// Slot index from the low 16 bits of outerKey after a fixed XOR; it must fall in 0 to 4
		// for the arrays above.
		final int i = (outerKey ^ 0xffff9431) & 0xFFFF;
		String cached = decodedStrings[i];
		if (cached == null) {
			final char[] afterOuter = encodedStrings[i].toCharArray();
			int outer = 0;
			// The low byte of the slot's first character picks the subtrahend from this 256-case
			// table.
			switch (afterOuter[0] & 0xFF) {
				case 0: outer = 156; break;
				case 1: outer = 75; break;
				case 2: outer = 83; break;
				case 3: outer = 171; break;
				case 4: outer = 79; break;
				case 5: outer = 8; break;
				case 6: outer = 241; break;
				case 7: outer = 0; break;
				case 8: outer = 103; break;
				case 9: outer = 194; break;
				case 10: outer = 113; break;
				case 11: outer = 192; break;
				case 12: outer = 252; break;
				case 13: outer = 36; break;
				case 14: outer = 147; break;
				case 15: outer = 2; break;
				case 16: outer = 201; break;
				case 17: outer = 220; break;
				case 18: outer = 167; break;
				case 19: outer = 109; break;
				case 20: outer = 31; break;
				case 21: outer = 228; break;
				case 22: outer = 44; break;
				case 23: outer = 154; break;
				case 24: outer = 38; break;
				case 25: outer = 185; break;
				case 26: outer = 56; break;
				case 27: outer = 199; break;
				case 28: outer = 206; break;
				case 29: outer = 60; break;
				case 30: outer = 143; break;
				case 31: outer = 29; break;
				case 32: outer = 14; break;
				case 33: outer = 164; break;
				case 34: outer = 174; break;
				case 35: outer = 13; break;
				case 36: outer = 12; break;
				case 37: outer = 191; break;
				case 38: outer = 40; break;
				case 39: outer = 186; break;
				case 40: outer = 177; break;
				case 41: outer = 34; break;
				case 42: outer = 188; break;
				case 43: outer = 96; break;
				case 44: outer = 17; break;
				case 45: outer = 20; break;
				case 46: outer = 15; break;
				case 47: outer = 106; break;
				case 48: outer = 172; break;
				case 49: outer = 197; break;
				case 50: outer = 253; break;
				case 51: outer = 105; break;
				case 52: outer = 170; break;
				case 53: outer = 84; break;
				case 54: outer = 149; break;
				case 55: outer = 214; break;
				case 56: outer = 203; break;
				case 57: outer = 209; break;
				case 58: outer = 89; break;
				case 59: outer = 130; break;
				case 60: outer = 32; break;
				case 61: outer = 132; break;
				case 62: outer = 190; break;
				case 63: outer = 19; break;
				case 64: outer = 222; break;
				case 65: outer = 235; break;
				case 66: outer = 165; break;
				case 67: outer = 69; break;
				case 68: outer = 247; break;
				case 69: outer = 98; break;
				case 70: outer = 221; break;
				case 71: outer = 205; break;
				case 72: outer = 234; break;
				case 73: outer = 54; break;
				case 74: outer = 23; break;
				case 75: outer = 202; break;
				case 76: outer = 51; break;
				case 77: outer = 101; break;
				case 78: outer = 111; break;
				case 79: outer = 126; break;
				case 80: outer = 39; break;
				case 81: outer = 148; break;
				case 82: outer = 82; break;
				case 83: outer = 41; break;
				case 84: outer = 142; break;
				case 85: outer = 166; break;
				case 86: outer = 226; break;
				case 87: outer = 99; break;
				case 88: outer = 173; break;
				case 89: outer = 213; break;
				case 90: outer = 47; break;
				case 91: outer = 230; break;
				case 92: outer = 204; break;
				case 93: outer = 94; break;
				case 94: outer = 100; break;
				case 95: outer = 163; break;
				case 96: outer = 52; break;
				case 97: outer = 80; break;
				case 98: outer = 135; break;
				case 99: outer = 116; break;
				case 100: outer = 55; break;
				case 101: outer = 73; break;
				case 102: outer = 211; break;
				case 103: outer = 141; break;
				case 104: outer = 72; break;
				case 105: outer = 78; break;
				case 106: outer = 85; break;
				case 107: outer = 95; break;
				case 108: outer = 229; break;
				case 109: outer = 107; break;
				case 110: outer = 71; break;
				case 111: outer = 245; break;
				case 112: outer = 160; break;
				case 113: outer = 134; break;
				case 114: outer = 137; break;
				case 115: outer = 6; break;
				case 116: outer = 110; break;
				case 117: outer = 9; break;
				case 118: outer = 225; break;
				case 119: outer = 184; break;
				case 120: outer = 59; break;
				case 121: outer = 50; break;
				case 122: outer = 63; break;
				case 123: outer = 144; break;
				case 124: outer = 146; break;
				case 125: outer = 77; break;
				case 126: outer = 70; break;
				case 127: outer = 133; break;
				case 128: outer = 25; break;
				case 129: outer = 119; break;
				case 130: outer = 223; break;
				case 131: outer = 120; break;
				case 132: outer = 217; break;
				case 133: outer = 127; break;
				case 134: outer = 53; break;
				case 135: outer = 255; break;
				case 136: outer = 248; break;
				case 137: outer = 242; break;
				case 138: outer = 5; break;
				case 139: outer = 81; break;
				case 140: outer = 218; break;
				case 141: outer = 35; break;
				case 142: outer = 118; break;
				case 143: outer = 224; break;
				case 144: outer = 93; break;
				case 145: outer = 131; break;
				case 146: outer = 90; break;
				case 147: outer = 26; break;
				case 148: outer = 246; break;
				case 149: outer = 102; break;
				case 150: outer = 16; break;
				case 151: outer = 182; break;
				case 152: outer = 30; break;
				case 153: outer = 216; break;
				case 154: outer = 125; break;
				case 155: outer = 97; break;
				case 156: outer = 124; break;
				case 157: outer = 233; break;
				case 158: outer = 158; break;
				case 159: outer = 140; break;
				case 160: outer = 112; break;
				case 161: outer = 67; break;
				case 162: outer = 87; break;
				case 163: outer = 207; break;
				case 164: outer = 61; break;
				case 165: outer = 11; break;
				case 166: outer = 33; break;
				case 167: outer = 18; break;
				case 168: outer = 66; break;
				case 169: outer = 10; break;
				case 170: outer = 76; break;
				case 171: outer = 49; break;
				case 172: outer = 7; break;
				case 173: outer = 27; break;
				case 174: outer = 198; break;
				case 175: outer = 240; break;
				case 176: outer = 189; break;
				case 177: outer = 136; break;
				case 178: outer = 62; break;
				case 179: outer = 187; break;
				case 180: outer = 114; break;
				case 181: outer = 1; break;
				case 182: outer = 129; break;
				case 183: outer = 254; break;
				case 184: outer = 238; break;
				case 185: outer = 121; break;
				case 186: outer = 57; break;
				case 187: outer = 46; break;
				case 188: outer = 153; break;
				case 189: outer = 179; break;
				case 190: outer = 183; break;
				case 191: outer = 181; break;
				case 192: outer = 232; break;
				case 193: outer = 227; break;
				case 194: outer = 250; break;
				case 195: outer = 65; break;
				case 196: outer = 157; break;
				case 197: outer = 208; break;
				case 198: outer = 3; break;
				case 199: outer = 237; break;
				case 200: outer = 175; break;
				case 201: outer = 37; break;
				case 202: outer = 22; break;
				case 203: outer = 122; break;
				case 204: outer = 244; break;
				case 205: outer = 212; break;
				case 206: outer = 86; break;
				case 207: outer = 145; break;
				case 208: outer = 159; break;
				case 209: outer = 152; break;
				case 210: outer = 161; break;
				case 211: outer = 176; break;
				case 212: outer = 169; break;
				case 213: outer = 74; break;
				case 214: outer = 64; break;
				case 215: outer = 196; break;
				case 216: outer = 162; break;
				case 217: outer = 178; break;
				case 218: outer = 58; break;
				case 219: outer = 251; break;
				case 220: outer = 150; break;
				case 221: outer = 48; break;
				case 222: outer = 210; break;
				case 223: outer = 115; break;
				case 224: outer = 28; break;
				case 225: outer = 117; break;
				case 226: outer = 239; break;
				case 227: outer = 104; break;
				case 228: outer = 91; break;
				case 229: outer = 92; break;
				case 230: outer = 88; break;
				case 231: outer = 193; break;
				case 232: outer = 108; break;
				case 233: outer = 168; break;
				case 234: outer = 24; break;
				case 235: outer = 21; break;
				case 236: outer = 219; break;
				case 237: outer = 243; break;
				case 238: outer = 195; break;
				case 239: outer = 138; break;
				case 240: outer = 42; break;
				case 241: outer = 155; break;
				case 242: outer = 249; break;
				case 243: outer = 180; break;
				case 244: outer = 4; break;
				case 245: outer = 139; break;
				case 246: outer = 123; break;
				case 247: outer = 45; break;
				case 248: outer = 200; break;
				case 249: outer = 215; break;
				case 250: outer = 236; break;
				case 251: outer = 43; break;
				case 252: outer = 231; break;
				case 253: outer = 68; break;
				case 254: outer = 128; break;
				default: outer = 151; break;
			}
			int outerKeyByte = outer;
			// Both keys are bytes of innerKey minus the table value, wrapped into 0 to 255; a low
			// byte of 10 minus 20 gives 246.
			int evenKey = (innerKey & 0xFF) - outerKeyByte;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((innerKey & 0x00FFFF) >>> 8) - outerKeyByte;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// Even and odd positions use separate keys; after each character the key is rotated
			// right by 3 within a byte and XORed with the decoded character, so 1 becomes 32
			// before that XOR.
			for (int index = 0; index < afterOuter.length; index++) {
				if (index % 2 == 0) {
					afterOuter[index] = (char) (afterOuter[index] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ afterOuter[index]) & 0xff;
				} else {
					afterOuter[index] = (char) (afterOuter[index] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ afterOuter[index]) & 0xff;
				}
			}
			// Interned and cached so later calls with the same slot skip decoding.
			cached = new String(afterOuter).intern();
			decodedStrings[i] = cached;
		}
		return cached;
	}
}
