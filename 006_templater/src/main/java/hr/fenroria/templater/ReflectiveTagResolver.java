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

final class ReflectiveTagResolver implements Item2 {

	private static final Injection[] EMPTY_INJECTIONS = new Injection[0];
	private static final MatchResult EMPTY_RESULT = new MatchResult(TemplateUtils.EMPTY_NAMES, TemplateUtils.EMPTY_LIST, new LinkedHashMap<>());

	private final ConcurrentHashMap<Class<?>, MemberInfo> classCache = new ConcurrentHashMap<>();
	private final Supplier<HandlerProvider> handlerSupplier;
	public final ValueResolver[] transformers;
	private final PropertyAccessor[] valueAccessors;
	private final TagHandler2[] tagResolvers;
	private final TagHandler contentListener;
	private final boolean lenient;
	private final HashSet<Member> excludedMembers;
	private final boolean publicOnly;
	public final char openChar, tokenChar;
	public final boolean hasTokenChar;
	private final DocumentFactoryBuilder.NavigationEnd pathEnds;
	private final ConcurrentHashMap<String, String[]> pathCache = new ConcurrentHashMap<>();
	private final boolean noExcludedMembers;
	private Item2[] delegates;

	public ReflectiveTagResolver(
		Supplier<HandlerProvider> handlerSupplier,
		ValueResolver[] valueTransformers,
		PropertyAccessor[] valueAccessors,
		TagHandler2[] tagResolvers,
		TagHandler contentListener,
		boolean lenient,
		HashSet<Member> excludedMembers,
		boolean publicOnly,
		char openChar,
		char tokenChar,
		DocumentFactoryBuilder.NavigationEnd pathEnds
	) {
		this.handlerSupplier = handlerSupplier;
		this.transformers = valueTransformers;
		this.valueAccessors = valueAccessors;
		this.tagResolvers = tagResolvers;
		this.contentListener = contentListener;
		this.lenient = lenient;
		this.excludedMembers = excludedMembers;
		this.publicOnly = publicOnly;
		this.openChar = openChar;
		this.tokenChar = tokenChar;
		this.hasTokenChar = (tokenChar != '\0');
		this.pathEnds = pathEnds;
		this.noExcludedMembers = excludedMembers.isEmpty();
	}

	@Override
	public final boolean handle(String name, TemplateContext context, Object object, Boolean escape) {
		LinkedHashSet<String> names = NameCollector.collect(name, context);
		if (escape == null) escape = name.length() == 0;
		object = EmptyArrays.unwrap(object);
		if (object == null) {
			return handleTemplater(name, (Templater)context, names, object, escape) != Handled.NOTHING;
		}
		return bindObject(name, context, names, object, escape, !name.isEmpty());
	}

	private MemberInfo getMemberInfo(Class<?> clazz) {
		MemberInfo memberInfo = classCache.get(clazz);
		if (memberInfo != null) return memberInfo;

		// A public class is read directly; otherwise use its nearest public base class and public interfaces
		ArrayList<Class<?>> classes = new ArrayList<>(2);
		do {
			if (Modifier.isPublic(clazz.getModifiers())) {
				classes.add(clazz);
				break;
			}
			Class<?> baseClass = clazz.getSuperclass();
			while (baseClass != null) {
				if (Modifier.isPublic(baseClass.getModifiers())) {
					classes.add(baseClass);
					break;
				}
				for (Class<?> i : baseClass.getInterfaces()) {
					if (Modifier.isPublic(i.getModifiers())) classes.add(i);
				}
				baseClass = baseClass.getSuperclass();
			}
			for (Class<?> i : clazz.getInterfaces()) {
				if (Modifier.isPublic(i.getModifiers())) classes.add(i);
			}
			if (!publicOnly) classes.add(clazz);
		} while (false);

		final ArrayList<Field> fields = new ArrayList<>(4);
		final ArrayList<Method> getters = new ArrayList<>(4);
		final HashSet<String> names = new HashSet<>();
		for (Class<?> c : classes) {
			final boolean isPublic = Modifier.isPublic(c.getModifiers());
			for (Field field : c.getFields()) {
				if (!names.contains(field.getName())
					&& Modifier.isPublic(field.getModifiers())
					&& (noExcludedMembers || !excludedMembers.contains(field))
					&& (isPublic || !publicOnly)
				) {
					names.add(field.getName());
					fields.add(field);
				}
			}
			for (Method method : c.getMethods()) {
				if (!names.contains(method.getName())
					&& Modifier.isPublic(method.getModifiers())
					&& method.getParameterTypes().length == 0
					&& method.getReturnType() != void.class
					&& (noExcludedMembers || !excludedMembers.contains(method))
					&& (isPublic || !publicOnly)
					) {
					names.add(method.getName());
					getters.add(method);
				}
			}
		}

		memberInfo = new MemberInfo(fields, getters, lenient);
		classCache.put(clazz, memberInfo);
		return memberInfo;
	}

