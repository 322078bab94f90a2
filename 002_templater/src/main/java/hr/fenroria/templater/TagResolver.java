/*
 * Resolves template tags against an object graph by reading an object's public fields and accepted
 * methods through reflection and feeding each value to the templater's metadata handlers. The
 * resolve, resolveObject, collectTags, parseBindings and bindAndResolve methods turn the tags
 * under a key into TagBinding objects, and each binding reads one member of the current value. A
 * binding whose tag continues past the nested separator recurses through the plugin binders and
 * then resolveObject with its prefix as the new key; other bindings go to handleMetadata.
 * Per-class member maps and split paths are cached in concurrent maps, and the plugin binders are
 * created once on first use.
 */
package hr.fenroria.templater;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.immutable.StringOps;
import scala.runtime.BoxesRunTime;

final class TagResolver implements Binder {
	/**
	 * Member index for one class; field names are registered first, property accessors only when
	 * includeMethods is set, and plain methods last, all into the same maps.
	 */
	public static final class ClassMembers {
		final LinkedHashMap<String, Class<?>> typesByName;
		final HashMap<String, Field> fieldsByName;
		final HashMap<String, Method> methodsByName;

		public ClassMembers(Field[] fields, Method[] methods, boolean includeMethods) {
			// Initial capacities are sized from the array lengths, with two type slots per method.
			typesByName = new LinkedHashMap<String, Class<?>>(fields.length + (methods.length << 1));
			fieldsByName = new HashMap<String, Field>(fields.length);
			methodsByName = new HashMap<String, Method>(methods.length << 1);
			
			Predef$.MODULE$.refArrayOps((Object[]) fields).foreach(new FieldRegistrar(this));
			if (includeMethods) Predef$.MODULE$.refArrayOps((Object[]) methods).foreach(new PropertyAccessorRegistrar(this));
			Predef$.MODULE$.refArrayOps((Object[]) methods).foreach(new MethodRegistrar(this));
		}
	}

	public static final class TagSet {
		final String[] names;
		final ArrayList<String> pendingTags;
		final LinkedHashMap<String, Class<?>> classes;

		public TagSet(String[] names, ArrayList<String> pendingTags, LinkedHashMap<String, Class<?>> classes) {
			this.names = names;
			this.pendingTags = pendingTags;
			this.classes = classes;
		}
	}

	/**
	 * One parsed tag: the member it reads, optional filter arguments, and targetPrefix, which is
	 * the tag up to and including the nested separator (null when the tag has no nested part).
	 */
	public static final class TagBinding {
		final String tagName;
		final String memberName;
		final String[] args;

		final String targetPrefix;

		/**
		 * Lookups from the last ClassMembers seen, compared by identity, so reusing the binding on
		 * objects of the same class skips the map lookups.
		 */
		private ClassMembers cachedMembers;
		private Field cachedField;
		private Method cachedMethod;

		public TagBinding(String tagName, String memberName, String[] args, String targetPrefix) {
			this.tagName = tagName;
			this.memberName = memberName;
			this.args = args;
			this.targetPrefix = targetPrefix;
		}

		/**
		 * Returns the field value when a field with memberName exists, otherwise the result of the
		 * no-argument method, otherwise null; a field shadows a method of the same name.
		 */
		public final Object getValue(ClassMembers members, Object value) {
			try {
				if (cachedMembers != members) {
					cachedMembers = members;
					cachedField = members.fieldsByName.get(memberName);
					cachedMethod = members.methodsByName.get(memberName);
				}
				
				final Field f = cachedField;
				if (f != null) {
					try {
						return f.get(value);
					} catch (IllegalAccessException e) {
						// Locks on the member so that concurrent retries do not reset each other's
						// accessibility; a member that is already accessible and still fails
						// rethrows the original exception.
						synchronized (f) {
							if (f.isAccessible()) {
								throw e;
							}
							// retry once with access checks suppressed
							try {
								f.setAccessible(true);
								return f.get(value);
							} finally {
								f.setAccessible(false);
							}
						}
					}
				} else {
					final Method m = cachedMethod;
					if (m != null) {
						try {
							return m.invoke(value);
						} catch (IllegalAccessException e) {
							synchronized (m) {
								if (m.isAccessible()) {
									throw e;
								}
								// retry once with access checks suppressed
								try {
									m.setAccessible(true);
									return m.invoke(value);
								} finally {
									m.setAccessible(false);
								}
							}
						}
					} else {
						return null;
					}
				}
			} catch (Throwable t) {
				// Every failure, including the rethrown IllegalAccessException and
				// InvocationTargetException from invoke, leaves unwrapped and undeclared.
				throw TagBinding.<RuntimeException>sneakyThrow(t);
			}
		}

