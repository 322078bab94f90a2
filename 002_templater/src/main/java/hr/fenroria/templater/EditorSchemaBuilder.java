/*
 * Builds a typed description of the data a template was rendered with, and returns it as a
 * compressed, encrypted XML element. During rendering, callers add ValueCollector trees to
 * collectors. Each node records, for one named member, its runtime value, class and member types,
 * map keys or ResultSet metadata. toSchemaElement turns those trees into primitive definitions
 * (ids p1, p2, …), shared structure definitions (o, d and t ids) and one entry node per collector;
 * TypeEntry gives each Java class one id, and reflection over public fields and zero-argument
 * methods fills in members the render never touched. Classes that cannot be resolved are queued
 * and processed in repeated passes, unused primitives are pruned, and the XML is gzipped,
 * encrypted with a fresh AES key, and that key and IV are RSA-encrypted.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import scala.None$;

/**
 * Instance state lives in plain HashMaps, the collectors list and a reused StringBuilder, and none
 * of the instance methods are synchronized. One builder accumulates primitives, structures and
 * entries across calls to toSchemaElement.
 */
final class EditorSchemaBuilder {
	/**
	 * Static registry from Java class to primitive kind, filled once in the static initializer and
	 * extended with enum types found while scanning members. Its insertion order decides the p ids
	 * handed out in toSchemaElement, because each class is registered there in this order.
	 */
	private final static LinkedHashMap<Class<?>, PrimitiveDefinition> primitiveTypes = new LinkedHashMap<>();
	/**
	 * Key format: p followed by a sequence number
	 */
	public final Map<String, PrimitiveDefinition> primitives = new LinkedHashMap<>();
	/**
	 * Key format: t (table), d (dictionary) or o (object) followed by a sequence number
	 */
	public final Map<String, StructureDefinition> structures = new LinkedHashMap<>();
	/**
	 * Root nodes, one per processed collector, in collector order; they are emitted under the
	 * entries element.
	 */
	private List<ContainerNode> entries = new ArrayList<>();

	/**
	 * Filled from outside during rendering. toSchemaElement consumes every collector, then clears
	 * the list, so a later call only serializes what has already been built.
	 */
	final ArrayList<ValueCollector> collectors = new ArrayList<>();
	/**
	 * Maps a member name to every class that declares it, built from the constructor's member set.
	 * It stays null when that set is null or empty, and hasDeclaredMember then hides nothing.
	 */
	private final HashMap<String, ArrayList<Class<?>>> memberDeclaringClasses;
	private final IEditorConfigurationBuilder.MetadataProvider metadataProvider;
	private final char separator;
	/**
	 * Receives classes whose member types could not be turned into a node in TypeEntry.fillFields.
	 * toSchemaElement keeps creating entries for them until the set stops growing.
	 */
	private final HashSet<Class<?>> pendingClasses = new HashSet<>();
	/**
	 * Reused by ValueCollector.addChild to build joined keys; it is reset before each use, so only
	 * its current content matters.
	 */
	private final StringBuilder pathBuilder = new StringBuilder();
	/**
	 * Shared by all builders, and therefore only read or written when the builder hides no
	 * members. Hiding depends on the instance's own member set, so a filtered result must not leak
	 * into other instances.
	 */
	private final static ConcurrentHashMap<Class<?>, HashMap<String, Class<?>>> memberTypeCache = new ConcurrentHashMap<>();
	/**
	 * Per-instance cache of collectMemberTypes results, used in every case, including when the
	 * static cache must be bypassed.
	 */
	private final HashMap<Class<?>, HashMap<String, Class<?>>> memberTypeMap = new HashMap<>();
	/**
	 * Returned by lookupTagMetadata whenever there is no provider, no context or no result, so
	 * callers never see null. Callers only read it, since one instance is shared by every builder.
	 */
	private final static Map<String, IEditorConfigurationBuilder.TagMetadata> emptyTagMetadata = new LinkedHashMap<>();
	/**
	 * Shared sentinel compared by identity. It marks a field or column whose type is not known
	 * yet, and later passes treat it as a slot still to be filled.
	 */
	private final static StructNode placeholderStruct = new StructNode();
	/**
	 * Shared sentinel, compared by identity, for a collection whose element type is not known yet.
	 * applyTagMetadata and markTagStatus return early for it, so per-member metadata is never
	 * written onto this shared object.
	 */
	private final static WrapperNode placeholderWrapper = new WrapperNode();
	/**
	 * The Scala empty option, compared by identity in addFieldValue so that reading properties
	 * from an empty option is skipped.
	 */
	private final static Object emptyOption = None$.MODULE$.empty();
	/**
	 * Class.getMethods returns methods in no particular order, so registerClassMethods sorts them
	 * by name first. That keeps member order, and the order in which enum types are registered,
	 * the same from run to run.
	 */
	private final static Comparator<Method> methodNameComparator = new Comparator<Method>() {
		public final int compare(Method o1, Method o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};
	/**
	 * Set once in the static initializer and null if the RSA setup failed. encryptSchemaKey checks
	 * for null, so a failed setup only shows up when a schema is actually encrypted.
	 */
	private final static Cipher rsaCipher;
	/**
	 * Members with these names are kept in the schema but marked INACTIVE instead of being
	 * removed.
	 */
	private final static HashSet<String> inactiveObjectMethods = new HashSet<>();
	/**
	 * Names removed from every type, whether from reflected members, collected field maps or
	 * primitive member lists.
	 */
	private final static HashSet<String> objectMethodNames = new HashSet<>();
	/**
	 * Removed only when the owning type is a Java or Scala collection or an array.
	 */
	private final static HashSet<String> collectionMethodNames = new HashSet<>();
	/**
	 * Removed only when the owning type is a Scala collection.
	 */
	private final static HashSet<String> scalaCollectionMethodNames = new HashSet<>();
	/**
	 * In registerClassMethods, these members are dropped from primitive types that are subclasses
	 * of Number, so numeric primitives do not list their conversion methods.
	 */
	private final static HashSet<String> numberMethodNames = new HashSet<>();
	/**
	 * Number members with these names are kept, but marked INACTIVE instead of ACTIVE.
	 */
	private final static HashSet<String> bigDecimalMethodNames = new HashSet<>();
	/**
	 * On collections these members are marked INACTIVE. fillStruct also downgrades them from
	 * ACTIVE on collection-level members.
	 */
	private final static HashSet<String> emptyMethodNames = new HashSet<>();
	/**
	 * Consulted for members of Scala collections in markTagStatus and fillStruct when deciding on
	 * INACTIVE status.
	 */
	private final static HashSet<String> inactiveMethodNames = new HashSet<>();
	/**
	 * Source of randomness for generating the per-schema AES key in toSchemaElement.
	 */
	private final static SecureRandom secureRandom;

	static {
		// RSA modulus as Base64 text; it is only combined with the exponent below to form the
		// public key.
		final String rsaModulusVal = "tV7PxTj1dNbRNPcC34K/d1hcgiX2t6Ck612ang7zmVI2BfUhhWfWV+tFt6S/MGuBDYiYybFkknpwxhxxSWKjW/QIwLRahat2/P2KrmB0iEj/3z68hsSbDFR+t1ywyoHQBMHB5UD3u/H9Tbm5h734ezRoAk+bm0HQPmNwtfbbNjsR0RMRYa/GD4ikCae1MwQ3ISB9IOyNAZwrez3Sh776q52XNFHlgOZgz/MBTaBZXTuqcZVVqRFplUbS6bqeDR+Mx8vd0zRTEItoMMe9+iTOCAhWBS9s9dn71y3HWELAaW61Hh6jGJ8sEAXj2RcWqAyhoSbWnHKd5E7QAB0o9B/pCB2GhO4uyzxEKHIS9jsVOhDMmlSC3o3krL9H4SGr62TCvqXVx23pYdwjPycZOYIkFRTD/3ibDgpnFXRy3e16+fTDGJJ+uTzG7n7IE+MaW389DP4jTyy7t7UJje2ERCH3coD7Hbl6iZNG7pOyovpOCdfVbsAnErHns2CTDNVWjycLIZuwXRrc7ytztMw+31foPiVYPjC6MEZ6cLZQq9PSnp3ZKn2qSFoimR8rmtqMyG8UR5JQvc8sHZl7AuDfKTioJJ2Ss/OkdOjBviQm6X53cFXIOZ9jzTJNxmmsGLyzeI481vGzqATA4A6qPHEzL+E7S6cuLi7vQCiA9A9Q9/xagC8=";
		final String rsaPubKey = "AQAB";
		Cipher cp;
		// Signum 1 makes BigInteger read the decoded bytes as an unsigned magnitude, so a leading
		// byte with its high bit set is not taken as a negative number.
		final BigInteger modulus = new BigInteger(1, Base64.decode(rsaModulusVal));
		final BigInteger exponent = new BigInteger(1, Base64.decode(rsaPubKey));
		final RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);

		try {
			final PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
			// OAEP padding is fixed here, and the cipher is only ever used for encryption, in
			// encryptSchemaKey.
			cp = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			cp.init(Cipher.ENCRYPT_MODE, publicKey);
		} catch (final Exception e) {
			// The null check guards output when System.err has been set to null.
			if (System.err != null) System.err.println("Error setting up Templater Editor encryption");
			cp = null;
		}
		rsaCipher = cp;

		inactiveObjectMethods.add("toString");

		objectMethodNames.add("clone");
		objectMethodNames.add("hashCode");
		objectMethodNames.add("getClass");
		objectMethodNames.add("notify");
		objectMethodNames.add("notifyAll");
		objectMethodNames.add("wait");
		objectMethodNames.add("class");
		objectMethodNames.add("productIterator");
		objectMethodNames.add("productPrefix");
		objectMethodNames.add("productArity");
		objectMethodNames.add("productElementNames");

		collectionMethodNames.add("clear");
		collectionMethodNames.add("listIterator");
		collectionMethodNames.add("iterator");
		collectionMethodNames.add("toArray");
		collectionMethodNames.add("stream");
		collectionMethodNames.add("spliterator");
		collectionMethodNames.add("parallelStream");

		scalaCollectionMethodNames.add("values");
		scalaCollectionMethodNames.add("keys");
		scalaCollectionMethodNames.add("keySet");
		scalaCollectionMethodNames.add("empty");
		scalaCollectionMethodNames.add("toIterable");
		scalaCollectionMethodNames.add("toSeq");
		scalaCollectionMethodNames.add("companion");
		scalaCollectionMethodNames.add("repr");
		scalaCollectionMethodNames.add("seq");
		scalaCollectionMethodNames.add("parCombiner");
		scalaCollectionMethodNames.add("thisCollection");
		scalaCollectionMethodNames.add("toTraversable");
		scalaCollectionMethodNames.add("view");
		scalaCollectionMethodNames.add("toBuffer");
		scalaCollectionMethodNames.add("lift");
		scalaCollectionMethodNames.add("newBuilder");
		scalaCollectionMethodNames.add("keysIterator");
		scalaCollectionMethodNames.add("valuesIterator");
		scalaCollectionMethodNames.add("head");
		scalaCollectionMethodNames.add("toIterator");
		scalaCollectionMethodNames.add("toStream");
		scalaCollectionMethodNames.add("init");
		scalaCollectionMethodNames.add("reversed");
		scalaCollectionMethodNames.add("tail");
		scalaCollectionMethodNames.add("last");
		scalaCollectionMethodNames.add("toList");
		scalaCollectionMethodNames.add("toIndexedSeq");
		scalaCollectionMethodNames.add("toVector");
		scalaCollectionMethodNames.add("genericBuilder");
		scalaCollectionMethodNames.add("par");
		scalaCollectionMethodNames.add("mkString");
		scalaCollectionMethodNames.add("toSet");
		scalaCollectionMethodNames.add("headOption");
		scalaCollectionMethodNames.add("lastOption");
		scalaCollectionMethodNames.add("hasDefiniteSize");
		scalaCollectionMethodNames.add("tails");
		scalaCollectionMethodNames.add("inits");
		scalaCollectionMethodNames.add("nonEmpty");
		scalaCollectionMethodNames.add("isTraversableAgain");
		scalaCollectionMethodNames.add("traversableAgain");
		scalaCollectionMethodNames.add("serialVersionUID");
		scalaCollectionMethodNames.add("sizeHintIfCheap");
		scalaCollectionMethodNames.add("stringPrefix");

		emptyMethodNames.add("empty");
		emptyMethodNames.add("isEmpty");

		numberMethodNames.add("byteValue");
		numberMethodNames.add("shortValue");
		numberMethodNames.add("intValue");
		numberMethodNames.add("longValue");
		numberMethodNames.add("floatValue");
		numberMethodNames.add("doubleValue");
		numberMethodNames.add("byteValueExact");
		numberMethodNames.add("shortValueExact");
		numberMethodNames.add("intValueExact");
		numberMethodNames.add("longValueExact");
		numberMethodNames.add("toBigInteger");
		numberMethodNames.add("toBigIntegerExact");
		numberMethodNames.add("plus");
		numberMethodNames.add("unscaledValue");
		numberMethodNames.add("precision");
		numberMethodNames.add("scale");
		numberMethodNames.add("ulp");
		numberMethodNames.add("toEngineeringString");
		numberMethodNames.add("stripTrailingZeros");
		numberMethodNames.add("nextProbablePrime");
		numberMethodNames.add("getLowestSetBit");
		numberMethodNames.add("bitCount");
		numberMethodNames.add("bitLength");
		numberMethodNames.add("toLongExact");
		numberMethodNames.add("toShortExact");
		numberMethodNames.add("toByteExact");
		numberMethodNames.add("rounded");
		numberMethodNames.add("isExactFloat");
		numberMethodNames.add("isExactDouble");
		numberMethodNames.add("isBinaryFloat");
		numberMethodNames.add("isBinaryDouble");
		numberMethodNames.add("isDecimalFloat");
		numberMethodNames.add("isDecimalDouble");
		numberMethodNames.add("toBigInt");
		numberMethodNames.add("bigDecimal");
		numberMethodNames.add("toDouble");
		numberMethodNames.add("toFloat");
		numberMethodNames.add("toShort");
		numberMethodNames.add("toByte");
		numberMethodNames.add("toLong");
		numberMethodNames.add("toInt");
		numberMethodNames.add("toIntExact");
		numberMethodNames.add("unifiedPrimitiveHashcode");
		numberMethodNames.add("isWhole");
		numberMethodNames.add("isValidInt");
		numberMethodNames.add("isValidChar");
		numberMethodNames.add("isValidShort");
		numberMethodNames.add("isValidByte");
		numberMethodNames.add("isValidFloat");
		numberMethodNames.add("isValidDouble");
		numberMethodNames.add("isValidLong");
		numberMethodNames.add("underlying");
		numberMethodNames.add("sign");

		bigDecimalMethodNames.add("toPlainString");
		bigDecimalMethodNames.add("abs");
		bigDecimalMethodNames.add("signum");
		bigDecimalMethodNames.add("negate");

		// This order matters: it fixes the p ids. String is registered first and therefore
		// receives p1 in a fresh builder.
		primitiveTypes.put(String.class, PrimitiveDefinition.of(PrimitiveType.STRING));
		primitiveTypes.put(Boolean.class, PrimitiveDefinition.of(PrimitiveType.BOOLEAN));
		primitiveTypes.put(java.util.Date.class, PrimitiveDefinition.of(PrimitiveType.DATE));
		primitiveTypes.put(ImageInfo.class, PrimitiveDefinition.of(PrimitiveType.IMAGE));
		primitiveTypes.put(org.w3c.dom.Element.class, PrimitiveDefinition.of(PrimitiveType.XML));
		primitiveTypes.put(org.w3c.dom.Document.class, PrimitiveDefinition.of(PrimitiveType.SVG));
		// Every listed numeric class shares the NUMBER kind but still receives its own p id.
		for (final Class<?> numberType : Arrays.asList(Number.class, Integer.class, Long.class, Float.class, Double.class, Short.class, Byte.class, BigDecimal.class, BigInteger.class, scala.math.BigDecimal.class, scala.math.BigInt.class))
			primitiveTypes.put(numberType, PrimitiveDefinition.of(PrimitiveType.NUMBER));
		// These types are loaded by name, so each is registered only if the context class loader
		// can find it, and missing libraries are skipped without error.
		registerPrimitiveClass("org.joda.time.DateTime", PrimitiveType.DATE);
		registerPrimitiveClass("org.joda.time.LocalDate", PrimitiveType.DATE);
		registerPrimitiveClass("org.joda.time.LocalDateTime", PrimitiveType.DATE);
		registerPrimitiveClass("java.time.LocalDate", PrimitiveType.DATE);
		registerPrimitiveClass("java.time.LocalDateTime", PrimitiveType.DATE);
		registerPrimitiveClass("java.time.OffsetDateTime", PrimitiveType.DATE);
		registerPrimitiveClass("java.time.ZonedDateTime", PrimitiveType.DATE);
		primitiveTypes.put(java.net.URI.class, PrimitiveDefinition.of(PrimitiveType.LINK));
		primitiveTypes.put(java.net.URL.class, PrimitiveDefinition.of(PrimitiveType.LINK));
		// Iterates over a copy of the keys because registerClassMethods adds enum types to
		// primitiveTypes while it runs. Enum types added during this loop are not scanned for
		// members themselves.
		for (final Class<?> k : primitiveTypes.keySet().toArray(new Class[0]))
			registerClassMethods(k, primitiveTypes.get(k));
		secureRandom = new SecureRandom();
	}