	public final MatchResult collectMatches(String name, Class<?> clazz, LinkedHashSet<String> allNames, boolean collectUnmatched) {
		if (allNames.isEmpty()) return EMPTY_RESULT;

		final MemberInfo memberInfo = getMemberInfo(clazz);
		ArrayList<String> matchedNames = new ArrayList<>(4);
		ArrayList<String> unmatchedNames = TemplateUtils.EMPTY_LIST;
		for (String fullName : allNames) {
			if (fullName.startsWith(name)) {
				int j = fullName.indexOf(openChar, name.length());
				String key = j < 0 ? fullName.substring(name.length()) : fullName.substring(name.length(), j);
				j = key.indexOf(tokenChar);
				key = j == -1 ? key : key.substring(0, j);
				if (memberInfo.fields.containsKey(key) || memberInfo.getters.containsKey(key)) {
					matchedNames.add(fullName);
				} else if (collectUnmatched) {
					if (unmatchedNames.isEmpty()) {
						unmatchedNames = new ArrayList<>(1);
					}
					unmatchedNames.add(fullName);
				}
			}
		}
		return new MatchResult(matchedNames.toArray(TemplateUtils.EMPTY_NAMES), unmatchedNames, memberInfo.accessors);
	}

	public final Handled handleTemplater(String name, Templater context, LinkedHashSet<String> allNames, Object object, Boolean escape) {
		if (name.length() > 0 && allNames.contains(name)) {
			if (escape == null) escape = hasTagMetadata(context, name);
			return resolveMetadata(context, name, object, escape);
		}
		return Handled.NOTHING;
	}

	public final Handled resolveTag(String name, TemplateContext context, LinkedHashSet<String> allNames, Object object, Boolean escape) {
		if (name.length() > 0 && allNames.contains(name)) {
			final Handled handled = resolveMetadata(context, name, object, escape != null ? escape : hasTagMetadata(context, name));
			if (handled == Handled.WHOLE_OBJECT || handled == Handled.NESTED_TAGS || handled == Handled.CURRENT_CONTEXT) {
				return handled;
			}
		}
		if (object == null) {
			return Handled.THIS_TAG;
		}
		if (tryDelegates(TemplateUtils.appendChar(name, openChar, context.suffixAt(name.length() + 1)), context, allNames, object, escape)) {
			return Handled.NESTED_TAGS;
		}
		return Handled.NOTHING;
	}

	private Item2[] getDelegates() {
		if (delegates != null) return delegates;
		delegates = Arrays.stream(handlerSupplier.get().getHandlers())
			.filter(d -> !(d instanceof ReflectiveTagResolver))
			.toArray(Item2[]::new);
		return delegates;
	}

	private boolean tryDelegates(String name, TemplateContext context, LinkedHashSet<String> allNames, Object object, Boolean unescape) {
		for (Item2 d : getDelegates()) {
			if (d.handle(name, context, object, unescape)) {
				return true;
			}
		}
		return bindObject(name, context, allNames, object, unescape, true);
	}

	public final boolean bindObject(String name, TemplateContext context, LinkedHashSet<String> allNames, Object object, Boolean unescape, boolean iterate) {
		final Class<?> clazz = object.getClass();
		final MatchResult matchResult = collectMatches(name, clazz, allNames, iterate);
		final Injection[] injections = buildInjections(name, matchResult.matched);
		if (bindInjections(name, injections, context, allNames, object, unescape) || iterate) {
			context.registerAccessors(clazz, matchResult.accessors);
			if (iterate && !matchResult.unmatched.isEmpty()) {
				contentListener.process(name, context, matchResult.unmatched.toArray(TemplateUtils.EMPTY_NAMES), object);
			}
			return true;
		}
		return false;
	}