		/**
		 * T is inferred as RuntimeException at the call site, so the erased cast lets a checked
		 * Throwable escape without a throws clause; the return type only lets callers write throw.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Supplier of the plugin parts, read once by initResolvers and dropped afterwards.
	 */
	private Function0<RangePartSource> lazyPlugins;
	private Binder[] resolvers;
	
	private volatile boolean initialized;
	/**
	 * Double-checked initialisation: the volatile flag is set only after resolvers is assigned, so
	 * getResolvers can return resolvers without locking once the flag is seen.
	 */
	private Binder[] initResolvers() {
		synchronized (this) {
			if (!initialized) {
				// Only the parts accepted by NonResolverBinderFilter become resolvers, and the
				// filtered array is cast to Binder[].
				resolvers = (Binder[]) Predef$.MODULE$.refArrayOps((Object[]) lazyPlugins.apply().getParts()).filter(new NonResolverBinderFilter());
				initialized = true;
			}
		}
		lazyPlugins = null;
		return resolvers;
	}

	final private RefTransform[] valueFilters;
	final private Filter[] objectFilters;
	final private TagHandler[] tagHandlers;
	final private Renderer tagWriter;
	final private boolean includeMethods;
	final public HashSet<Member> ignoredMembers;
	
	final char tagStartChar;
	final char pathSplitChar;

	/**
	 * The nested separator doubles as the tag end, and the member-split char doubles as the
	 * argument separator, so with '.' and ':' the tag "a.b:x.c" under key "a." has member "b",
	 * argument "x" and nested part "c".
	 */
	final private int tagEndChar;
	final private int argSeparatorChar;
	final private String tagStartString;
	
	private final ConcurrentHashMap<String, String[]> splitCache;
	public final boolean hasNoMembers;
	final private Class<?> objectClass;

	private final ConcurrentHashMap<Class<?>, ClassMembers> membersCache;
	private final TagSet emptyResult;

	public TagResolver(Function0<RangePartSource> plugins, RefTransform[] filters, Filter[] objFilters, TagHandler[] tagHandlers, Renderer tagWriter, boolean includeMethods, HashSet<Member> ignoredMembers, char tagStartChar, char memberSplitChar) {
		super();
		
		this.lazyPlugins = plugins;
		this.valueFilters = filters;
		this.objectFilters = objFilters;
		this.tagHandlers = tagHandlers;
		this.tagWriter = tagWriter;
		this.includeMethods = includeMethods;
		this.ignoredMembers = ignoredMembers;
		this.tagStartChar = tagStartChar;
		this.pathSplitChar = memberSplitChar;
		
		this.tagEndChar = tagStartChar;
		this.argSeparatorChar = memberSplitChar;
		this.tagStartString = BoxesRunTime.boxToCharacter(tagStartChar).toString();
		// Split caches are shared through KeyCollector by every resolver using the same split
		// char; a missing one is created here.
		ConcurrentHashMap<String, String[]> cache = KeyCollector.INSTANCE.splitCaches.get(BoxesRunTime.boxToCharacter(memberSplitChar));
		if (cache == null) {
			cache = new ConcurrentHashMap<String, String[]>();
			KeyCollector.INSTANCE.splitCaches.put(BoxesRunTime.boxToCharacter(memberSplitChar), cache);
		}
		this.splitCache = cache;
		this.hasNoMembers = ignoredMembers.isEmpty();
		this.objectClass = Object.class;
		this.membersCache = new ConcurrentHashMap<Class<?>, ClassMembers>();
		
		// Shared result for an empty tag set; its pending list is never added to, because
		// collectTags replaces it before adding.
		this.emptyResult = new TagSet(TextUtil.INSTANCE.emptyNames, TextUtil.INSTANCE.emptyList,
			new LinkedHashMap<String, Class<?>>());
	}