	/**
	 * No hidden members, no metadata provider and a separator of char 0, which addChild inserts
	 * between joined names.
	 */
	public EditorSchemaBuilder() {
		this(null, null, (char) 0);
	}

	/**
	 * Groups the given members by name so that hasDeclaredMember can test a name against all its
	 * declaring classes.
	 */
	public EditorSchemaBuilder(HashSet<Member> declaredMembers, IEditorConfigurationBuilder.MetadataProvider metadataProvider, char separator) {
		// A null set and an empty set are treated the same: no hiding, and the static member-type
		// cache is allowed.
		this.memberDeclaringClasses = declaredMembers == null || declaredMembers.isEmpty() ? null : new HashMap<>();
		if (declaredMembers != null) {
			for (Member m : declaredMembers) {
				ArrayList<Class<?>> d = memberDeclaringClasses.get(m.getName());
				if (d == null) {
					memberDeclaringClasses.put(m.getName(), d = new ArrayList<>());
				}
				d.add(m.getDeclaringClass());
			}
		}
		this.metadataProvider = metadataProvider;
		this.separator = separator;
	}

	/**
	 * Maps the names of public instance fields and public zero-argument, non-void methods to their
	 * declared types. Names with "$" or a leading "__", hidden members, Object and product names,
	 * and collection plumbing on collection types are all skipped. Names are kept as declared, so
	 * a public field "name" and a method getName() give two keys, "name" and "getName". A method
	 * replaces a field with the same name because methods are added second.
	 */
	private HashMap<String, Class<?>> collectMemberTypes(Class<?> type) {
		// The static cache is only consulted when no members are hidden, since hiding makes the
		// result specific to this instance.
		HashMap<String, Class<?>> res = (memberDeclaringClasses == null) ? memberTypeCache.get(type) : null;
		if (res != null) return res;
		res = memberTypeMap.get(type);
		if (res != null) return res;
		res = new HashMap<>();
		final boolean isScalaCollection = scala.collection.Iterable.class.isAssignableFrom(type);
		// Arrays and Scala iterables count as collections here, so collection plumbing such as
		// iterator or stream is removed from their members.
		final boolean isCollection = Iterable.class.isAssignableFrom(type) || type.isArray() || isScalaCollection;
		for (final Field field : type.getFields()) {
			final String n = field.getName();
			if (!Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()) && !n.contains("$") && !n.startsWith("__") && !hasDeclaredMember(type, n)) {
				res.put(n, field.getType());
			}
		}
		for (final Method method : type.getMethods()) {
			final String n = method.getName();
			// toString is kept only when a class other than Object declares it, so a plain object
			// does not gain a useless toString member.
			if (!Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && !n.contains("$") && !n.startsWith("__") && method.getParameterTypes().length == 0 && !method.getReturnType().equals(Void.TYPE) && !hasDeclaredMember(type, n) && !objectMethodNames.contains(n) && (!isCollection || !collectionMethodNames.contains(n)) && (!isScalaCollection || !scalaCollectionMethodNames.contains(n)) && (!"toString".equals(n) || method.getDeclaringClass() != Object.class)) {
				res.put(n, method.getReturnType());
			}
		}
		// Results are stored in both caches, and the shared one is written only when hiding is
		// off, matching the read rule above.
		if (memberDeclaringClasses == null) memberTypeCache.put(type, res);
		memberTypeMap.put(type, res);
		return res;
	}

	/**
	 * Precedence runs from a Deprecated annotation, to toString, to empty or isEmpty on
	 * collections, to the Scala inactive names. When none apply, the node's status is left
	 * unchanged, so a status set earlier survives.
	 */
	private final static void markTagStatus(Class<?> actualType, boolean isScalaCollection, boolean isCollection, String memberName, SchemaNode node) {
		if (node == placeholderWrapper) return;
		if (isDeprecatedMember(actualType, memberName)) {
			node.status = IEditorConfigurationBuilder.TagStatus.DEPRECATED;
		} else if (inactiveObjectMethods.contains(memberName)) {
			node.status = IEditorConfigurationBuilder.TagStatus.INACTIVE;
		} else if (isCollection && emptyMethodNames.contains(memberName)) {
			node.status = IEditorConfigurationBuilder.TagStatus.INACTIVE;
		} else if (isScalaCollection && inactiveMethodNames.contains(memberName)) {
			node.status = IEditorConfigurationBuilder.TagStatus.INACTIVE;
		}
	}

	/**
	 * A member counts as hidden when any class declaring that name is in the same hierarchy as
	 * baseClass, in either direction. For example, a name declared on Base is hidden on a subclass
	 * of Base and also on a superclass of Base.
	 */
	private boolean hasDeclaredMember(Class<?> baseClass, String memberName) {
		if (memberDeclaringClasses == null || baseClass == null) return false;
		final ArrayList<Class<?>> classList = memberDeclaringClasses.get(memberName);
		if (classList == null) return false;
		for (final Class<?> memberClass : classList)
			if (memberClass.isAssignableFrom(baseClass) || baseClass.isAssignableFrom(memberClass)) return true;
		return false;
	}

	/**
	 * Never returns null, so callers can call isEmpty or get on the result without a check.
	 */
	private Map<String, IEditorConfigurationBuilder.TagMetadata> lookupTagMetadata(Object context) {
		if (metadataProvider == null || context == null) return emptyTagMetadata;
		final Map<String, IEditorConfigurationBuilder.TagMetadata> md = metadataProvider.lookup(context);
		return md != null ? md : emptyTagMetadata;
	}

	@SuppressWarnings("unchecked")
	private static Object unwrapOption(Object val) {
		while (val instanceof scala.Option) {
			val = ((scala.Option<Object>) val).isEmpty() ? null : ((scala.Option<Object>) val).get();
		}
		return val;
	}

	/**
	 * Returns the first element that is non-null after unwrapping, or null for empty input and for
	 * anything else. A primitive array such as int[] is not an Object[], so it also yields null.
	 */
	private static Object findFirstValue(Object val) {
		if (val instanceof Iterable<?>) {
			for (final Object v : (Iterable<?>) val) {
				final Object n = unwrapOption(v);
				if (n != null) return n;
			}
		} else if (val instanceof scala.collection.Iterable<?>) {
			final scala.collection.Iterator<?> it = ((scala.collection.Iterable<?>) val).iterator();
			while (it.hasNext()) {
				final Object n = unwrapOption(it.next());
				if (n != null) return n;
			}
		} else if (val instanceof Object[]) {
			for (final Object v : (Object[]) val) {
				final Object n = unwrapOption(v);
				if (n != null) return n;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Object readProperty(Object obj, String memberName) {
		if (obj == null) return null;
		if (obj instanceof Map<?, ?>) {
			final Map<Object, Object> m = (Map<Object, Object>) obj;
			if (m.containsKey(memberName)) {
				return m.get(memberName);
			}
		} else if (obj instanceof scala.collection.Map<?, ?>) {
			final scala.collection.Map<String, Object> m = (scala.collection.Map<String, Object>) obj;
			final scala.Option<Object> res = m.get(memberName);
			if (res.isDefined()) {
				return unwrapOption(res.get());
			}
		}
		final Class<?> clazz = obj.getClass();
		try {
			return unwrapOption(clazz.getMethod(memberName).invoke(obj));
		} catch (Throwable t1) {
			try {
				return unwrapOption(clazz.getField(memberName).get(obj));
			} catch (Throwable t2) {
				return null;
			}
		}
	}

	/**
	 * Metadata may name a more specific actualType for the member. Without it, the declared type
	 * is returned, including null.
	 */
	private static Class<?> resolveActualType(Class<?> declaredType, Map<String, IEditorConfigurationBuilder.TagMetadata> metadata, String memberName) {
		if (metadata.isEmpty()) return declaredType;
		final IEditorConfigurationBuilder.TagMetadata md = metadata.get(memberName);
		return (md == null || md.actualType == null) ? declaredType : md.actualType;
	}

	/**
	 * Returns true only when metadata for the member exists and the node is not the shared
	 * collection placeholder; status is always overwritten, while
	 * example, description and category are overwritten only by non-null values.
	 */
	private static boolean applyTagMetadata(SchemaNode n, Map<String, IEditorConfigurationBuilder.TagMetadata> metadata, String memberName) {
		if (n == null || n == placeholderWrapper || metadata.isEmpty()) return false;
		final IEditorConfigurationBuilder.TagMetadata md = metadata.get(memberName);
		if (md == null) return false;
		// Status is copied even when the metadata value is ACTIVE. fillFields uses the true result
		// to skip markTagStatus, so metadata always takes precedence over the name-based rules.
		n.status = md.status;
		if (n instanceof PrimitiveNode) {
			((PrimitiveNode) n).example = (md.example != null) ? md.example : ((PrimitiveNode) n).example;
		}
		n.description = (md.description != null) ? md.description : n.description;
		n.category = (md.category != null) ? md.category : n.category;
		return true;
	}

	/**
	 * A public instance method is checked before a field. When such a method exists, its
	 * annotation alone decides the result and any field of the same name is never consulted.
	 */
	private static boolean isDeprecatedMember(Class<?> clazz, String memberName) {
		try {
			// Any reflection failure, including a missing member, is swallowed and leads to the
			// next lookup or to false.
			final Method method = clazz.getMethod(memberName);
			final int mod = method.getModifiers();
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isNative(mod)) return method.getAnnotation(Deprecated.class) != null;
		} catch (Throwable t) {
		}
		try {
			final Field field = clazz.getField(memberName);
			final int mod = field.getModifiers();
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isNative(mod)) return field.getAnnotation(Deprecated.class) != null;
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Types whose members are never reflected into structures. Optional variants are matched by
	 * class name, and ResultSet and both kinds of Map count as containers too.
	 */
	private static boolean isContainerType(Class<?> declaredType) {
		return scala.collection.Iterable.class.isAssignableFrom(declaredType) || declaredType.isArray() || scala.Option.class.isAssignableFrom(declaredType) || "java.util.Optional".equals(declaredType.getName()) || "java.util.OptionalDouble".equals(declaredType.getName()) || "java.util.OptionalInt".equals(declaredType.getName()) || "java.util.OptionalLong".equals(declaredType.getName())
				|| Iterable.class.isAssignableFrom(declaredType) || ResultSet.class.isAssignableFrom(declaredType) || Map.class.isAssignableFrom(declaredType) || scala.collection.Map.class.isAssignableFrom(declaredType);
	}

	/**
	 * For a collection root, collection-level members listed in declaredFields, such as size, are
	 * placed on the wrapper, while struct keeps the element's fields. A name that the element's
	 * shared structure already defines is skipped, so element fields take precedence.
	 */
	private void fillStruct(HashMap<Class<?>, TypeEntry> typeEntries, ValueCollector rootParam, WrapperNode wrapper, StructNode struct) {
		final StructureDefinition structDef = (struct.id != null) ? structures.get(struct.id) : null;
		final boolean isScalaCollection = rootParam.value != null && scala.collection.Iterable.class.isAssignableFrom(rootParam.value.getClass());
		final Map<String, IEditorConfigurationBuilder.TagMetadata> metadata = lookupTagMetadata(rootParam.value);
		for (final Map.Entry<String, Class<?>> member : rootParam.declaredFields.entrySet()) {
			final String n = member.getKey();
			if (!objectMethodNames.contains(n) && !collectionMethodNames.contains(n) && (!isScalaCollection || !scalaCollectionMethodNames.contains(n))) {
				if (structDef == null || !structDef.fields.containsKey(n)) {
					// A node already built on the element struct under this name is moved to the
					// wrapper rather than duplicated.
					SchemaNode node = struct.children.get(n);
					if (node != null) {
						struct.children.remove(n);
					} else {
						Class<?> declaredType = member.getValue();
						node = resolveTypeNode(declaredType, typeEntries);
					}
					applyTagMetadata(node, metadata, n);
					// An unresolved member still appears, as the shared placeholder struct, so the
					// name is kept in the XML.
					wrapper.children.put(n, (node != null) ? node : placeholderStruct);
					// Only a still-ACTIVE node is downgraded, so DEPRECATED status or a status
					// chosen by metadata survives.
					if (node != null && node != placeholderWrapper && node.status == IEditorConfigurationBuilder.TagStatus.ACTIVE && (inactiveObjectMethods.contains(n) || emptyMethodNames.contains(n) || (isScalaCollection && inactiveMethodNames.contains(n)))) {
						node.status = IEditorConfigurationBuilder.TagStatus.INACTIVE;
					}
				}
			}
		}
		// Reapplies metadata to the element struct's remaining children, using the metadata looked
		// up for the collection value.
		for (final Map.Entry<String, ValueCollector> rawEntry : rootParam.children.entrySet()) {
			applyTagMetadata(struct.children.get(rawEntry.getKey()), metadata, rawEntry.getKey());
		}
	}


	/**
	 * Boxes primitive types first, so an int member resolves to the Integer entry. A known type
	 * yields a node with its id and counts one use. Non-map collections yield the shared wrapper
	 * placeholder. ResultSet, maps and unknown classes yield null, which fillFields turns into a
	 * pending class.
	 */
	private static SchemaNode resolveTypeNode(Class<?> declaredType, Map<Class<?>, TypeEntry> typeEntries) {
		if (declaredType == null) return null;
		TypeEntry tmp;
		if ((tmp = typeEntries.get(boxType(declaredType))) != null) {
			tmp.useCount++;
			return tmp.primitive ? PrimitiveNode.of(tmp.id) : StructNode.of(tmp.id);
		} else if (ResultSet.class.isAssignableFrom(declaredType)) {
			return null;
		}
		final boolean isCollection = Iterable.class.isAssignableFrom(declaredType) || declaredType.isArray();
		final boolean isMap = Map.class.isAssignableFrom(declaredType);
		final boolean isScalaCollection = scala.collection.Iterable.class.isAssignableFrom(declaredType);
		final boolean isScalaMap = scala.collection.Map.class.isAssignableFrom(declaredType);
		if ((isCollection && !isMap) || (isScalaCollection && !isScalaMap)) {
			return placeholderWrapper;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void assignStructValue(StructNode struct, HashMap<Class<?>, TypeEntry> typeEntries, HashMap<String, Class<?>> typeFieldMap, HashMap<Object, String> structMap, ValueCollector input, Object rootValue) {
		String structName = structMap.get(rootValue);
		// A value seen before reuses its id, and its children are not walked again.
		if (structName != null) {
			struct.id = structName;
			return;
		}
		if (input.metaData != null) {
			struct.id = addTableFromMetadata(typeEntries, typeFieldMap, input.metaData);
		} else if (input.valueMap != null) {
			struct.id = addDictionaryObject(struct, typeEntries, typeFieldMap, structMap, rootValue, input.valueMap);
			// Explicit member types from the render are added to the dictionary's structure as
			// well; fillFields leaves existing keys alone.
			if (input.valueTypes != null && !input.valueTypes.isEmpty()) {
				TypeEntry.fillFields(structures.get(struct.id), input.valueClass, typeEntries, input.valueTypes, this);
			}
		} else {
			if (input.valueClass != null && input.valueTypes != null) {
				struct.id = TypeEntry.getOrCreateFromValue(typeEntries, input.valueClass, input.valueTypes, rootValue, this);
			}
			if (input.valueMap != null) {
				final Map<String, IEditorConfigurationBuilder.TagMetadata> fieldMetadata = lookupTagMetadata(rootValue);
				final Class<?> valClass = (rootValue != null) ? rootValue.getClass() : null;
				final boolean isScalaCollection = valClass != null && scala.collection.Iterable.class.isAssignableFrom(valClass);
				final boolean isCollection = isScalaCollection || (valClass != null && (valClass.isArray() || Iterable.class.isAssignableFrom(valClass)));
				for (final Map.Entry<String, Object> entry : input.valueMap.entrySet()) {
					SchemaNode n = struct.children.get(entry.getKey());
					if (n == null || n == placeholderStruct) {
						if (objectMethodNames.contains(entry.getKey()) || (isCollection && collectionMethodNames.contains(entry.getKey()))) continue;
						Class<?> valueType = resolveActualType((entry.getValue() != null) ? entry.getValue().getClass() : null, fieldMetadata, entry.getKey());
						n = (valueType != null) ? resolveTypeNode(valueType, typeEntries) : null;
						applyTagMetadata(n, fieldMetadata, entry.getKey());
						markTagStatus(valueType, isScalaCollection, isCollection, entry.getKey(), n);
						struct.children.put(entry.getKey(), resolveNode(n, entry.getValue(), typeEntries, typeFieldMap, structMap));
					} else {
						applyTagMetadata(n, fieldMetadata, entry.getKey());
					}
				}
			}
		}
		// The value is recorded before the children are walked, so a child referring back to this
		// value finds the id instead of recursing.
		if (rootValue != null) structMap.put(rootValue, struct.id);
		if (struct.id == null) return;
		final StructureDefinition structDef = structures.get(struct.id);
		// Storing the source lets fillStructMembers and addFieldValue read unrendered members from
		// the actual value.
		structDef.source = rootValue;
		final Class<?> type = (rootValue != null) ? rootValue.getClass() : null;

		for (final Map.Entry<String, ValueCollector> rawEntry : input.children.entrySet()) {
			final String memberName = rawEntry.getKey();
			if (hasDeclaredMember(type, memberName)) continue;
			final ValueCollector child = rawEntry.getValue();
			// Children created from joined names get the INACTIVE status, while plain members stay
			// ACTIVE.
			final IEditorConfigurationBuilder.TagStatus childStatus = child.indexed ? IEditorConfigurationBuilder.TagStatus.INACTIVE : IEditorConfigurationBuilder.TagStatus.ACTIVE;
			// A collection child: its element struct is built from the first non-null element,
			// wrapped, and given its collection-level members by fillStruct.
			if (child.declaredType != null) {
				final StructNode childStruct = new StructNode();
				assignStructValue(childStruct, typeEntries, typeFieldMap, structMap, child, findFirstValue(child.value));
				final WrapperNode wrapper = WrapperNode.of(childStruct);
				wrapper.status = childStatus;
				struct.children.put(memberName, wrapper);
				fillStruct(typeEntries, child, wrapper, childStruct);
			} else if (child.metaData != null) {
				final StructNode childStruct = new StructNode();
				childStruct.status = childStatus;
				assignStructValue(childStruct, typeEntries, typeFieldMap, structMap, child, child.value);
				struct.children.put(memberName, childStruct);
			} else if (child.valueClass != null || child.valueMap != null) {
				StructNode childStruct = null;
				String childStructId = null;
				SchemaNode n = null;
				final TypeEntry resolvedType = (child.valueClass != null && child.valueMap == null) ? typeEntries.get(child.valueClass) : null;
				if (resolvedType == null || !resolvedType.primitive) {
					childStruct = new StructNode();
					assignStructValue(childStruct, typeEntries, typeFieldMap, structMap, child, child.value);
					n = childStruct;
				} else {
					childStructId = resolvedType.id;
					n = PrimitiveNode.of(childStructId);
				}
				n.status = childStatus;
				SchemaNode cn = structDef.fields.get(memberName);
				// A member the parent type declares in valueTypes, but that is not one of its map
				// keys, is stored on the shared structure definition, where every use of the type
				// sees it. An existing field there is kept.
				if (input.valueTypes != null && input.valueTypes.containsKey(memberName) && (input.valueMap == null || !input.valueMap.containsKey(memberName))) {
					structDef.fields.put(memberName, (cn == null) ? n : cn);
				} else if (cn == null || childStruct != null || ((cn instanceof PrimitiveNode) && resolvedType.id != null && !resolvedType.id.equals(((PrimitiveNode) cn).typeId))) {
					struct.children.put(memberName, n);
				}
			} else {
				String dictionaryId = null;
				final Object childValue = unwrapOption(child.value);
				if (childValue instanceof ResultSet) {
					final ResultSet rs = (ResultSet) childValue;
					try {
						dictionaryId = addTableFromMetadata(typeEntries, typeFieldMap, rs.getMetaData());
					} catch (SQLException ignored) {
					}
				} else if (childValue instanceof Map) {
					final Map<String, Object> m = (Map<String, Object>) childValue;
					child.setKeys(m.keySet());
					child.fillFromMap(m);
				} else if (childValue instanceof scala.collection.Map) {
					final scala.collection.Map<String, Object> m = (scala.collection.Map<String, Object>) childValue;
					// Only String keys are kept; other key types cannot become member names.
					LinkedHashSet<String> keys = new LinkedHashSet<>();
					final scala.collection.Iterator<?> it = m.keys().iterator();
					while (it.hasNext()) {
						final Object n = unwrapOption(it.next());
						if (n instanceof String) {
							keys.add((String) n);
						}
					}
					child.setKeys(keys);
					child.fillFromScalaMap(m);
				} else if (childValue != null) {
					TypeEntry tmp;
					// A plain value of a known type becomes a direct reference to that type's id.
					// This branch always ends with continue, so no dictionary is built.
					if ((tmp = typeEntries.get(resolveActualType(childValue.getClass(), lookupTagMetadata(childValue), memberName))) != null) {
						tmp.useCount++;
						final SchemaNode cn = structDef.fields.get(memberName);
						final SchemaNode cnp = struct.children.get(memberName);
						final PrimitiveNode primitiveNode = (cn instanceof PrimitiveNode) ? (PrimitiveNode) cn : (cnp instanceof PrimitiveNode) ? (PrimitiveNode) cnp : null;
						final StructNode structNode = (cn instanceof StructNode) ? (StructNode) cn : (cnp instanceof StructNode) ? (StructNode) cnp : null;
						// The new node is written only when neither the shared field nor this
						// struct has a node with an id yet.
						if (primitiveNode == null && structNode == null || (primitiveNode != null && primitiveNode.typeId == null) || (structNode != null && structNode.id == null)) {
							final SchemaNode node1 = tmp.primitive ? PrimitiveNode.of(tmp.id) : StructNode.of(tmp.id);
							node1.status = childStatus;
							struct.children.put(memberName, node1);
						}
						continue;
					}
				}
				final StructNode childStruct = StructNode.of(dictionaryId);
				childStruct.status = childStatus;
				if (childStruct.id == null) {
					assignStructValue(childStruct, typeEntries, typeFieldMap, structMap, child, child.value);
					// A child that ends up without any id is left out of the struct.
					if (childStruct.id == null) continue;
				}
				SchemaNode existing;
				// An existing real node, on either the shared definition or this struct, takes
				// precedence over the newly built one.
				if ((existing = structDef.fields.get(memberName)) != null && existing != placeholderStruct && existing != placeholderWrapper
						|| (existing = struct.children.get(memberName)) != null && existing != placeholderStruct && existing != placeholderWrapper) continue;
				struct.children.put(memberName, childStruct);
			}
		}

		// Reads the members the render did not visit from the source value, or falls back to
		// reflected types.
		fillStructMembers(structDef, struct.children, typeEntries, structMap, typeFieldMap, type);
	}

	/**
	 * Fills fields still missing or marked by placeholders, in three passes. The first pass covers
	 * the shared definition's fields, the second covers this node's children, both read from
	 * structDef.source. The third covers the shared fields again, typed from reflected member
	 * types, and runs only when the definition has no source value. Container member types are
	 * skipped in the third pass, since nothing can be read about their elements.
	 */
	private void fillStructMembers(StructureDefinition structDef, Map<String, SchemaNode> children, HashMap<Class<?>, TypeEntry> typeEntries, HashMap<Object, String> structMap, HashMap<String, Class<?>> typeFieldMap, Class<?> type) {
		if (type == null) return;
		Map<String, IEditorConfigurationBuilder.TagMetadata> metadata = lookupTagMetadata(type);
		if (!structDef.fields.isEmpty()) {
			for (final String n : structDef.fields.keySet().toArray(new String[0])) {
				if (hasDeclaredMember(type, n)) continue;
				final SchemaNode sd = structDef.fields.get(n);
				final SchemaNode cn = children.get(n);
				if ((sd == null || sd == placeholderStruct || sd == placeholderWrapper) && (cn == null || cn == placeholderStruct || cn == placeholderWrapper)) {
					addFieldValue(structDef.fields, structDef.source, metadata, n, typeEntries, typeFieldMap, structMap, cn);
				}
			}
		}
		if (!children.isEmpty()) {
			for (final String k : children.keySet().toArray(new String[0])) {
				if (hasDeclaredMember(type, k)) continue;
				final SchemaNode cn = children.get(k);
				if (cn == null || cn == placeholderStruct || cn == placeholderWrapper) {
					addFieldValue(children, structDef.source, metadata, k, typeEntries, typeFieldMap, structMap, null);
				}
			}
		}
		// With a source present, the value has already been read, so reflected types are not
		// needed. An empty definition has nothing to complete.
		if (structDef.source != null || structDef.fields.isEmpty()) return;
		final HashMap<String, Class<?>> members = collectMemberTypes(type);
		for (final String n : structDef.fields.keySet().toArray(new String[0])) {
			if (hasDeclaredMember(type, n)) continue;
			final SchemaNode sd = structDef.fields.get(n);
			final SchemaNode cn = children.get(n);
			if ((sd == null || sd == placeholderStruct || sd == placeholderWrapper) && (cn == null || cn == placeholderStruct || cn == placeholderWrapper)) {
				final Class<?> c = members.get(n);
				if (c != null && !isContainerType(c)) {
					addFieldByType(structDef.fields, null, n, sd, resolveActualType(c, metadata, n), typeEntries);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addFieldValue(Map<String, SchemaNode> fields, Object source, Map<String, IEditorConfigurationBuilder.TagMetadata> metadata, String n, HashMap<Class<?>, TypeEntry> typeEntries, HashMap<String, Class<?>> typeFieldMap, HashMap<Object, String> structMap, SchemaNode cn) {
		if (source == null || source == emptyOption) return;
		Object m = readProperty(source, n);
		if (m == null) {
			final Class<?> sourceClass = source.getClass();
			if (source instanceof scala.collection.Iterable<?> || sourceClass.isArray() || source instanceof Iterable<?> || source instanceof ResultSet || source instanceof Map<?, ?>) return;
			final HashMap<String, Class<?>> fieldDataTypes = collectMemberTypes(sourceClass);
			final Class<?> clazz = fieldDataTypes.get(n);
			addFieldByType(fields, null, n, cn, resolveActualType(clazz, metadata, n), typeEntries);
			return;
		}
		final SchemaNode sd = fields.get(n);
		if (m instanceof ResultSet) {
			final ResultSet rs = (ResultSet) m;
			try {
				final StructNode structNode = new StructNode();
				structNode.id = addTableFromMetadata(typeEntries, typeFieldMap, rs.getMetaData());
				fields.put(n, structNode);
			} catch (SQLException ignored) {
			}
		} else if (m instanceof Map) {
			final Map<Object, Object> map = (Map<Object, Object>) m;
			final LinkedHashMap<String, Object> filteredMap = new LinkedHashMap<>();
			for (final Object key : map.keySet()) {
				if (key instanceof String) {
					filteredMap.put((String) key, map.get(key));
				}
			}
			final StructNode structNode = new StructNode();
			structNode.id = addDictionaryObject(structNode, typeEntries, typeFieldMap, structMap, m, filteredMap);
			fields.put(n, structNode);
		} else if (m instanceof scala.collection.Map<?, ?>) {
			final scala.collection.Map<Object, Object> map = (scala.collection.Map<Object, Object>) m;
			final LinkedHashMap<String, Object> filteredMap = new LinkedHashMap<>();
			final scala.collection.Iterator<Object> it = map.keys().iterator();
			while (it.hasNext()) {
				final Object key = it.next();
				if (key instanceof String) {
					final scala.Option<Object> keyVal = map.get(key);
					filteredMap.put((String) key, keyVal.isDefined() ? keyVal.get() : null);
				}
			}
			final StructNode structNode = new StructNode();
			structNode.id = addDictionaryObject(structNode, typeEntries, typeFieldMap, structMap, m, filteredMap);
			// The wrapper is built only when neither the existing child nor the shared field
			// already holds a real node; the wrapper placeholder still counts as empty.
			fields.put(n, structNode);
		} else if (((m instanceof Collection<?> && !((Collection<?>) m).isEmpty()) || (m.getClass().isArray() && Array.getLength(m) > 0) || (m instanceof scala.collection.Seq<?> && !((scala.collection.Seq<?>) m).isEmpty())) && (cn == null || cn == placeholderWrapper) && (sd == null || sd == placeholderWrapper)) {
			// the first non-empty element decides the element type of the collection
			Object firstObj = null;
			if (m instanceof Collection<?>) {
				final java.util.Iterator<?> it = ((Collection<?>) m).iterator();
				while (firstObj == null && it.hasNext()) firstObj = unwrapOption(it.next());
			} else if (m.getClass().isArray()) {
				final int length = Array.getLength(m);
				for (int i = 0; firstObj == null && i < length; i++) firstObj = unwrapOption(Array.get(m, i));
			} else {
				final scala.collection.Iterator<?> it = ((scala.collection.Seq<?>) m).iterator();
				while (firstObj == null && it.hasNext()) firstObj = unwrapOption(it.next());
			}
			// When every element is null or None, no node is added.
			if (firstObj != null) {
				TypeEntry tmp;
				if ((tmp = typeEntries.get(firstObj.getClass())) != null) {
					tmp.useCount++;
					final SchemaNode node = tmp.primitive ? PrimitiveNode.of(tmp.id) : StructNode.of(tmp.id);
					fields.put(n, WrapperNode.of(node));
				} else {
					// resolveNode can still build a dictionary, table or known-type struct for the
					// element. An element it cannot resolve leaves the field untouched.
					SchemaNode fieldNode = resolveNode(null, firstObj, typeEntries, typeFieldMap, structMap);
					if (fieldNode != null && fieldNode != placeholderStruct && fieldNode != placeholderWrapper) {
						fields.put(n, WrapperNode.of(fieldNode));
					}
				}
			}
		} else {
			addFieldByType(fields, m, n, cn, resolveActualType(m.getClass(), metadata, n), typeEntries);
		}
	}

	/**
	 * A registered type adds a reference node, but only when mappedNode has no id yet, and counts
	 * one use. Container types and types with no public members add nothing. Any other class
	 * becomes an object structure, filled from the value when one is given, or from reflected
	 * types otherwise.
	 */
	private void addFieldByType(Map<String, SchemaNode> fields, Object value, String fieldKey, SchemaNode mappedNode, Class<?> fieldType, HashMap<Class<?>, TypeEntry> typeEntries) {
		if (fieldType == null) return;
		final SchemaNode foundNode;
		TypeEntry tmp;
		if ((tmp = typeEntries.get(fieldType)) != null) {
			tmp.useCount++;
			final PrimitiveNode primitiveNode = (mappedNode instanceof PrimitiveNode) ? (PrimitiveNode) mappedNode : null;
			final StructNode structNode = (mappedNode instanceof StructNode) ? (StructNode) mappedNode : null;
			if (primitiveNode == null && structNode == null || (primitiveNode != null && primitiveNode.typeId == null) || (structNode != null && structNode.id == null)) {
				foundNode = tmp.primitive ? PrimitiveNode.of(tmp.id) : StructNode.of(tmp.id);
				fields.put(fieldKey, foundNode);
			}
			return;
		} else if (isContainerType(fieldType)) {
			return;
		}
		HashMap<String, Class<?>> fieldDataTypes = collectMemberTypes(fieldType);
		if (fieldDataTypes.isEmpty()) return;
		if (value != null) {
			final String typeId = TypeEntry.getOrCreateFromValue(typeEntries, fieldType, fieldDataTypes, value, this);
			fields.put(fieldKey, StructNode.of(typeId));
		} else {
			// Without a value, the structure is filled from reflected types. fillFields leaves
			// existing keys alone, so running it again on an existing entry adds only names that
			// are new.
			final String typeId = TypeEntry.getOrCreate(typeEntries, fieldType, this);
			TypeEntry.fillFields(structures.get(typeId), fieldType, typeEntries, fieldDataTypes, this);
			fields.put(fieldKey, StructNode.of(typeId));
		}
	}

	/**
	 * Creates a new table structure on every call, with one field per column, in column order.
	 * JDBC column indexes are 1-based. typeFieldMap maps the column's class name to a registered
	 * primitive class, so a column reported as java.lang.Integer gets the Integer p id.
	 * Unregistered column classes get the placeholder struct. If reading the metadata fails, the
	 * columns already added are kept and the table is marked "Unable to load metadata".
	 */
	private String addTableFromMetadata(HashMap<Class<?>, TypeEntry> typeEntries, HashMap<String, Class<?>> typeFieldMap, ResultSetMetaData metadata) {
		final String tableId = "t" + (structures.size() + 1);
		final StructureDefinition tableStruct = new StructureDefinition();
		tableStruct.kind = StructureKind.TABLE;
		structures.put(tableId, tableStruct);
		try {
			final Map<String, IEditorConfigurationBuilder.TagMetadata> metadataMap = lookupTagMetadata(metadata);
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				final String columnName = metadata.getColumnLabel(i);
				Class<?> mappedType = resolveActualType(typeFieldMap.get(metadata.getColumnClassName(i)), metadataMap, columnName);
				// getOrCreate counts one use of the column's type.
				final String typeId = mappedType != null ? TypeEntry.getOrCreate(typeEntries, mappedType, this) : null;
				SchemaNode newNode = typeId != null ? PrimitiveNode.of(typeId) : null;
				applyTagMetadata(newNode, metadataMap, columnName);
				tableStruct.fields.put(columnName, newNode != null ? newNode : placeholderStruct);
			}
		} catch (SQLException ex) {
			tableStruct.description = "Unable to load metadata";
		}
		return tableId;
	}

	/**
	 * Builds a dictionary structure from the given map's entries, or returns the id already
	 * recorded for this value.
	 */
	private String addDictionaryObject(StructNode structNode, HashMap<Class<?>, TypeEntry> typeEntries, HashMap<String, Class<?>> typeFieldMap, HashMap<Object, String> structMap, Object value, Map<String, Object> map) {
		String dictionaryId = structMap.get(value);
		if (dictionaryId != null) return dictionaryId;
		dictionaryId = "d" + (structures.size() + 1);
		// The id is recorded before the entries are filled, so a map that contains itself,
		// directly or indirectly, resolves to this same id instead of recursing without end.
		structMap.put(value, dictionaryId);
		final StructureDefinition structDef = new StructureDefinition();
		structDef.source = value;
		structures.put(dictionaryId, structDef);
		final Map<String, IEditorConfigurationBuilder.TagMetadata> metadata = lookupTagMetadata(value);
		for (final Map.Entry<String, Object> fieldMapEntry : map.entrySet()) {
			final SchemaNode cn = structNode.children.get(fieldMapEntry.getKey());
			// Keys that already have a real node on the caller's struct are not repeated, and null
			// values are skipped because they have no class.
			if (cn != null && cn != placeholderStruct) continue;
			final Class<?> pt = resolveActualType((fieldMapEntry.getValue() != null) ? fieldMapEntry.getValue().getClass() : null, metadata, fieldMapEntry.getKey());
			if (pt == null) continue;
			final String typeId = TypeEntry.getOrCreateFromValue(typeEntries, pt, null, fieldMapEntry.getValue(), this);
			// getOrCreateFromValue has just created or found this entry, so it is present here.
			final TypeEntry tmp = typeEntries.get(pt);
			SchemaNode node = (tmp.primitive) ? PrimitiveNode.of(typeId) : StructNode.of(typeId);
			applyTagMetadata(node, metadata, fieldMapEntry.getKey());
			structDef.fields.put(fieldMapEntry.getKey(), resolveNode(node, fieldMapEntry.getValue(), typeEntries, typeFieldMap, structMap));
		}
		return dictionaryId;
	}

	@SuppressWarnings("unchecked")
	private SchemaNode resolveNode(SchemaNode node, Object value, HashMap<Class<?>, TypeEntry> typeEntries, HashMap<String, Class<?>> typeFieldMap, HashMap<Object, String> structMap) {
		String dictionaryId;
		if (node == null && value != null) {
			value = unwrapOption(value);
			if (value == null) return null;
			node = new StructNode();
			dictionaryId = structMap.get(value);
			if (dictionaryId != null) {
				((StructNode) node).id = dictionaryId;
			} else if (value instanceof ResultSet) {
				final ResultSet rs = (ResultSet) value;
				try {
					((StructNode) node).id = addTableFromMetadata(typeEntries, typeFieldMap, rs.getMetaData());
				} catch (SQLException ignored) {
				}
			} else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
				final Map<Object, Object> m = (Map<Object, Object>) value;
				final HashMap<String, Object> map = new HashMap<>();
				for (final Map.Entry<Object, Object> entry : m.entrySet()) {
					if (entry.getKey() instanceof String) {
						map.put((String) entry.getKey(), entry.getValue());
					}
				}
				((StructNode) node).id = addDictionaryObject(((StructNode) node), typeEntries, typeFieldMap, structMap, value, map);
			} else if (value instanceof scala.collection.Map<?, ?> && !((scala.collection.Map<?, ?>) value).isEmpty()) {
				final scala.collection.Map<Object, Object> m = (scala.collection.Map<Object, Object>) value;
				final HashMap<String, Object> map = new HashMap<>();
				final scala.collection.Iterator<Object> it = m.keys().iterator();
				while (it.hasNext()) {
					final Object key = unwrapOption(it.next());
					if (key instanceof String) {
						final scala.Option<?> keyVal = m.get(key);
						map.put((String) key, keyVal.isDefined() ? keyVal.get() : null);
					}
				}
				((StructNode) node).id = addDictionaryObject(((StructNode) node), typeEntries, typeFieldMap, structMap, value, map);
			} else {
				final TypeEntry tmp = typeEntries.get(value.getClass());
				if (tmp != null) {
					((StructNode) node).id = tmp.id;
				}
			}
			if (((StructNode) node).id == null) {
				return null;
			}
		}
		return node;
	}

	/**
	 * Writes each child as an element whose n attribute holds the member name. A child that cannot
	 * be serialized is written as an empty s element when useDummy is set, so the name still
	 * appears; otherwise it is dropped.
	 */
	private static void appendChildElements(Map<String, SchemaNode> children, org.w3c.dom.Element parent, boolean useDummy) {
		for (final Map.Entry<String, SchemaNode> entry : children.entrySet()) {
			org.w3c.dom.Element e = toXmlElement(entry.getValue(), parent.getOwnerDocument());
			if (e == null) {
				if (useDummy) {
					e = parent.getOwnerDocument().createElement("s");
				} else {
					continue;
				}
			}
			e.setAttribute("n", entry.getKey());
			parent.appendChild(e);
		}
	}

	/**
	 * Serialization uses p for a primitive, whose text is the type id and whose e attribute holds
	 * a non-empty example. It uses c for a collection, holding the element node and an optional m
	 * element of collection members, and s for a struct with an optional id. A wrapper whose
	 * element cannot be serialized yields null. A wrapper with no target, such as the placeholder,
	 * yields an empty c element. ACTIVE status and empty category or description are left out,
	 * keeping the XML small.
	 */
	private static org.w3c.dom.Element toXmlElement(SchemaNode node, org.w3c.dom.Document doc) {
		org.w3c.dom.Element e;
		if (node instanceof PrimitiveNode) {
			final PrimitiveNode primitiveNode = (PrimitiveNode) node;
			e = doc.createElement("p");
			if (primitiveNode.example != null && primitiveNode.example.length() > 0) {
				e.setAttribute("e", primitiveNode.example);
			}
			e.setTextContent(primitiveNode.typeId);
		} else if (node instanceof WrapperNode) {
			final WrapperNode wrapperNode = (WrapperNode) node;
			e = doc.createElement("c");
			if (wrapperNode.target != null) {
				final org.w3c.dom.Element c = toXmlElement(wrapperNode.target, doc);
				if (c == null) return null;
				e.appendChild(c);
				if (wrapperNode.children.size() > 0) {
					final org.w3c.dom.Element children = doc.createElement("m");
					e.appendChild(children);
					appendChildElements(wrapperNode.children, children, false);
				}
			}
		} else if (node instanceof StructNode) {
			final StructNode structNode = (StructNode) node;
			e = doc.createElement("s");
			if (structNode.id != null && structNode.id.length() > 0) {
				e.setAttribute("id", structNode.id);
			}
			appendChildElements(structNode.children, e, true);
		} else {
			return null;
		}
		if (node.status != null && node.status != IEditorConfigurationBuilder.TagStatus.ACTIVE) {
			e.setAttribute("s", node.status.valueToString);
		}
		if (node.category != null && node.category.length() > 0) {
			e.setAttribute("c", node.category);
		}
		if (node.description != null && node.description.length() > 0) {
			e.setAttribute("d", node.description);
		}
		return e;
	}

	/**
	 * Loads through the current thread's context class loader. Every failure, including a null
	 * loader, is ignored, so the type is simply not registered.
	 */
	private final static void registerPrimitiveClass(String className, PrimitiveType type) {
		try {
			Class<?> c = Thread.currentThread().getContextClassLoader().loadClass(className);
			primitiveTypes.put(c, PrimitiveDefinition.of(type));
		} catch (NoClassDefFoundError ex) {
		} catch (ClassNotFoundException ex) {
		} catch (Throwable ex) {
		}
	}

	/**
	 * Only the primitive wrappers listed here are mapped; any other class, including void, comes
	 * back unchanged. Character is not in primitiveTypes, so char members still resolve to
	 * nothing.
	 */
	private static Class<?> boxType(Class<?> primitive) {
		if (!primitive.isPrimitive()) return primitive;
		if (primitive == Boolean.TYPE) return Boolean.class;
		if (primitive == Integer.TYPE) return Integer.class;
		if (primitive == Long.TYPE) return Long.class;
		if (primitive == Float.TYPE) return Float.class;
		if (primitive == Double.TYPE) return Double.class;
		if (primitive == Short.TYPE) return Short.class;
		if (primitive == Byte.TYPE) return Byte.class;
		if (primitive == Character.TYPE) return Character.class;
		return primitive;
	}

	/**
	 * Records, for a primitive type, every public instance member whose type is itself a
	 * primitive; an enum type found here is registered on the fly as STRING. Each method also gets
	 * a bean-style alias that shares its node: getName becomes name, getX becomes x, getURL stays
	 * URL because its rest is all upper case, and a boolean isEmpty becomes empty. typeId holds
	 * the member's class name for now; toSchemaElement later replaces it with a p id.
	 */
	private final static void registerClassMethods(Class<?> k, PrimitiveDefinition pd) {
		final Method[] methods = k.getMethods();
		Arrays.sort(methods, methodNameComparator);
		for (final Method m : methods) {
			if (m.getParameterTypes().length != 0 || objectMethodNames.contains(m.getName()) || m.getName().contains("$") || m.getName().startsWith("__") || m.getReturnType().equals(Void.TYPE) || !Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) || Modifier.isNative(m.getModifiers()))
				continue;
			// booleanValue would only repeat the Boolean itself.
			if (Boolean.class.equals(k) && "booleanValue".equals(m.getName())) continue;
			Class<?> type = boxType(m.getReturnType());
			boolean isNumber;
			// Conversion methods of numeric types are dropped, so a Number does not list members
			// such as intValue.
			if ((isNumber = Number.class.isAssignableFrom(k)) && numberMethodNames.contains(m.getName()))
				continue;
			boolean found;
			if (!(found = primitiveTypes.containsKey(type)) && type.isEnum()) {
				final PrimitiveDefinition enumDefinition = PrimitiveDefinition.of(PrimitiveType.STRING);
				primitiveTypes.put(type, enumDefinition);
				found = true;
			}
			if (!found) continue;
			PrimitiveNode pn = PrimitiveNode.of(type.getName());
			// A Deprecated annotation takes precedence. Otherwise toString, and for numbers abs,
			// negate, signum or toPlainString, are marked INACTIVE.
			pn.status = (m.getAnnotation(Deprecated.class) != null) ? IEditorConfigurationBuilder.TagStatus.DEPRECATED : (inactiveObjectMethods.contains(m.getName()) || (isNumber && bigDecimalMethodNames.contains(m.getName())) ? IEditorConfigurationBuilder.TagStatus.INACTIVE : IEditorConfigurationBuilder.TagStatus.ACTIVE);
			pd.members.put(m.getName(), pn);
			String camelCaseName, fieldName = m.getName();
			if (fieldName.startsWith("get") && fieldName.length() > 3) {
				final String rest = fieldName.substring(3);
				camelCaseName = (fieldName.length() <= 4 || !rest.equals(rest.toUpperCase())) ? (Character.toLowerCase(fieldName.charAt(3)) + fieldName.substring(4)) : rest;
			} else if (fieldName.startsWith("is") && fieldName.length() > 2 && m.getReturnType().equals(Boolean.TYPE)) {
				final String rest = fieldName.substring(2);
				camelCaseName = (fieldName.length() <= 3 || !rest.equals(rest.toUpperCase())) ? (Character.toLowerCase(fieldName.charAt(2)) + fieldName.substring(3)) : rest;
			} else {
				camelCaseName = fieldName;
			}
			// No alias is added when the name has no get or is prefix.
			if (camelCaseName.equals(m.getName())) continue;
			pd.members.put(camelCaseName, pn);
		}
		// Public instance fields are added under their own names, with no alias, using the same
		// type and status rules as methods.
		for (final Field field : k.getFields()) {
			if (objectMethodNames.contains(field.getName()) || !Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers()) || Modifier.isNative(field.getModifiers()))
				continue;
			Class<?> type = boxType(field.getType());
			boolean found;
			if (!(found = primitiveTypes.containsKey(type)) && type.isEnum()) {
				final PrimitiveDefinition enumDefinition = PrimitiveDefinition.of(PrimitiveType.STRING);
				primitiveTypes.put(type, enumDefinition);
				found = true;
			}
			if (!found) continue;
			PrimitiveNode pn = PrimitiveNode.of(type.getName());
			pn.status = (field.getAnnotation(Deprecated.class) != null) ? IEditorConfigurationBuilder.TagStatus.DEPRECATED : (inactiveObjectMethods.contains(field.getName()) ? IEditorConfigurationBuilder.TagStatus.INACTIVE : IEditorConfigurationBuilder.TagStatus.ACTIVE);
			pd.members.put(field.getName(), pn);
		}
	}


	/**
	 * Synchronized because the one static Cipher is shared by every builder and a Cipher cannot be
	 * used from several threads at once. It encrypts only the 32-byte AES key and the 16-byte IV,
	 * both small enough for a single RSA operation.
	 */
	private static synchronized String encryptSchemaKey(byte[] pk) throws BadPaddingException, IllegalBlockSizeException {
		if (rsaCipher == null) throw new RuntimeException("Unable to create schema due to encryption setup problems");
		return Base64.encode(rsaCipher.doFinal(pk));
	}

	public final org.w3c.dom.Element toSchemaElement(javax.xml.parsers.DocumentBuilder db, javax.xml.transform.TransformerFactory transformerFactory) {
		try {
			final org.w3c.dom.Document doc = db.newDocument();
			// Analysis runs only when collectors are pending. A call with none left re-serializes
			// the primitives, structures and entries built earlier.
			if (!collectors.isEmpty()) {
				final HashMap<Class<?>, TypeEntry> typeEntries = new HashMap<>();
				final HashMap<String, String> typeFieldMap = new HashMap<>();
				final HashMap<String, Class<?>> primitiveMap = new HashMap<>();
				final HashMap<Object, String> structMap = new HashMap<>();

				// Every registered primitive class gets its p id first, in registry order.
				// typeFieldMap maps a class name to that id, and primitiveMap maps a class name to
				// the class, which addTableFromMetadata uses for column types. The bare definition
				// that the TypeEntry constructor stored is replaced with a copy of the static one,
				// including its members.
				for (Map.Entry<Class<?>, PrimitiveDefinition> e : primitiveTypes.entrySet()) {
					String id = TypeEntry.getOrCreate(typeEntries, e.getKey(), this);
					typeFieldMap.put(e.getKey().getName(), id);
					primitives.put(id, e.getValue().copy());
					primitiveMap.put(e.getKey().getName(), e.getKey());
				}
				// Member type ids still hold class names from registerClassMethods; here they are
				// rewritten to p ids, for example java.lang.String to p1. Only the copies are
				// changed, so the static definitions keep their class names for other builders.
				for (Map.Entry<String, PrimitiveDefinition> e : primitives.entrySet()) {
					for (Map.Entry<String, PrimitiveNode> pe : e.getValue().members.entrySet()) {
						pe.getValue().typeId = typeFieldMap.get(pe.getValue().typeId);
					}
				}

				// Object entries for each root's value type are created up front. For a collection
				// root, the class of its first non-null element is used instead.
				for (ValueCollector c : collectors) {
					if (c.valueClass == null) continue;
					if (c.declaredType != null) {
						final Object firstObj = findFirstValue(c.value);
						if (firstObj != null) {
							TypeEntry.getOrCreateFromValue(typeEntries, firstObj.getClass(), collectMemberTypes(firstObj.getClass()), firstObj, this);
						}
					} else {
						TypeEntry.getOrCreateFromValue(typeEntries, c.valueClass, c.valueTypes, c.value, this);
					}
				}

				// Creating an entry can queue more unresolved classes, so the pass repeats until
				// one pass leaves the set the same size. Containers are skipped because they never
				// get a structure.
				int oldCount;
				do {
					oldCount = pendingClasses.size();
					for (final Class<?> clazz : pendingClasses.toArray(new Class[0])) {
						if (typeEntries.containsKey(clazz) || isContainerType(clazz)) continue;
						TypeEntry.getOrCreateFromValue(typeEntries, clazz, null, null, this);
					}
				} while (oldCount != pendingClasses.size());

				// Each collector becomes one root entry: a wrapper around the element struct for
				// collections, or a plain struct otherwise.
				for (ValueCollector c : collectors) {
					ContainerNode root;
					if (c.declaredType != null) {
						final StructNode structNode = new StructNode();
						assignStructValue(structNode, typeEntries, primitiveMap, structMap, c, findFirstValue(c.value));
						final WrapperNode wrapper = WrapperNode.of(structNode);
						root = wrapper;
						fillStruct(typeEntries, c, wrapper, structNode);
					} else {
						final StructNode structNode = new StructNode();
						assignStructValue(structNode, typeEntries, primitiveMap, structMap, c, c.value);
						root = structNode;
					}
					entries.add(root);
				}

				// A second fixed-point pass fills the members of structures created for pending
				// classes, which can in turn queue further classes.
				do {
					oldCount = pendingClasses.size();
					for (final Class<?> clazz : pendingClasses.toArray(new Class[0])) {
						TypeEntry tmp;
						StructureDefinition sd;
						if ((tmp = typeEntries.get(clazz)) == null || (sd = structures.get(tmp.id)) == null) continue;
						fillStructMembers(sd, Collections.emptyMap(), typeEntries, structMap, primitiveMap, clazz);
					}
				} while (oldCount != pendingClasses.size());

				// A primitive is pruned when nothing references it (useCount 0); registration
				// above does not count as a use. A pruned type is kept anyway if a kept primitive
				// lists it as a member type. For example, an unused Integer survives when String
				// is kept and has an int member such as length. Members of primitives that are
				// already unused save nothing.
				HashSet<String> unused = new HashSet<>();
				for (Map.Entry<Class<?>, TypeEntry> e : typeEntries.entrySet()) {
					if (e.getValue().useCount == 0 && e.getValue().primitive) unused.add(typeFieldMap.get(e.getKey().getName()));
				}
				for (Map.Entry<String, PrimitiveDefinition> e : primitives.entrySet()) {
					if (unused.contains(e.getKey())) continue;
					for (Map.Entry<String, PrimitiveNode> pe : e.getValue().members.entrySet()) unused.remove(pe.getValue().typeId);
				}
				for (String s : unused) primitives.remove(s);

				// Clearing the collectors makes later calls skip analysis and reuse the built
				// maps.
				collectors.clear();
			}

			org.w3c.dom.Element schemaEl = doc.createElement("schema");
			if (primitives.size() > 0) {
				org.w3c.dom.Element primitivesEl = doc.createElement("primitives");
				for (Map.Entry<String, PrimitiveDefinition> e : primitives.entrySet()) {
					org.w3c.dom.Element pel;
					// Each primitive becomes an element named by its p id. The t attribute holds
					// the kind's numeric code and is omitted for UNKNOWN.
					primitivesEl.appendChild(pel = doc.createElement(e.getKey()));
					if (e.getValue().type != null && e.getValue().type != PrimitiveType.UNKNOWN) pel.setAttribute("t", e.getValue().type.xmlName);
					if (e.getValue().description != null && e.getValue().description.length() > 0) pel.setAttribute("d", e.getValue().description);

					for (Map.Entry<String, PrimitiveNode> children : e.getValue().members.entrySet()) {
						PrimitiveNode pn = children.getValue();
						org.w3c.dom.Element cel;
						// Members become child elements named by the member name, with id holding
						// the member's p id.
						pel.appendChild(cel = doc.createElement(children.getKey()));
						if (pn.typeId != null && pn.typeId.length() > 0) cel.setAttribute("id", pn.typeId);
						if (pn.description != null && pn.description.length() > 0) cel.setAttribute("d", pn.description);
						if (pn.example != null && pn.example.length() > 0) cel.setAttribute("e", pn.example);
						if (pn.category != null && pn.category.length() > 0) cel.setAttribute("c", pn.category);
						if (pn.status != IEditorConfigurationBuilder.TagStatus.ACTIVE) cel.setAttribute("s", pn.status.valueToString);
					}
				}
				schemaEl.appendChild(primitivesEl);
			}
			if (structures.size() > 0) {
				org.w3c.dom.Element structuresEl = doc.createElement("structures");
				for (Map.Entry<String, StructureDefinition> e : structures.entrySet()) {
					org.w3c.dom.Element sel;
					structuresEl.appendChild(sel = doc.createElement(e.getKey()));
					// Structures use their id as the element name, and the t attribute is written
					// only for non-object kinds, such as tables.
					if (e.getValue().kind != null && e.getValue().kind != StructureKind.OBJECT) sel.setAttribute("t", e.getValue().kind.xmlName);
					if (e.getValue().description != null && e.getValue().description.length() > 0) sel.setAttribute("d", e.getValue().description);
					appendChildElements(e.getValue().fields, sel, true);
				}
				schemaEl.appendChild(structuresEl);
			}
			if (entries.size() > 0) {
				org.w3c.dom.Element entriesEl = doc.createElement("entries");
				for (final ContainerNode e : entries) {
					org.w3c.dom.Element el = toXmlElement(e, doc);
					if (el != null) entriesEl.appendChild(el);
				}
				schemaEl.appendChild(entriesEl);
			}
			// An empty schema is returned as plain XML, without compression or encryption.
			if (!schemaEl.hasChildNodes()) return schemaEl;

			// The transformer writes compact UTF-8 XML with no declaration, into a gzip stream.
			final javax.xml.transform.Transformer t = transformerFactory.newTransformer();
			t.setOutputProperty("encoding", "UTF-8");
			t.setOutputProperty("method", "xml");
			t.setOutputProperty("indent", "no");
			t.setOutputProperty("omit-xml-declaration", "yes");

			ByteArrayOutputStream bToSend = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bToSend);
			t.transform(new javax.xml.transform.dom.DOMSource(schemaEl), new javax.xml.transform.stream.StreamResult(gos));
			// Closing writes the gzip trailer; the byte array is incomplete until it does.
			gos.close();

			// the gzipped schema is encrypted with a fresh AES key; the key and IV are encrypted with the RSA public key
			final KeyGenerator kgen = KeyGenerator.getInstance("AES");
			// A new 256-bit AES key is generated for every schema. The cipher is given no IV, so
			// in encrypt mode it generates a random one, which is read back below.
			kgen.init(256, secureRandom);
			final SecretKey skey = kgen.generateKey();
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(skey.getEncoded(), "AES"));

			// The text is the Base64 AES-CBC ciphertext. k holds the RSA-encrypted key and v the
			// RSA-encrypted IV, both as Base64.
			org.w3c.dom.Element el = doc.createElement("schema");
			el.setTextContent(Base64.encode(cipher.doFinal(bToSend.toByteArray())));
			el.setAttribute("k", encryptSchemaKey(skey.getEncoded()));
			el.setAttribute("v", encryptSchemaKey(cipher.getIV()));
			return el;
		} catch (final Exception e) {
			// Checked failures from XML, gzip or crypto are rethrown unchecked, so callers do not
			// declare them.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Ties one Java class to one schema id. primitive is fixed at construction by whether the
	 * class is in primitiveTypes. useCount counts lookups after creation and starts at zero; the
	 * pruning step relies on that.
	 */
	static final class TypeEntry {
		private Class<?> javaType;
		public final String id;
		public final boolean primitive;
		public int useCount;

		/**
		 * Construction has side effects: it adds a bare primitive definition or an empty object
		 * structure to the builder. The id is derived from that map's current size.
		 */
		private TypeEntry(final Class<?> class1, EditorSchemaBuilder builder) {
			javaType = class1;
			final PrimitiveDefinition pd;
			if ((pd = primitiveTypes.get(class1)) != null) {
				id = "p" + (builder.primitives.size() + 1);
				builder.primitives.put(id, PrimitiveDefinition.of(pd.type));
				primitive = true;
			} else {
				id = "o" + (builder.structures.size() + 1);
				builder.structures.put(id, new StructureDefinition());
				primitive = false;
			}
		}

		/**
		 * An existing entry counts one use. A newly created entry starts at zero uses and gets no
		 * fields filled.
		 */
		public static String getOrCreate(HashMap<Class<?>, TypeEntry> typeEntries, Class<?> valueClass, EditorSchemaBuilder builder) {
			TypeEntry ret;
			if ((ret = typeEntries.get(valueClass)) != null) {
				ret.useCount++;
			} else {
				typeEntries.put(valueClass, ret = new TypeEntry(valueClass, builder));
			}
			return ret.id;
		}

		/**
		 * Like getOrCreate, but a new entry records key as its structure's source and gets its
		 * fields filled. When valueTypes is null, they are reflected from the class.
		 */
		public static String getOrCreateFromValue(HashMap<Class<?>, TypeEntry> typeEntries, Class<?> valueClass, Map<String, Class<?>> valueTypes, Object key, EditorSchemaBuilder builder) {
			TypeEntry ret;
			if ((ret = typeEntries.get(valueClass)) != null) {
				ret.useCount++;
			} else {
				typeEntries.put(valueClass, ret = new TypeEntry(valueClass, builder));
				StructureDefinition structDef = builder.structures.get(ret.id);
				structDef.source = key;
				if (valueTypes == null) valueTypes = builder.collectMemberTypes(valueClass);
				fillFields(structDef, valueClass, typeEntries, valueTypes, builder);
			}
			return ret.id;
		}

		/**
		 * Adds a node for each member name in alphabetical order, so field order does not depend
		 * on map or reflection order. Filtered names and names the structure already has are
		 * skipped. An unresolved type is stored as a null field and its class is queued in
		 * pendingClasses. A resolved node gets metadata, or the name-based status rules when no
		 * metadata matched.
		 */
		public static void fillFields(StructureDefinition structDef, Class<?> valueClass, HashMap<Class<?>, TypeEntry> typeEntries, Map<String, Class<?>> valueTypes, EditorSchemaBuilder builder) {
			Map<String, IEditorConfigurationBuilder.TagMetadata> metadata = builder.lookupTagMetadata(valueClass);
			final boolean isScalaCollection = scala.collection.Iterable.class.isAssignableFrom(valueClass);
			final boolean isCollection = isScalaCollection || valueClass.isArray() || Iterable.class.isAssignableFrom(valueClass);
			final String[] keys = valueTypes.keySet().toArray(new String[0]);
			Arrays.sort(keys);
			for (final String key : keys) {
				if (key.contains("$") || key.startsWith("__") || objectMethodNames.contains(key) || (isCollection && collectionMethodNames.contains(key))
						|| (isScalaCollection && scalaCollectionMethodNames.contains(key)) || structDef.fields.containsKey(key)) continue;
				if (builder.hasDeclaredMember(valueClass, key)) continue;
				final Class<?> c = resolveActualType(valueTypes.get(key), metadata, key);
				final SchemaNode node = resolveTypeNode(c, typeEntries);
				structDef.fields.put(key, node);
				if (node == null) {
					builder.pendingClasses.add(c);
				} else if (!applyTagMetadata(node, metadata, key)) {
					markTagStatus(valueClass, isScalaCollection, isCollection, key, node);
				}
			}
		}
	}


	/**
	 * Records what one render step saw for a single value: its class and member types, its map
	 * keys with their first non-null values, ResultSet metadata or its declared collection type.
	 * It also holds one child collector per member. Being an inner class, it uses the builder's
	 * separator and pathBuilder.
	 */
	final class ValueCollector implements RenderContext {
		final Object value;
		public final Map<String, ValueCollector> children;
		public final boolean indexed;
		public Class<?> valueClass;
		public Map<String, Class<?>> valueTypes;
		public LinkedHashMap<String, Object> valueMap;
		private HashSet<String> pendingKeys;
		public ResultSetMetaData metaData;
		public Class<?> declaredType;
		public Map<String, Class<?>> declaredFields;
		private EditorSchemaBuilder owner;

		ValueCollector(Object value, boolean indexed) {
			this.owner = EditorSchemaBuilder.this;
			this.children = new LinkedHashMap<>();
			this.value = value;
			this.indexed = indexed;
		}

		@Override
		public final void setValueClass(Class<?> valueClass, Map<String, Class<?>> valueTypes) {
			// The first call wins, so later renders of the same member do not change the recorded
			// type.
			if (this.valueClass != null) return;
			this.valueClass = valueClass;
			this.valueTypes = valueTypes;
		}

		@Override
		public final void setKeys(Set<?> keys) {
			valueMap = new LinkedHashMap<>(keys.size());
			for (final Object key : keys) {
				if (key instanceof String) {
					valueMap.put((String) key, null);
				}
			}
			pendingKeys = new HashSet<>(valueMap.keySet());
		}

		@Override
		public final void fillFromMap(Map<String, Object> map) {
			if (pendingKeys.isEmpty()) return;
			boolean found = false;
			for (final String key : pendingKeys) {
				Object v = map.get(key);
				if (v != null) {
					valueMap.put(key, v);
					found = true;
				}
			}
			if (!found) return;
			pendingKeys.clear();
			for (final Map.Entry<String, Object> entry : valueMap.entrySet()) {
				if (entry.getValue() == null) pendingKeys.add(entry.getKey());
			}
		}

		@Override
		public final void fillFromScalaMap(scala.collection.Map<String, Object> map) {
			if (pendingKeys.isEmpty()) return;
			boolean found = false;
			for (final String key : pendingKeys) {
				scala.Option<Object> v = map.get(key);
				if (!v.isEmpty()) {
					Object vObj = v.get();
					if (vObj != null) {
						valueMap.put(key, vObj);
						found = true;
					}
				}
			}
			if (!found) return;
			pendingKeys.clear();
			for (final Map.Entry<String, Object> entry : valueMap.entrySet()) {
				if (entry.getValue() == null) pendingKeys.add(entry.getKey());
			}
		}

		@Override
		public final void setMetaData(ResultSetMetaData metaData) {
			this.metaData = metaData;
		}

		@Override
		public final void setDeclaredType(Class<?> declaredType, Map<String, Class<?>> declaredFields) {
			this.declaredType = declaredType;
			this.declaredFields = declaredFields;
		}

		@Override
		public final RenderContext addChild(String name, Object value, String[] joinNames) {
			String key = name;
			if (joinNames != null) {
				owner.pathBuilder.setLength(0);
				owner.pathBuilder.append(name);
				for (int i = 0; i < joinNames.length; i++) {
					owner.pathBuilder.append(owner.separator);
					owner.pathBuilder.append(joinNames[i]);
				}
				key = owner.pathBuilder.toString();
			}
			ValueCollector c = owner.new ValueCollector(value, (joinNames != null));
			children.put(key, c);
			return c;
		}
	}


	/**
	 * The numeric code, as a decimal string, is written as the t attribute of a primitive.
	 */
	public static enum PrimitiveType {
		UNKNOWN(0), STRING(1), NUMBER(2), BOOLEAN(3), DATE(4), IMAGE(5), XML(6), SVG(7), LINK(8);

		private int code;
		final String xmlName;

		private PrimitiveType(int code) {
			this.code = code;
			this.xmlName = Integer.toString(code);
		}
	}

	/**
	 * OBJECT is the default and is not written; TABLE is written as t="1".
	 */
	public static enum StructureKind {
		OBJECT(0), TABLE(1);

		private int code;
		final String xmlName;

		private StructureKind(int code) {
			this.code = code;
			this.xmlName = Integer.toString(code);
		}
	}


	/**
	 * Status starts as ACTIVE, which the XML omits; only other statuses are written.
	 */
	public static abstract class SchemaNode implements Cloneable {
		public String description;
		public String category;
		public IEditorConfigurationBuilder.TagStatus status = IEditorConfigurationBuilder.TagStatus.ACTIVE;

		@Override
		public abstract Object clone();
	}


	public static final class PrimitiveNode extends SchemaNode {
		/**
		 * Normally a p id. Inside registerClassMethods and the static definitions, it holds a
		 * class name instead.
		 */
		public String typeId;
		public String example;

		@Override
		public final Object clone() {
			return copy();
		}

		public final static PrimitiveNode of(String typeId) {
			final PrimitiveNode r = new PrimitiveNode();
			r.typeId = typeId;
			return r;
		}

		/**
		 * Returns a separate node carrying every field, so it can be changed without touching the
		 * original.
		 */
		public final PrimitiveNode copy() {
			final PrimitiveNode r = new PrimitiveNode();
			r.typeId = typeId;
			r.category = category;
			r.description = description;
			r.example = example;
			r.status = status;
			return r;
		}
	}


	public static abstract class ContainerNode extends SchemaNode {
		/**
		 * Insertion-ordered, so children are written to XML in the order they were added.
		 */
		public final Map<String, SchemaNode> children = new LinkedHashMap<>();
	}


	public static final class PrimitiveDefinition implements Cloneable {
		public String description;
		public PrimitiveType type = PrimitiveType.UNKNOWN;
		public Map<String, PrimitiveNode> members = new LinkedHashMap<>();

		@Override
		public final Object clone() {
			return copy();
		}

		public final static PrimitiveDefinition of(PrimitiveType type) {
			final PrimitiveDefinition r = new PrimitiveDefinition();
			r.type = type;
			return r;
		}

		/**
		 * Member nodes are copied one by one. A name and its bean alias share one node in the
		 * source, but become two separate nodes in the copy.
		 */
		public final PrimitiveDefinition copy() {
			final PrimitiveDefinition r = new PrimitiveDefinition();
			r.description = description;
			r.type = type;
			for (final Map.Entry<String, PrimitiveNode> entry : members.entrySet()) {
				r.members.put(entry.getKey(), entry.getValue().copy());
			}
			return r;
		}
	}


	public static final class StructureDefinition implements Cloneable {
		public StructureKind kind = StructureKind.OBJECT;
		public String description;
		public final Map<String, SchemaNode> fields = new LinkedHashMap<>();
		/**
		 * The value the structure was built from, used to read unrendered members. It is transient
		 * and not copied by clone.
		 */
		public transient Object source;

		@Override
		public final Object clone() {
			final StructureDefinition s = new StructureDefinition();
			s.kind = kind;
			s.description = description;
			for (final Map.Entry<String, SchemaNode> entry : fields.entrySet()) {
				s.fields.put(entry.getKey(), (SchemaNode) entry.getValue().clone());
			}
			return s;
		}
	}


	public static final class StructNode extends ContainerNode {
		/**
		 * The key of a structure in structures; it stays null while unresolved.
		 */
		public String id;

		@Override
		public final Object clone() {
			final StructNode r = new StructNode();
			r.id = id;
			r.category = category;
			r.description = description;
			r.status = status;
			for (final Map.Entry<String, SchemaNode> entry : children.entrySet()) {
				r.children.put(entry.getKey(), (SchemaNode) entry.getValue().clone());
			}
			return r;
		}

		public final static StructNode of(String id) {
			final StructNode r = new StructNode();
			r.id = id;
			return r;
		}
	}


	public static final class WrapperNode extends ContainerNode {
		/**
		 * The element type's node. children hold the members of the collection itself.
		 */
		public SchemaNode target;

		@Override
		public final Object clone() {
			final WrapperNode r = new WrapperNode();
			r.category = category;
			r.description = description;
			r.status = status;
			r.target = (SchemaNode) target.clone();
			for (final Map.Entry<String, SchemaNode> entry : children.entrySet()) {
				r.children.put(entry.getKey(), (SchemaNode) entry.getValue().clone());
			}
			return r;
		}

		public final static WrapperNode of(SchemaNode target) {
			final WrapperNode r = new WrapperNode();
			r.target = target;
			return r;
		}
	}
}