	public final boolean bindInjections(String name, Injection[] injections, TemplateContext context, LinkedHashSet<String> allNames, Object object, Boolean escape) {
		if (object == null) {
			return handleTemplater(name, (Templater)context, allNames, object, escape) != Handled.NOTHING;
		} else if (injections.length == 0) {
			return handleTemplater(name, (Templater)context, allNames, object, escape) != Handled.NOTHING;
		} else {
			return applyInjections(name, injections, context, allNames, object, escape);
		}
	}

	private boolean applyInjections(String name, Injection[] injections, TemplateContext context, LinkedHashSet<String> allNames, Object object, Boolean escape) {
		final Class<?> c = object.getClass();
		final MemberInfo memberInfo = getMemberInfo(c);
		HashSet<String> delegateNames = null;
		for (final Injection injection : injections) {
			if (injection.prefix == null || delegateNames == null || !delegateNames.contains(injection.prefix)) {
				if (injection.prefix == null && context.isProcessed(injection.name)) continue;
				Object value = injection.getValue(memberInfo, object);
				value = EmptyArrays.unwrap(value);

				//
				// Apply transformers
				//

				if (injection.transforms != null) {
					for (String chain : injection.transforms) {
						for (ValueResolver t : transformers) {
							value = t.resolve(object, value, injection.member, chain);
						}
					}
				}

				//
				// Resolve
				//

				if (injection.prefix == null || value == null) {
					switch (resolveMetadata(context, injection.name, value, (escape != null ? escape : hasTagMetadata(context, injection.name)))) {
						case NESTED_TAGS:
							if (delegateNames == null) {
								delegateNames = new HashSet<>(2);
							}
							delegateNames.add(TemplateUtils.appendChar(injection.name, openChar, context.suffixAt(injection.name.length() + 1)));
							continue;
						case WHOLE_OBJECT: return true;
						case NOTHING: default: continue;
					}
				}

				//
				// Process modified model
				//

				final LinkedHashSet<String> nestedNames = context.namesWithPrefix(allNames, injection.prefix);
				try (TemplateContext nested = context.nested(injection.member, value, injection.transforms, allNames != nestedNames ? nestedNames.toArray(EmptyArrays.STRINGS) : null)) {
					if (delegateNames == null) {
						delegateNames = new HashSet<>(2);
					}
					delegateNames.add(injection.prefix);
					tryDelegates(injection.prefix, nested, nestedNames, value, escape);
				}
			}
		}

		return handleTemplater(name, (Templater)context, allNames, object, escape) != Handled.NOTHING || injections.length != 0;
	}

	public final Handled resolveMetadata(Templater context, String name, Object object, boolean unescape) {
		String[] metadata = context.getMetadata(name, 0);
		if (metadata == null) {
			return Handled.NOTHING;
		} else if (!unescape && metadata.length > 1 && decodeString(31178, 30922).equals(metadata[metadata.length - 2])) {
			return resolveMetadataChain(metadata, context, name, object);
		}

		Handled prev = Handled.THIS_TAG;
		boolean changed;
		String key;

		do {
			Handled handled = Handled.NOTHING;
			Object value = object;
			key = null;
			changed = false;
			for (int i = 0; i < metadata.length; i++) {
				final String tag = metadata[i];
				// Tags shaped like _xx: are markers and are not applied to the value
				if (tag.length() > 4 && tag.charAt(0) == '_' && tag.charAt(3) == ':') {
					if (tag.startsWith(decodeString(31180, 951))) {
						key = tag;
					}
					continue;
				}
				for (PropertyAccessor p : valueAccessors) {
					value = p.access(value, tag);
				}
				for (TagHandler2 h : tagResolvers) {
					handled = h.handle(value, tag, name, -1, context);
					if (handled != Handled.NOTHING) {
						if (handled == Handled.OTHER_HANDLERS) {
							break;
						}
						prev = TemplateUtils.max(handled, prev);
						changed = true;
						// Since metadata might have changed
						metadata = context.getMetadata(name, 0);
						if (metadata == null) {
							return prev;
						}
						i = metadata.length;
						break;
					}
				}
			}

			if (handled == Handled.NOTHING || handled == Handled.OTHER_HANDLERS) {
				changed = context.replace(name, value);
				metadata = context.getMetadata(name, 0);
			}
		} while (changed && metadata != null && (unescape || matchesMetadata(key, metadata)));
		return prev;
	}