	/**
	 * Entry point; a null or None value only handles the key itself, and at the root key flush is
	 * false, so unmatched tags are not written as pending.
	 */
	@Override
	public final boolean resolve(String key, ITemplater templater, Object value, Option<Object> cached, RenderContext renderContext) {
		final LinkedHashSet<String> tags = KeyCollector.collectKeys(key, templater);
		// At the root with no cached flag, Some(true) marks every tag as having a value, which
		// makes bindAndResolve skip the KeyCollector.hasValue lookups.
		final Option<Object> hasValue = (cached.isEmpty() && key.length() == 0) ? new Some<Object>(BoxesRunTime.boxToBoolean(true)) : cached;
		if (None$.MODULE$.equals(value) || value == null) {
			final Handled handled = handleTag(key, templater, tags, value, hasValue);
			return handled != Handled.NOTHING;
		} else {
			return resolveObject(key, templater, tags, value, hasValue, !key.isEmpty(), renderContext);
		}
	}
	
	/**
	 * get and put are separate steps, so concurrent first calls for one class may each build a
	 * ClassMembers, and the later put replaces the earlier one.
	 */
	private ClassMembers membersOf(Class<?> cls) {
		ClassMembers members = membersCache.get(cls);
		if (members == null) {
			Field[] fields = (Field[]) Predef$.MODULE$.refArrayOps((Object[]) cls.getFields()).filter(new ExposedFieldFilter(this));
			Method[] methods = (Method[]) Predef$.MODULE$.refArrayOps((Object[]) cls.getMethods()).filter(new ExposedGetterFilter(this));
			members = new ClassMembers(fields, methods, includeMethods);
			membersCache.put(cls, members);
		}
		return members;
	}
	
	/**
	 * Splits the tags under key into those whose first member exists on cls and, when
	 * collectPending is set, the rest as pending.
	 */
	public final TagSet collectTags(String key, Class<?> cls, LinkedHashSet<String> tags, boolean collectPending) {
		if (tags.isEmpty()) {
			return emptyResult;
		} else {
			final ClassMembers members = membersOf(cls);
			
			final ArrayList<String> usedTags = new ArrayList<String>(4);
			ArrayList<String> pendingTags = TextUtil.INSTANCE.emptyList;

			Iterator<String> iter = tags.iterator();
			while (iter.hasNext()) {
				final String tag = iter.next();
				if (tag.startsWith(key)) {
					// The search for the end char starts after the key, so for key "a." and tag
					// "a.b:x.c" close is 5 and path is "b:x", giving memberName "b".
					final int close = tag.indexOf(tagEndChar, key.length());
					final String path = (close < 0) ?
						tag.substring(key.length()) :
						tag.substring(key.length(), close);
					final int indexOfPathSplitSeparator = path.indexOf(argSeparatorChar);
					final String memberName = (indexOfPathSplitSeparator == -1) ?
						path :
						path.substring(0, indexOfPathSplitSeparator);
	
					if (members.fieldsByName.containsKey(memberName) || members.methodsByName.containsKey(memberName)) {
						usedTags.add(tag);
					} else if (collectPending) {
						// The shared empty list is swapped for a fresh one before the first add.
						if (pendingTags.isEmpty()) {
							pendingTags = new ArrayList<String>(1);
						}
						pendingTags.add(tag);
					}
				}
			}
			// classes is the cached typesByName map of cls itself, not a copy.
			return new TagSet(usedTags.toArray(TextUtil.INSTANCE.emptyNames), pendingTags, members.typesByName);
		}
	}

	/**
	 * Only acts when the non-empty key is itself one of the tags; a cached flag takes precedence
	 * over asking KeyCollector whether the key has a value.
	 */
	public final Handled handleTag(String key, ITemplater templater, LinkedHashSet<String> tags, Object value, Option<Object> cached) {
		if (key.length() > 0 && tags.contains(key)) {
			Object hasValue;
			if (!cached.isEmpty()) {
				hasValue = cached.get();
			} else {
				hasValue = BoxesRunTime.boxToBoolean(KeyCollector.hasValue(templater, key));
			}
			final boolean has = BoxesRunTime.unboxToBoolean(hasValue);
			return handleMetadata(templater, key, value, has);
		} else {
			return Handled.NOTHING;
		}
	}