	private Handled resolveMetadataChain(String[] metadata, Templater context, String name, Object object) {
		int e = 0;
		Handled prev = Handled.THIS_TAG;
		final String lastTag = metadata[metadata.length - 1];

		do {
			Handled handled = Handled.NOTHING;
			Object value = object;
			for (int i = 0; i < metadata.length; i++) {
				final String tag = metadata[i];
				boolean marker = tag.length() > 4 && tag.charAt(0) == '_' && tag.charAt(3) == ':';
				if (!marker) {
					for (PropertyAccessor p : valueAccessors) {
						value = p.access(value, tag);
					}
					for (TagHandler2 h : tagResolvers) {
						handled = h.handle(value, tag, name, e, context);
						if (handled != Handled.NOTHING) {
							if (handled == Handled.OTHER_HANDLERS) {
								break;
							}
							prev = TemplateUtils.max(handled, prev);
							// Since metadata might have changed
							metadata = context.getMetadata(name, e);
							while (metadata != null && (metadata.length <= 1 || !lastTag.equals(metadata[metadata.length - 1]) || !decodeString(31183, 10812).equals(metadata[metadata.length - 2]))) {
								e++;
								metadata = context.getMetadata(name, e);
							}
							if (metadata == null) {
								return prev;
							}
							i = metadata.length;
							break;
						}
					}
				}
			}
			if (handled == Handled.NOTHING || handled == Handled.OTHER_HANDLERS) {
				e = context.replace(name, e, value);
				metadata = e == -1 ? null : context.getMetadata(name, e);
			}
		} while (metadata != null);
		return prev;
	}

	public final String[] splitPath(String path) {
		final String[] p = pathCache.get(path);
		if (p != null) return p;

		final String fullPath = path;
		final String[] r;
		int j = pathEnds.endsAt(path);
		if (j >= 0 && j < path.length()) {
			final ArrayList<String> split = new ArrayList<>(2);
			split.add(path.substring(0, j));
			while (path.charAt(j) == tokenChar) {
				path = path.substring(j + 1);
				j = pathEnds.endsAt(path);
				if (j <= 0 || j >= path.length()) {
					split.add(path);
					break;
				} else {
					split.add(path.substring(0, j));
				}
			}
			r = split.toArray(EmptyArrays.STRINGS);
		} else {
			r = new String[] { path };
		}
		pathCache.put(fullPath, r);
		return r;
	}

	public final Injection[] buildInjections(String name, String[] names) {
		if (names.length == 0) return EMPTY_INJECTIONS;

		final Injection[] injections = new Injection[names.length];
		for (int i = 0; i < names.length; i++) {
			String fullName = names[i];
			String key = fullName.substring(name.length());
			int j = key.indexOf(openChar);
			int a = key.indexOf(tokenChar);
			if (j == -1 && a == -1) {
				injections[i] = new Injection(fullName, key, null, null);
				continue;
			} else if (a >= 0 && (a < j || j == -1)) {
				String p = key.substring(a + 1);
				final String[] pp = splitPath(p);
				int pl = pp.length - 1;
				for (String aPp : pp) pl += aPp.length();
				final boolean hasPath = pl < p.length();
				injections[i] = new Injection(
					fullName,
					key.substring(0, a),
					pp,
					hasPath ? fullName.substring(0, a + 2 + pl + name.length()) : null
				);
			} else {
				injections[i] = new Injection(
					fullName,
					key.substring(0, j),
					null,
					fullName.substring(0, j + 1 + name.length())
				);
			}
		}

		// Move injections without a prefix ahead of the prefixed ones
		int s = -1;
		for (int i = 0; i < injections.length; i++) {
			if (injections[i].prefix != null) {
				if (s <= i) {
					s = i + 1;
				}
				boolean sw = false;
				for (int j = s; j < injections.length; j++) {
					if (injections[j].prefix == null) {
						final Injection w = injections[i];
						injections[i] = injections[j];
						injections[j] = w;
						sw = true;
						s = j + 1;
						break;
					}
				}
				if (!sw) {
					break;
				}
			}
		}

		return injections;
	}

	public static boolean hasTagMetadata(Templater context, String name) {
		for (String tag : context.getMetadata(name, true)) {
			if (decodeString(31182, 13325).equals(tag) || tag.startsWith(decodeString(31180, 951))) return true;
		}
		return false;
	}

	private static boolean matchesMetadata(String key, String[] metadata) {
		if (metadata.length == 1) {
			return metadata[0].equals(key)
				|| (key == null && !(metadata[0].length() >= 4 && metadata[0].charAt(0) == '_' && metadata[0].charAt(3) == ':'))
				;
		} else {
			String objectTag = null;
			for (String tag : metadata) {
				if (tag.startsWith(decodeString(31181, -24720))) {
					objectTag = tag;
					break;
				}
			}
			return Objects.equals(key, objectTag) || (key != null && containsString(metadata, key));
		}
	}

	private static boolean containsString(String[] items, String item) {
		for (String i : items) if (i.equals(item)) return true;
		return false;
	}

	private static final String[] encodedStrings;
	private static final String[] decodedStrings;
	static {
		// Each source holds several entries; every entry after the first is preceded by its length
		final String[] sources = { "", "" };
		final char[] firstLengths = { '\u0003', '\u0004' };
		final String[] entries = new String[5];
		int n = 0;
		for (int i = 0; i < sources.length; i++) {
			final String source = sources[i];
			int length = firstLengths[i];
			int pos = 0;
			while (true) {
				char[] data = source.substring(pos, pos + length).toCharArray();
				int j = 0;
				do {
					switch (j % 7) {
						case 0: data[j] ^= 75; break;
						case 1: data[j] ^= 25; break;
						case 2: data[j] ^= 105; break;
						case 3: data[j] ^= 50; break;
						case 4: data[j] ^= 60; break;
						case 5: data[j] ^= 54; break;
						default: data[j] ^= 21; break;
					}
					j++;
				} while (j < data.length);
				entries[n++] = new String(data).intern();
				pos += length;
				if (pos >= source.length()) {
					break;
				}
				length = source.charAt(pos++);
			}
		}
		encodedStrings = entries;
		decodedStrings = new String[5];
	}