	public final Handled handleTagWithNested(String key, ITemplater templater, LinkedHashSet<String> tags, Object value, Option<Object> cached, RenderContext renderContext) {
		final Handled metadataRv;
		if (key.length() > 0 && tags.contains(key)) {
			final boolean has;
			Object hasValue;
			if (!cached.isEmpty()) {
				hasValue = cached.get();
			} else {
				hasValue = BoxesRunTime.boxToBoolean(KeyCollector.hasValue(templater, key));
			}
			has = BoxesRunTime.unboxToBoolean(hasValue);
			metadataRv = handleMetadata(templater, key, value, has);
		} else {
			metadataRv = Handled.NOTHING;
		}

		// Unless the metadata handled the whole object or its nested tags, a present value is
		// resolved again under key plus the nested separator; a null or None value reports
		// THIS_TAG even when no metadata matched.
		if (metadataRv != Handled.WHOLE_OBJECT && metadataRv != Handled.NESTED_TAGS) {
			if (value != null && !value.equals(None$.MODULE$)) {
				if (resolveWithResolvers(TextUtil.INSTANCE.appendChar(key, tagStartChar), templater, tags, value, cached, renderContext)) {
					return Handled.NESTED_TAGS;
				} else {
					return Handled.NOTHING;
				}
			} else {
				return Handled.THIS_TAG;
			}
		} else {
			return metadataRv;
		}
	}

	/**
	 * Lazily builds the resolvers on the first call.
	 */
	private Binder[] getResolvers() {
		if (initialized) return resolvers;
		else return initResolvers();
	}

	private boolean resolveWithResolvers(String key, ITemplater templater, LinkedHashSet<String> tags, Object value, Option<Object> cached, RenderContext renderContext) {
		boolean rendered = false;
		int i = 0;
		// Plugins are tried in order and the first that returns true wins; the rest are not
		// called.
		while (!rendered && i < getResolvers().length) {
			rendered = getResolvers()[i].resolve(key, templater, value, cached, renderContext);
			i += 1;
		}
		if (rendered) return true; // we have rendered with the plugin

		// With no plugin rendering, the object is resolved by reflection with flush on.
		if (resolveObject(key, templater, tags, value, cached, true, renderContext)) return true;

		return false;
	}

	/**
	 * entityO must be non-null; a Some is unwrapped unless it holds null, and the class of the
	 * result picks the member index.
	 */
	public final boolean resolveObject(String key, ITemplater templater, LinkedHashSet<String> tags, Object entityO, Option<Object> cached, boolean flush, RenderContext renderContext) {
		Object obj = entityO;
		if (entityO instanceof Some) {
			final Object inner = ((Some<?>) entityO).x();
			if (inner != null) {
				obj = inner;
			}
		}
		final Class<?> cls = obj.getClass();
		final TagSet keys = collectTags(key, cls, tags, flush);

		// Without flush a failed binding pass returns false before anything is recorded; with
		// flush the method goes on and returns true.
		if (!resolveBindings(key, parseBindings(key, keys.names), templater, tags, obj, cached, renderContext) && !flush) {
			return false;
		}

		renderContext.record(cls, keys.classes);

		// Tags whose first member is missing on the class go to tagWriter only when flushing.
		if (flush && !keys.pendingTags.isEmpty()) { 
			tagWriter.process(key, templater, keys.pendingTags.toArray(TextUtil.INSTANCE.emptyNames), obj);
		}

		return true;
	}

	/**
	 * A null or None value, or no bindings, falls back to handling the key tag alone.
	 */
	public final boolean resolveBindings(String key, TagBinding[] paths, ITemplater templater, LinkedHashSet<String> tags, Object value, Option<Object> cached, RenderContext renderContext) {
		if (None$.MODULE$.equals(value) || value == null) {
			final Handled handled = handleTag(key, templater, tags, value, cached);
			return handled != Handled.NOTHING;
		} else if (paths.length == 0) {
			final Handled handled = handleTag(key, templater, tags, value, cached);
			return handled != Handled.NOTHING;
		} else {
			return bindAndResolve(key, paths, templater, tags, value, cached, renderContext);
		}
	}