	private static String decodeString(int ofs, int seed) {
		ofs ^= 0x79ce;
		ofs &= 0xffff;
		if (decodedStrings[ofs] == null) {
			char[] data = encodedStrings[ofs].toCharArray();
			int oa = data[0] & 0xff;
			int ia, ib;
			switch (oa) {
				case 0: oa = 122; break;
				case 1: oa = 166; break;
				case 2: oa = 19; break;
				case 3: oa = 57; break;
				case 4: oa = 7; break;
				case 5: oa = 135; break;
				case 6: oa = 47; break;
				case 7: oa = 253; break;
				case 8: oa = 202; break;
				case 9: oa = 201; break;
				case 10: oa = 1; break;
				case 11: oa = 136; break;
				case 12: oa = 232; break;
				case 13: oa = 70; break;
				case 14: oa = 146; break;
				case 15: oa = 102; break;
				case 16: oa = 226; break;
				case 17: oa = 110; break;
				case 18: oa = 118; break;
				case 19: oa = 241; break;
				case 20: oa = 114; break;
				case 21: oa = 80; break;
				case 22: oa = 130; break;
				case 23: oa = 198; break;
				case 24: oa = 85; break;
				case 25: oa = 105; break;
				case 26: oa = 64; break;
				case 27: oa = 48; break;
				case 28: oa = 149; break;
				case 29: oa = 145; break;
				case 30: oa = 222; break;
				case 31: oa = 250; break;
				case 32: oa = 34; break;
				case 33: oa = 240; break;
				case 34: oa = 168; break;
				case 35: oa = 38; break;
				case 36: oa = 124; break;
				case 37: oa = 228; break;
				case 38: oa = 230; break;
				case 39: oa = 188; break;
				case 40: oa = 123; break;
				case 41: oa = 90; break;
				case 42: oa = 179; break;
				case 43: oa = 49; break;
				case 44: oa = 103; break;
				case 45: oa = 43; break;
				case 46: oa = 246; break;
				case 47: oa = 29; break;
				case 48: oa = 108; break;
				case 49: oa = 219; break;
				case 50: oa = 160; break;
				case 51: oa = 156; break;
				case 52: oa = 212; break;
				case 53: oa = 175; break;
				case 54: oa = 88; break;
				case 55: oa = 22; break;
				case 56: oa = 25; break;
				case 57: oa = 72; break;
				case 58: oa = 143; break;
				case 59: oa = 192; break;
				case 60: oa = 18; break;
				case 61: oa = 77; break;
				case 62: oa = 206; break;
				case 63: oa = 220; break;
				case 64: oa = 2; break;
				case 65: oa = 190; break;
				case 66: oa = 52; break;
				case 67: oa = 10; break;
				case 68: oa = 141; break;
				case 69: oa = 173; break;
				case 70: oa = 147; break;
				case 71: oa = 129; break;
				case 72: oa = 237; break;
				case 73: oa = 183; break;
				case 74: oa = 131; break;
				case 75: oa = 217; break;
				case 76: oa = 182; break;
				case 77: oa = 255; break;
				case 78: oa = 31; break;
				case 79: oa = 199; break;
				case 80: oa = 95; break;
				case 81: oa = 36; break;
				case 82: oa = 152; break;
				case 83: oa = 163; break;
				case 84: oa = 142; break;
				case 85: oa = 249; break;
				case 86: oa = 68; break;
				case 87: oa = 6; break;
				case 88: oa = 73; break;
				case 89: oa = 98; break;
				case 90: oa = 144; break;
				case 91: oa = 81; break;
				case 92: oa = 24; break;
				case 93: oa = 174; break;
				case 94: oa = 191; break;
				case 95: oa = 69; break;
				case 96: oa = 93; break;
				case 97: oa = 4; break;
				case 98: oa = 101; break;
				case 99: oa = 120; break;
				case 100: oa = 8; break;
				case 101: oa = 161; break;
				case 102: oa = 132; break;
				case 103: oa = 223; break;
				case 104: oa = 100; break;
				case 105: oa = 60; break;
				case 106: oa = 214; break;
				case 107: oa = 46; break;
				case 108: oa = 210; break;
				case 109: oa = 115; break;
				case 110: oa = 134; break;
				case 111: oa = 96; break;
				case 112: oa = 205; break;
				case 113: oa = 40; break;
				case 114: oa = 30; break;
				case 115: oa = 104; break;
				case 116: oa = 44; break;
				case 117: oa = 9; break;
				case 118: oa = 187; break;
				case 119: oa = 74; break;
				case 120: oa = 14; break;
				case 121: oa = 94; break;
				case 122: oa = 247; break;
				case 123: oa = 99; break;
				case 124: oa = 66; break;
				case 125: oa = 41; break;
				case 126: oa = 224; break;
				case 127: oa = 208; break;
				case 128: oa = 195; break;
				case 129: oa = 3; break;
				case 130: oa = 23; break;
				case 131: oa = 5; break;
				case 132: oa = 26; break;
				case 133: oa = 225; break;
				case 134: oa = 63; break;
				case 135: oa = 54; break;
				case 136: oa = 186; break;
				case 137: oa = 56; break;
				case 138: oa = 76; break;
				case 139: oa = 87; break;
				case 140: oa = 111; break;
				case 141: oa = 194; break;
				case 142: oa = 127; break;
				case 143: oa = 62; break;
				case 144: oa = 150; break;
				case 145: oa = 128; break;
				case 146: oa = 148; break;
				case 147: oa = 13; break;
				case 148: oa = 113; break;
				case 149: oa = 67; break;
				case 150: oa = 17; break;
				case 151: oa = 15; break;
				case 152: oa = 53; break;
				case 153: oa = 164; break;
				case 154: oa = 244; break;
				case 155: oa = 207; break;
				case 156: oa = 231; break;
				case 157: oa = 139; break;
				case 158: oa = 75; break;
				case 159: oa = 185; break;
				case 160: oa = 155; break;
				case 161: oa = 178; break;
				case 162: oa = 11; break;
				case 163: oa = 158; break;
				case 164: oa = 20; break;
				case 165: oa = 107; break;
				case 166: oa = 153; break;
				case 167: oa = 119; break;
				case 168: oa = 157; break;
				case 169: oa = 71; break;
				case 170: oa = 184; break;
				case 171: oa = 116; break;
				case 172: oa = 203; break;
				case 173: oa = 211; break;
				case 174: oa = 216; break;
				case 175: oa = 27; break;
				case 176: oa = 140; break;
				case 177: oa = 55; break;
				case 178: oa = 78; break;
				case 179: oa = 204; break;
				case 180: oa = 42; break;
				case 181: oa = 234; break;
				case 182: oa = 137; break;
				case 183: oa = 65; break;
				case 184: oa = 245; break;
				case 185: oa = 243; break;
				case 186: oa = 221; break;
				case 187: oa = 79; break;
				case 188: oa = 133; break;
				case 189: oa = 236; break;
				case 190: oa = 169; break;
				case 191: oa = 16; break;
				case 192: oa = 239; break;
				case 193: oa = 251; break;
				case 194: oa = 167; break;
				case 195: oa = 218; break;
				case 196: oa = 165; break;
				case 197: oa = 238; break;
				case 198: oa = 125; break;
				case 199: oa = 197; break;
				case 200: oa = 51; break;
				case 201: oa = 109; break;
				case 202: oa = 159; break;
				case 203: oa = 39; break;
				case 204: oa = 254; break;
				case 205: oa = 82; break;
				case 206: oa = 252; break;
				case 207: oa = 181; break;
				case 208: oa = 86; break;
				case 209: oa = 45; break;
				case 210: oa = 196; break;
				case 211: oa = 172; break;
				case 212: oa = 193; break;
				case 213: oa = 32; break;
				case 214: oa = 248; break;
				case 215: oa = 89; break;
				case 216: oa = 12; break;
				case 217: oa = 138; break;
				case 218: oa = 84; break;
				case 219: oa = 28; break;
				case 220: oa = 180; break;
				case 221: oa = 177; break;
				case 222: oa = 189; break;
				case 223: oa = 213; break;
				case 224: oa = 37; break;
				case 225: oa = 151; break;
				case 226: oa = 162; break;
				case 227: oa = 215; break;
				case 228: oa = 121; break;
				case 229: oa = 176; break;
				case 230: oa = 21; break;
				case 231: oa = 59; break;
				case 232: oa = 209; break;
				case 233: oa = 200; break;
				case 234: oa = 58; break;
				case 235: oa = 126; break;
				case 236: oa = 233; break;
				case 237: oa = 33; break;
				case 238: oa = 0; break;
				case 239: oa = 91; break;
				case 240: oa = 112; break;
				case 241: oa = 154; break;
				case 242: oa = 242; break;
				case 243: oa = 61; break;
				case 244: oa = 227; break;
				case 245: oa = 35; break;
				case 246: oa = 50; break;
				case 247: oa = 106; break;
				case 248: oa = 92; break;
				case 249: oa = 117; break;
				case 250: oa = 170; break;
				case 251: oa = 97; break;
				case 252: oa = 83; break;
				case 253: oa = 171; break;
				case 254: oa = 235; break;
				default: oa = 229; break;
			}
			ia = (seed & 0xff) - oa;
			ia = ia < 0 ? ia + 256 : ia;
			ib = ((seed & 0xffff) >>> 8) - oa;
			ib = ib < 0 ? ib + 256 : ib;

			for (int j = 0; j < data.length; j++) {
				if (j % 2 == 0) {
					data[j] ^= ia;
					ia = (((ia >>> 3) | (ia << 5)) ^ data[j]) & 0xff;
				} else {
					data[j] ^= ib;
					ib = (((ib >>> 3) | (ib << 5)) ^ data[j]) & 0xff;
				}
			}
			decodedStrings[ofs] = new String(data).intern();
		}
		return decodedStrings[ofs];
	}
}