	/**
	 * Bindings are processed in the order set by parseBindings, plain ones first, so a NESTED_TAGS
	 * result from "a.b" can block the later bindings with prefix "a.b." before they run.
	 */
	private boolean bindAndResolve(String key, TagBinding[] paths, ITemplater templater, LinkedHashSet<String> tags, Object value, Option<Object> cached, RenderContext renderContext) {
		boolean wholeObject = false;

		final ClassMembers members = membersOf(value.getClass());

		HashSet<String> blockedKeysSet = null;

		int i = 0;
		while (i < paths.length) {
			final TagBinding path = paths[i];
			i += 1;
			// A binding runs unless its prefix has been blocked by an earlier binding or handler.
			if (path.targetPrefix == null || blockedKeysSet == null || !blockedKeysSet.contains(path.targetPrefix)) {
				Object value2 = path.getValue(members, value);
				// Member values wrapped in Some are unwrapped; Some(null) gives null.
				if (value2 instanceof Some) {
					value2 = ((Some<?>) value2).get();
				}

				Object filtered = value2;
				// Each argument runs through every value filter, with the output chained, so args
				// ["x","y"] and filters F1, F2 apply F1(x), F2(x), F1(y), F2(y) in that order.
				if (path.args != null) {
					int argIdx = 0;
					while (argIdx < path.args.length) {
						final String arg = path.args[argIdx];
						int filterIdx = 0;
						while (filterIdx < valueFilters.length) {
							filtered = valueFilters[filterIdx].transform(value, filtered, path.memberName, arg);
							filterIdx += 1;
						}
						argIdx += 1;
					}
				}

				final RenderContext newRenderContext = renderContext.child(path.memberName, filtered, path.args);

				// The first non-empty nested value for a prefix resolves all tags under that
				// prefix at once, so the prefix is blocked and later bindings sharing it are
				// skipped.
				if (path.targetPrefix != null && filtered != null && !filtered.equals(None$.MODULE$)) {
					// if a child is resolved by plugins, just render child keys
					if (blockedKeysSet == null) blockedKeysSet = new HashSet<String>(2);
					blockedKeysSet.add(path.targetPrefix);
					resolveWithResolvers(path.targetPrefix, templater, tags, filtered, cached, newRenderContext);

				} else {
					Object hasValue;
					if (!cached.isEmpty()) {
						hasValue = cached.get();
					} else {
						hasValue = BoxesRunTime.boxToBoolean(KeyCollector.hasValue(templater, path.tagName));
					}
					final Handled handled = handleMetadata(templater, path.tagName, filtered, BoxesRunTime.unboxToBoolean(hasValue));
					if (handled == Handled.WHOLE_OBJECT) {
						wholeObject = true;
						// A WHOLE_OBJECT result ends the loop without the final key check below.
						i = paths.length; // exit
					} else if (handled == Handled.NESTED_TAGS) {
						// block prefix if tag.nested
						if (blockedKeysSet == null) blockedKeysSet = new HashSet<String>(2);
						// NESTED_TAGS blocks tags that continue under this tag, for example "a.b."
						// after tag "a.b".
						blockedKeysSet.add(TextUtil.INSTANCE.appendChar(path.tagName, tagStartChar));
					}
				}
			}
			// no resolve, all resolved somewhere else
		}

		// The key tag itself is still handled when no handler consumed the whole object; with any
		// bindings present the result is true.
		if (!wholeObject) {
			// none of the direct children matched, need to test current key for stubs
			final Handled handled = handleTag(key, templater, tags, value, cached);
			if (handled == Handled.NOTHING && paths.length == 0) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Runs the key's metadata through object filters and tag handlers; a null metadata array means
	 * the key is not in the template.
	 */
	public final Handled handleMetadata(ITemplater templater, String key, Object value, boolean has) {
		boolean replace = false;
		String[] metas = templater.getMetadata(key, 0);
		// When the key has no value and the second-to-last meta is the type marker, the extended
		// form in handleMetadataTags is used.
		if (metas == null) {
			return Handled.NOTHING;
		} else if (!has && metas.length > 1 && Objects.equals(metas[metas.length - 2], NameConstants.INSTANCE.typeMarker)) {
			// extended metas
			return handleMetadataTags(metas, templater, key, value);
			
		} else {
			Handled result = Handled.THIS_TAG;
			
			String replaceKey;

			// Each pass restarts from the original value; the loop repeats while replace succeeds,
			// metadata remains, and either has is true or the reread metadata matches the recorded
			// key-prefix tag.
			do {
				replaceKey = null;
				Handled handled = Handled.NOTHING;
				int metaIdx = 0;
				Object obj = value;
				while (metaIdx < metas.length) {
					final String tag = metas[metaIdx];
					metaIdx += 1;
					
					// Metas shaped like "_xx:..." longer than four chars are control tags and skip
					// filters and handlers; only those starting with the key prefix are recorded
					// as replaceKey.
					if (tag.length() > 4 && tag.charAt(0) == '_' && tag.charAt(3) == ':') {
						if (tag.startsWith(NameConstants.INSTANCE.keyPrefix)) {
							replaceKey = tag;
						}
					} else {
						int filterIdx = 0;
						// Object filters run for each meta in turn, so obj carries the result of
						// every earlier meta in this pass.
						while (filterIdx < objectFilters.length) {
							obj = objectFilters[filterIdx].filter(obj, tag);
							filterIdx += 1;
						}

						int tagIdx = 0;
						// The first handler returning something other than NOTHING ends both this
						// loop and the meta loop.
						while (handled == Handled.NOTHING && tagIdx < tagHandlers.length) {
							final TagHandler tagHandler = tagHandlers[tagIdx];
							handled = tagHandler.handle(obj, tag, key, -1, templater);
							tagIdx += 1;
							if (handled != Handled.NOTHING) {
								tagIdx = tagHandlers.length;
								metaIdx = metas.length;
							}
						}
					}
				}

				// NOTHING and OTHER_HANDLERS both fall back to a plain replace of the key with the
				// filtered object and a reread of its metadata.
				if (handled == Handled.NOTHING) {
					replace = templater.replace(key, obj);
					metas = templater.getMetadata(key, 0);
				} else if (handled == Handled.OTHER_HANDLERS) {
					replace = templater.replace(key, obj);
					metas = templater.getMetadata(key, 0);
				} else {
					result = handled;
					metas = null;
				}

			} while (replace &&
				metas != null &&
				(has || KeyCollector.matchesTag(replaceKey, metas)));

			return result;
		}
	}
	
	/**
	 * Walks the key's metadata entries from position metaFrom, which replace advances and returns
	 * -1 when none remain, ending the loop.
	 */
	private Handled handleMetadataTags(String[] metas, ITemplater templater, String key, Object value) {
		Handled result = Handled.THIS_TAG;
		int metaFrom = 0;
		String[] metas2 = metas;
		
		// The last meta names the tag that later entries must end with, after the type marker, to
		// be handled in the same way.
		final String lookupTag = metas[metas.length - 1];
		
		do {
			Handled tagMatched = Handled.NOTHING;
			Object value2 = value;
			
			int metaIdx = 0;
			while (tagMatched == Handled.NOTHING && metaIdx < metas2.length) {
				final String metaName = metas2[metaIdx];
				metaIdx += 1;
				
				// Here control tags are skipped from length four upward, while handleMetadata
				// requires more than four chars.
				if (metaName.length() >= 4 && metaName.charAt(0) == '_' && metaName.charAt(3) == ':') {
					// special tags are skipped
				} else {
					
					int j = 0;
					while (j < objectFilters.length) {
						value2 = objectFilters[j].filter(value2, metaName);
						j += 1;
					}
					
					// apply user filters into object to find matching tag
					int j2 = 0;
					while (tagMatched == Handled.NOTHING && j2 < tagHandlers.length) {
						tagMatched = tagHandlers[j2].handle(value2, metaName, key, metaFrom, templater);
						final Handled tagMatched2 = tagMatched;
						if (Handled.NOTHING.equals(tagMatched2)) {
							// continue
							j2 += 1;
						} else if (Handled.OTHER_HANDLERS.equals(tagMatched2)) {
							j2 = tagHandlers.length;
							metaIdx = metas2.length;
						} else {
							// replace with matched value
							j2 = tagHandlers.length;
							metaIdx = metas2.length;
							
							// combine matched value with previous value
							result = TextUtil.max(tagMatched2, result);
							
							// find nested tag
							final int metaFrom2 = metaFrom;
							// After a match, metadata is reread from the current position and
							// advanced one entry at a time until one ends with the type marker and
							// lookupTag, or none is left.
							metas2 = templater.getMetadata(key, metaFrom2);
							{
								boolean isLastMetaTag = false;
								do {
									if (metas2 == null) {
									} else if (metas2.length > 1 && Objects.equals(metas2[metas2.length - 1], lookupTag) &&
										Objects.equals(metas2[metas2.length - 2], NameConstants.INSTANCE.typeMarker)) {
										isLastMetaTag = true;
									} else {
										// not equals or too short
										metaFrom += 1;
										metas2 = templater.getMetadata(key, metaFrom);
									}
								} while (!isLastMetaTag && metas2 != null);
							}
						}
					}
				}
			}
			
			// NOTHING and OTHER_HANDLERS replace at the current position with the filtered value
			// and continue from the position replace returns.
			if (tagMatched == Handled.NOTHING) {
				metaFrom = templater.replace(key, metaFrom, value2);
				metas2 = (metaFrom == -1) ? null : templater.getMetadata(key, metaFrom);
			} else if (tagMatched == Handled.OTHER_HANDLERS) {
				metaFrom = templater.replace(key, metaFrom, value2);
				metas2 = (metaFrom == -1) ? null : templater.getMetadata(key, metaFrom);
			}
		} while (metas2 != null);
		
		return result;
	}
	
	/**
	 * Split results are cached per path string in the map shared by resolvers with the same split
	 * char.
	 */
	public final String[] splitPath(String path) {
		String[] split = splitCache.get(path);
		if (split == null) {
			split = new StringOps(path).split(pathSplitChar);
			splitCache.put(path, split);
		}
		return split;
	}
	
	/**
	 * names must all start with key; empty input returns the shared empty array.
	 */
	public final TagBinding[] parseBindings(String key, String[] names) {
		if (names.length == 0) {
			return KeyCollector.INSTANCE.emptyBindings;
		} else {
			final TagBinding[] result = new TagBinding[names.length];
			int hasMethods = -1;
			int i = 0;
			
			while (i < result.length) {
				final String tag = names[i];
				// Example with separators '.' and ':' and key "a.": tag "a.b:x:y.c" gives
				// remainingTag "b:x:y.c", tagEnd 5 and tagPathSeparator 1.
				final String remainingTag = tag.substring(key.length());
				final int tagEnd = remainingTag.indexOf(tagEndChar);
				final int tagPathSeparator = remainingTag.indexOf(argSeparatorChar);
				
				// No end and no separator means a plain member; a separator alone means the rest
				// of the tag is split into arguments.
				if (tagEnd == -1 && tagPathSeparator == -1) {
					result[i] = new TagBinding(tag, remainingTag, null, null);
				} else if (tagEnd == -1) {
					result[i] = new TagBinding(tag, remainingTag.substring(0, tagPathSeparator), splitPath(remainingTag.substring(tagPathSeparator + 1)), null);
				} else {
					// An argument separator before the end char yields member "b", args ["x","y"]
					// and prefix "a.b:x:y." (tag.substring(0, 5 + 1 + 2)); a separator only after
					// the end belongs to the nested part and is ignored here.
					if (tagPathSeparator != -1 && tagEnd >= tagPathSeparator) {
						result[i] = new TagBinding(tag,
							remainingTag.substring(0, tagPathSeparator),
							splitPath(remainingTag.substring(tagPathSeparator + 1, tagEnd)),
							tag.substring(0, tagEnd + 1 + key.length())
						);
					} else {
						result[i] = new TagBinding(tag,
							remainingTag.substring(0, tagEnd),
							null,
							tag.substring(0, tagEnd + 1 + key.length())
						);
					}
				}
				i += 1;
			}
			
			// move bindings without a nested prefix to the front
			i = 0;
			// Partitions plain bindings to the front by swapping; prefixed bindings may change
			// order among themselves.
			while (i < result.length) {
				final TagBinding item = result[i];
				if (item.targetPrefix != null) {
					// try to find a binding without a prefix in the tail
					final int start = (hasMethods <= i) ? i + 1 : hasMethods;
					// hasMethods is one past the last swapped plain binding, and every slot
					// between i and it holds a prefixed binding, so the search can start there.
					int j = start;
					boolean found = false;
					while (j < result.length) {
						final TagBinding item2 = result[j];
						if (item2.targetPrefix == null) {
							hasMethods = j + 1;
							result[i] = item2;
							result[j] = item;
							found = true;
							j = result.length; // exit
						} else {
							j += 1;
						}
					}
					// No plain binding is left in the tail, so the rest are all prefixed and the
					// pass stops.
					if (!found) i = result.length;
				}
				i += 1;
			}
			
			return result;
		}
	}
}
