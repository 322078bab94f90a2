package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.Option;
import scala.collection.Iterator;
import scala.collection.Seq;

final class SchemaBuilder {
    private static final LinkedHashMap<Class<?>, PrimitiveInfo> primitiveTypes = new LinkedHashMap<Class<?>, PrimitiveInfo>();
    public final LinkedHashMap<String, PrimitiveInfo> primitives = new LinkedHashMap<String, PrimitiveInfo>();
    public final LinkedHashMap<String, StructureInfo> structures = new LinkedHashMap<String, StructureInfo>();
    private ArrayList<ContainerNode> entries = new ArrayList<ContainerNode>();
    final ArrayList<ValueDescriptor> descriptors = new ArrayList<ValueDescriptor>();
    private final HashMap<String, ArrayList<Class<?>>> memberOwners;
    private final boolean aliasNames;
    private final EditorConfigurationBuilder.MetadataProvider metadataProvider;
    private final char separator;
    private final HashSet<Class<?>> pendingClasses = new HashSet<Class<?>>();
    private final StringBuilder buffer = new StringBuilder();
    private static final ConcurrentHashMap<Class<?>, HashMap<String, Class<?>>> sharedMemberTypeCache = new ConcurrentHashMap<Class<?>, HashMap<String, Class<?>>>();
    private final HashMap<Class<?>, HashMap<String, Class<?>>> memberTypeCache = new HashMap<Class<?>, HashMap<String, Class<?>>>();
    private static final Map<String, EditorConfigurationBuilder.TagMetadata> emptyMetadata = new LinkedHashMap<String, EditorConfigurationBuilder.TagMetadata>();
    private final HashMap<Object, Object> lookupCache = new HashMap<Object, Object>();
    private static final Map.Entry<String, Node2>[] EMPTY_ENTRIES = new Map.Entry[0];
    private static final StructureRef unknownRef = new StructureRef();
    private static final CollectionNode unknownCollection = new CollectionNode();
    private static final Comparator<Method> METHOD_NAME_ORDER = (a, b) -> a.getName().compareTo(b.getName());
    private static final Cipher rsaCipher;
    private static final HashSet<String> excludedNames = new HashSet<String>();
    private static final HashMap<Class<?>, HashSet<String>> excludedMembersByClass = new HashMap<Class<?>, HashSet<String>>();
    private static final HashSet<String> objectMemberNames = new HashSet<String>();
    private static final HashSet<String> collectionMemberNames = new HashSet<String>();
    private static final HashSet<String> iteratorMemberNames = new HashSet<String>();
    private static final HashSet<String> scalaMemberNames = new HashSet<String>();
    private static final HashSet<String> numberMemberNames = new HashSet<String>();
    private static final HashSet<String> decimalInactiveNames = new HashSet<String>();
    private static final HashSet<String> optionalMemberNames = new HashSet<String>();
    private static final HashSet<String> collectionInactiveNames = new HashSet<String>();
    private static final SecureRandom random;

    static {
        final BigInteger modulus = new BigInteger(1, Base64.decode("tV7PxTj1dNbRNPcC34K/d1hcgiX2t6Ck612ang7zmVI2BfUhhWfWV+tFt6S/MGuBDYiYybFkknpwxhxxSWKjW/QIwLRahat2/P2KrmB0iEj/3z68hsSbDFR+t1ywyoHQBMHB5UD3u/H9Tbm5h734ezRoAk+bm0HQPmNwtfbbNjsR0RMRYa/GD4ikCae1MwQ3ISB9IOyNAZwrez3Sh776q52XNFHlgOZgz/MBTaBZXTuqcZVVqRFplUbS6bqeDR+Mx8vd0zRTEItoMMe9+iTOCAhWBS9s9dn71y3HWELAaW61Hh6jGJ8sEAXj2RcWqAyhoSbWnHKd5E7QAB0o9B/pCB2GhO4uyzxEKHIS9jsVOhDMmlSC3o3krL9H4SGr62TCvqXVx23pYdwjPycZOYIkFRTD/3ibDgpnFXRy3e16+fTDGJJ+uTzG7n7IE+MaW389DP4jTyy7t7UJje2ERCH3coD7Hbl6iZNG7pOyovpOCdfVbsAnErHns2CTDNVWjycLIZuwXRrc7ytztMw+31foPiVYPjC6MEZ6cLZQq9PSnp3ZKn2qSFoimR8rmtqMyG8UR5JQvc8sHZl7AuDfKTioJJ2Ss/OkdOjBviQm6X53cFXIOZ9jzTJNxmmsGLyzeI481vGzqATA4A6qPHEzL+E7S6cuLi7vQCiA9A9Q9/xagC8="));
        final BigInteger publicExponent = new BigInteger(new byte[] { 1, 0, 1 });
        final RSAPublicKeySpec rsaKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
        Cipher cipher = null;
        try {
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            final PublicKey pub = factory.generatePublic(rsaKeySpec);
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(1, pub);
        }
        catch (Exception ex) {
            final PrintStream err = System.err;
            if (err != null) {
                err.println("Error setting up Templater Editor encryption");
            }
            cipher = null;
        }
        rsaCipher = cipher;
        SchemaBuilder.excludedNames.add("toString");
        SchemaBuilder.excludedMembersByClass.put(String.class, new HashSet<String>(Arrays.asList("intern", "isBlank", "strip", "stripLeading", "stripTrailing", "stripIndent", "translateEscapes")));
        SchemaBuilder.excludedMembersByClass.put(LocalDate.class, new HashSet<String>(Arrays.asList("getEra")));
        SchemaBuilder.objectMemberNames.add("clone");
        SchemaBuilder.objectMemberNames.add("hashCode");
        SchemaBuilder.objectMemberNames.add("getClass");
        SchemaBuilder.objectMemberNames.add("notify");
        SchemaBuilder.objectMemberNames.add("notifyAll");
        SchemaBuilder.objectMemberNames.add("wait");
        SchemaBuilder.objectMemberNames.add("class");
        SchemaBuilder.objectMemberNames.add("productIterator");
        SchemaBuilder.objectMemberNames.add("productPrefix");
        SchemaBuilder.objectMemberNames.add("productArity");
        SchemaBuilder.objectMemberNames.add("productElementNames");
        SchemaBuilder.collectionMemberNames.add("clear");
        SchemaBuilder.collectionMemberNames.add("listIterator");
        SchemaBuilder.collectionMemberNames.add("iterator");
        SchemaBuilder.collectionMemberNames.add("toArray");
        SchemaBuilder.collectionMemberNames.add("stream");
        SchemaBuilder.collectionMemberNames.add("spliterator");
        SchemaBuilder.collectionMemberNames.add("parallelStream");
        SchemaBuilder.scalaMemberNames.add("values");
        SchemaBuilder.scalaMemberNames.add("keys");
        SchemaBuilder.scalaMemberNames.add("keySet");
        SchemaBuilder.scalaMemberNames.add("empty");
        SchemaBuilder.scalaMemberNames.add("toIterable");
        SchemaBuilder.scalaMemberNames.add("toSeq");
        SchemaBuilder.scalaMemberNames.add("companion");
        SchemaBuilder.scalaMemberNames.add("repr");
        SchemaBuilder.scalaMemberNames.add("seq");
        SchemaBuilder.scalaMemberNames.add("parCombiner");
        SchemaBuilder.scalaMemberNames.add("thisCollection");
        SchemaBuilder.scalaMemberNames.add("toTraversable");
        SchemaBuilder.scalaMemberNames.add("view");
        SchemaBuilder.scalaMemberNames.add("toBuffer");
        SchemaBuilder.scalaMemberNames.add("lift");
        SchemaBuilder.scalaMemberNames.add("newBuilder");
        SchemaBuilder.scalaMemberNames.add("iterator");
        SchemaBuilder.scalaMemberNames.add("keysIterator");
        SchemaBuilder.scalaMemberNames.add("valuesIterator");
        SchemaBuilder.scalaMemberNames.add("head");
        SchemaBuilder.scalaMemberNames.add("toIterator");
        SchemaBuilder.scalaMemberNames.add("toStream");
        SchemaBuilder.scalaMemberNames.add("init");
        SchemaBuilder.scalaMemberNames.add("reversed");
        SchemaBuilder.scalaMemberNames.add("reverse");
        SchemaBuilder.scalaMemberNames.add("reverseIterator");
        SchemaBuilder.scalaMemberNames.add("writeReplace");
        SchemaBuilder.scalaMemberNames.add("tail");
        SchemaBuilder.scalaMemberNames.add("last");
        SchemaBuilder.scalaMemberNames.add("toList");
        SchemaBuilder.scalaMemberNames.add("toIndexedSeq");
        SchemaBuilder.scalaMemberNames.add("toVector");
        SchemaBuilder.scalaMemberNames.add("genericBuilder");
        SchemaBuilder.scalaMemberNames.add("par");
        SchemaBuilder.scalaMemberNames.add("mkString");
        SchemaBuilder.scalaMemberNames.add("toSet");
        SchemaBuilder.scalaMemberNames.add("headOption");
        SchemaBuilder.scalaMemberNames.add("lastOption");
        SchemaBuilder.scalaMemberNames.add("hasDefiniteSize");
        SchemaBuilder.scalaMemberNames.add("tails");
        SchemaBuilder.scalaMemberNames.add("inits");
        SchemaBuilder.scalaMemberNames.add("nonEmpty");
        SchemaBuilder.scalaMemberNames.add("isTraversableAgain");
        SchemaBuilder.scalaMemberNames.add("traversableAgain");
        SchemaBuilder.scalaMemberNames.add("serialVersionUID");
        SchemaBuilder.scalaMemberNames.add("sizeHintIfCheap");
        SchemaBuilder.scalaMemberNames.add("stringPrefix");
        SchemaBuilder.scalaMemberNames.add("canBuildFrom");
        SchemaBuilder.scalaMemberNames.add("ReusableCBF");
        SchemaBuilder.scalaMemberNames.add("indices");
        SchemaBuilder.scalaMemberNames.add("distinct");
        SchemaBuilder.scalaMemberNames.add("permutations");
        SchemaBuilder.scalaMemberNames.add("tl");
        SchemaBuilder.scalaMemberNames.add("zipWithIndex");
        SchemaBuilder.scalaMemberNames.add("iterableFactory");
        SchemaBuilder.scalaMemberNames.add("mapFactory");
        SchemaBuilder.scalaMemberNames.add("className");
        SchemaBuilder.scalaMemberNames.add("collectionClassName");
        SchemaBuilder.scalaMemberNames.add("knownSize");
        SchemaBuilder.scalaMemberNames.add("newSpecificBuilder");
        SchemaBuilder.scalaMemberNames.add("elementWise");
        SchemaBuilder.scalaMemberNames.add("sizeIs");
        SchemaBuilder.scalaMemberNames.add("lengthIs");
        SchemaBuilder.scalaMemberNames.add("coll");
        SchemaBuilder.scalaMemberNames.add("next");
        SchemaBuilder.scalaMemberNames.add("hasNext");
        SchemaBuilder.scalaMemberNames.add("duplicate");
        SchemaBuilder.scalaMemberNames.add("buffered");
        SchemaBuilder.scalaMemberNames.add("nextOption");
        SchemaBuilder.iteratorMemberNames.add("next");
        SchemaBuilder.iteratorMemberNames.add("hasNext");
        SchemaBuilder.iteratorMemberNames.add("hasMoreElements");
        SchemaBuilder.iteratorMemberNames.add("nextElement");
        SchemaBuilder.optionalMemberNames.add("empty");
        SchemaBuilder.optionalMemberNames.add("isEmpty");
        SchemaBuilder.numberMemberNames.add("byteValue");
        SchemaBuilder.numberMemberNames.add("shortValue");
        SchemaBuilder.numberMemberNames.add("intValue");
        SchemaBuilder.numberMemberNames.add("longValue");
        SchemaBuilder.numberMemberNames.add("floatValue");
        SchemaBuilder.numberMemberNames.add("doubleValue");
        SchemaBuilder.numberMemberNames.add("byteValueExact");
        SchemaBuilder.numberMemberNames.add("shortValueExact");
        SchemaBuilder.numberMemberNames.add("intValueExact");
        SchemaBuilder.numberMemberNames.add("longValueExact");
        SchemaBuilder.numberMemberNames.add("toBigInteger");
        SchemaBuilder.numberMemberNames.add("toBigIntegerExact");
        SchemaBuilder.numberMemberNames.add("plus");
        SchemaBuilder.numberMemberNames.add("unscaledValue");
        SchemaBuilder.numberMemberNames.add("precision");
        SchemaBuilder.numberMemberNames.add("scale");
        SchemaBuilder.numberMemberNames.add("ulp");
        SchemaBuilder.numberMemberNames.add("toEngineeringString");
        SchemaBuilder.numberMemberNames.add("stripTrailingZeros");
        SchemaBuilder.numberMemberNames.add("nextProbablePrime");
        SchemaBuilder.numberMemberNames.add("getLowestSetBit");
        SchemaBuilder.numberMemberNames.add("bitCount");
        SchemaBuilder.numberMemberNames.add("bitLength");
        SchemaBuilder.numberMemberNames.add("toLongExact");
        SchemaBuilder.numberMemberNames.add("toShortExact");
        SchemaBuilder.numberMemberNames.add("toByteExact");
        SchemaBuilder.numberMemberNames.add("rounded");
        SchemaBuilder.numberMemberNames.add("isExactFloat");
        SchemaBuilder.numberMemberNames.add("isExactDouble");
        SchemaBuilder.numberMemberNames.add("isBinaryFloat");
        SchemaBuilder.numberMemberNames.add("isBinaryDouble");
        SchemaBuilder.numberMemberNames.add("isDecimalFloat");
        SchemaBuilder.numberMemberNames.add("isDecimalDouble");
        SchemaBuilder.numberMemberNames.add("toBigInt");
        SchemaBuilder.numberMemberNames.add("bigDecimal");
        SchemaBuilder.numberMemberNames.add("toDouble");
        SchemaBuilder.numberMemberNames.add("toFloat");
        SchemaBuilder.numberMemberNames.add("toShort");
        SchemaBuilder.numberMemberNames.add("toByte");
        SchemaBuilder.numberMemberNames.add("toLong");
        SchemaBuilder.numberMemberNames.add("toInt");
        SchemaBuilder.numberMemberNames.add("toIntExact");
        SchemaBuilder.numberMemberNames.add("unifiedPrimitiveHashcode");
        SchemaBuilder.numberMemberNames.add("isWhole");
        SchemaBuilder.numberMemberNames.add("isValidInt");
        SchemaBuilder.numberMemberNames.add("isValidChar");
        SchemaBuilder.numberMemberNames.add("isValidShort");
        SchemaBuilder.numberMemberNames.add("isValidByte");
        SchemaBuilder.numberMemberNames.add("isValidFloat");
        SchemaBuilder.numberMemberNames.add("isValidDouble");
        SchemaBuilder.numberMemberNames.add("isValidLong");
        SchemaBuilder.numberMemberNames.add("underlying");
        SchemaBuilder.numberMemberNames.add("sign");
        SchemaBuilder.decimalInactiveNames.add("toPlainString");
        SchemaBuilder.decimalInactiveNames.add("abs");
        SchemaBuilder.decimalInactiveNames.add("signum");
        SchemaBuilder.decimalInactiveNames.add("negate");
        SchemaBuilder.primitiveTypes.put(String.class, PrimitiveInfo.withType(PrimitiveKind.STRING));
        SchemaBuilder.primitiveTypes.put(Boolean.class, PrimitiveInfo.withType(PrimitiveKind.BOOLEAN));
        SchemaBuilder.primitiveTypes.put(Date.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(ImageInfo.class, PrimitiveInfo.withType(PrimitiveKind.IMAGE));
        SchemaBuilder.primitiveTypes.put(Element.class, PrimitiveInfo.withType(PrimitiveKind.XML));
        SchemaBuilder.primitiveTypes.put(Document.class, PrimitiveInfo.withType(PrimitiveKind.SVG));
        final Class<?>[] numbers = { Number.class, Integer.class, Long.class, Float.class, Double.class, Short.class, Byte.class, BigDecimal.class, BigInteger.class };
        for (final Class<?> cls : numbers) {
            SchemaBuilder.primitiveTypes.put(cls, PrimitiveInfo.withType(PrimitiveKind.NUMBER));
        }
        registerPrimitive("scala.math.BigDecimal", PrimitiveKind.NUMBER);
        registerPrimitive("scala.math.BigInt", PrimitiveKind.NUMBER);
        registerPrimitive("org.joda.time.DateTime", PrimitiveKind.DATE);
        registerPrimitive("org.joda.time.LocalDate", PrimitiveKind.DATE);
        registerPrimitive("org.joda.time.LocalDateTime", PrimitiveKind.DATE);
        SchemaBuilder.primitiveTypes.put(LocalDate.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(LocalDateTime.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(OffsetDateTime.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(ZonedDateTime.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(URI.class, PrimitiveInfo.withType(PrimitiveKind.LINK));
        SchemaBuilder.primitiveTypes.put(URL.class, PrimitiveInfo.withType(PrimitiveKind.LINK));
        SchemaBuilder.primitiveTypes.put(OptionalDouble.class, PrimitiveInfo.withType(PrimitiveKind.NUMBER));
        SchemaBuilder.primitiveTypes.put(OptionalInt.class, PrimitiveInfo.withType(PrimitiveKind.NUMBER));
        SchemaBuilder.primitiveTypes.put(OptionalLong.class, PrimitiveInfo.withType(PrimitiveKind.NUMBER));
        SchemaBuilder.primitiveTypes.put(java.sql.Date.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(Timestamp.class, PrimitiveInfo.withType(PrimitiveKind.DATE));
        SchemaBuilder.primitiveTypes.put(File.class, PrimitiveInfo.withType(PrimitiveKind.EMBEDDED_DOCUMENT));
        SchemaBuilder.primitiveTypes.put(UUID.class, PrimitiveInfo.withType(PrimitiveKind.STRING));
        for (final Class<?> type : SchemaBuilder.primitiveTypes.keySet().toArray(new Class[0])) {
            describePrimitive(type, SchemaBuilder.primitiveTypes.get(type));
        }
        random = new SecureRandom();
    }

    public SchemaBuilder() {
        this(null, true, null, '\u0000');
    }

    public SchemaBuilder(final HashSet<Member> members, final boolean aliasNames, final EditorConfigurationBuilder.MetadataProvider metadataProvider, final char separator) {
        super();
        this.aliasNames = aliasNames;
        if (members != null && !members.isEmpty()) {
            this.memberOwners = new HashMap<String, ArrayList<Class<?>>>();
            for (final Member member : members) {
                ArrayList<Class<?>> owners = this.memberOwners.get(member.getName());
                if (owners == null) {
                    this.memberOwners.put(member.getName(), owners = new ArrayList<Class<?>>());
                }
                owners.add(member.getDeclaringClass());
            }
        }
        else {
            this.memberOwners = null;
        }
        this.metadataProvider = metadataProvider;
        this.separator = separator;
    }

    private HashMap<String, Class<?>> collectMemberTypes(final Class<?> type) {
        final HashMap<String, Class<?>> cached = (this.memberOwners == null) ? SchemaBuilder.sharedMemberTypeCache.get(type) : null;
        if (cached != null) {
            return cached;
        }
        final HashMap<String, Class<?>> existing = this.memberTypeCache.get(type);
        if (existing != null) {
            return existing;
        }
        final HashMap<String, Class<?>> members = new HashMap<String, Class<?>>();
        final boolean isScalaIterator = scala.collection.Iterable.class.isAssignableFrom(type) || Iterator.class.isAssignableFrom(type);
        final boolean isJavaIterator = java.util.Iterator.class.isAssignableFrom(type) || Enumeration.class.isAssignableFrom(type);
        final boolean isScalaIterable = Iterable.class.isAssignableFrom(type) || java.util.Iterator.class.isAssignableFrom(type) || Enumeration.class.isAssignableFrom(type) || type.isArray() || isScalaIterator;
        for (final Field field : type.getFields()) {
            final String name = field.getName();
            if (!Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers()) && !name.contains("$") && !name.startsWith("__") && !this.isExcluded(type, name)) {
                members.put(name, field.getType());
            }
        }
        for (final Method method : type.getMethods()) {
            final String name = method.getName();
            if (!Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && !name.contains("$") && !name.startsWith("__") && method.getParameterTypes().length == 0 && !method.getReturnType().equals(Void.TYPE) && !this.isExcluded(type, name) && !SchemaBuilder.objectMemberNames.contains(name) && !isIgnoredName(name, isScalaIterable, isJavaIterator, isScalaIterator) && (!"toString".equals(name) || method.getDeclaringClass() != Object.class)) {
                members.put(name, method.getReturnType());
            }
        }
        if (this.memberOwners == null) {
            SchemaBuilder.sharedMemberTypeCache.put(type, members);
        }
        this.memberTypeCache.put(type, members);
        return members;
    }

    private static void applyDeprecationStatus(final Class<?> model, final boolean isScalaCollectionAccess, final boolean isScalaOption, final String name, final Node2 node) {
        if (node == SchemaBuilder.unknownRef || node == SchemaBuilder.unknownCollection) {
            return;
        }
        if (isDeprecatedMember(model, name)) {
            node.status = EditorConfigurationBuilder.TagStatus.DEPRECATED;
        }
        else if (SchemaBuilder.excludedNames.contains(name)) {
            node.status = EditorConfigurationBuilder.TagStatus.INACTIVE;
        }
        else if (isScalaOption && SchemaBuilder.optionalMemberNames.contains(name)) {
            node.status = EditorConfigurationBuilder.TagStatus.INACTIVE;
        }
        else if (isScalaCollectionAccess && SchemaBuilder.collectionInactiveNames.contains(name)) {
            node.status = EditorConfigurationBuilder.TagStatus.INACTIVE;
        }
    }

    private boolean isExcluded(final Class<?> model, final String name) {
        if (this.memberOwners == null || model == null) {
            return false;
        }
        final ArrayList<Class<?>> owners = this.memberOwners.get(name);
        if (owners == null) {
            return false;
        }
        for (final Class<?> cls : owners) {
            if (cls.isAssignableFrom(model) || model.isAssignableFrom(cls)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, EditorConfigurationBuilder.TagMetadata> lookupMetadata(final Object value) {
        if (this.metadataProvider == null || value == null) {
            return SchemaBuilder.emptyMetadata;
        }
        final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.metadataProvider.lookup(value);
        if (metadata != null) {
            return metadata;
        }
        return SchemaBuilder.emptyMetadata;
    }

    private Object findFirstValue(final Object value) {
        if (value instanceof Iterable) {
            for (final Object obj : (Iterable<?>)value) {
                final Object unwrapped = Utils.unwrap(obj);
                if (unwrapped != null) {
                    return unwrapped;
                }
            }
        }
        else if (value instanceof java.util.Iterator) {
            final Object cached = this.lookupCache.get(value);
            if (cached != null) {
                return cached;
            }
            final java.util.Iterator i = (java.util.Iterator)value;
            while (i.hasNext()) {
                final Object unwrapped2 = Utils.unwrap(i.next());
                if (unwrapped2 != null) {
                    this.lookupCache.put(value, unwrapped2);
                    return unwrapped2;
                }
            }
        }
        else if (value instanceof Enumeration) {
            final Object cached = this.lookupCache.get(value);
            if (cached != null) {
                return cached;
            }
            final Enumeration e = (Enumeration)value;
            while (e.hasMoreElements()) {
                final Object unwrapped2 = Utils.unwrap(e.nextElement());
                if (unwrapped2 != null) {
                    this.lookupCache.put(value, unwrapped2);
                    return unwrapped2;
                }
            }
        }
        else if (value instanceof scala.collection.Iterable) {
            final Iterator i2 = ((scala.collection.Iterable)value).iterator();
            while (i2.hasNext()) {
                final Object unwrapped = Utils.unwrap(i2.next());
                if (unwrapped != null) {
                    return unwrapped;
                }
            }
        }
        else if (value instanceof Iterator) {
            final Object cached = this.lookupCache.get(value);
            if (cached != null) {
                return cached;
            }
            final Iterator i2 = (Iterator)value;
            while (i2.hasNext()) {
                final Object unwrapped2 = Utils.unwrap(i2.next());
                if (unwrapped2 != null) {
                    this.lookupCache.put(value, unwrapped2);
                    return unwrapped2;
                }
            }
        }
        else if (value != null && value.getClass().isArray()) {
            for (int len = Array.getLength(value), i3 = 0; i3 < len; ++i3) {
                final Object obj = Utils.unwrap(Array.get(value, i3));
                if (obj != null) {
                    return obj;
                }
            }
        }
        return null;
    }

    private static Object readProperty(final Object source, final String memberName) {
        if (source == null) {
            return null;
        }
        if (source instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>)source;
            if (map.containsKey(memberName)) {
                return Utils.unwrap(map.get(memberName));
            }
        }
        else if (source instanceof scala.collection.Map) {
            final Option<?> mv = ((scala.collection.Map)source).get(memberName);
            if (mv.isDefined()) {
                return Utils.unwrap(mv.get());
            }
        }
        final Class<?> type = source.getClass();
        try {
            final Method method = type.getMethod(memberName, (Class<?>[])new Class[0]);
            return Utils.unwrap(method.invoke(source, new Object[0]));
        }
        catch (Throwable ex) {
            try {
                final Field field = type.getField(memberName);
                return Utils.unwrap(field.get(source));
            }
            catch (Throwable ex2) {
                return null;
            }
        }
    }

    private static Class<?> resolveType(final Class<?> memberType, final Map<String, EditorConfigurationBuilder.TagMetadata> metadata, final String memberName) {
        if (metadata.isEmpty()) {
            return memberType;
        }
        final EditorConfigurationBuilder.TagMetadata tagMetadata = metadata.get(memberName);
        Class<?> t = (tagMetadata != null && tagMetadata.actualType != null) ? tagMetadata.actualType : memberType;
        if (t != null && t.isPrimitive()) {
            t = toBoxedType(t);
        }
        return t;
    }

    private static boolean applyMetadata(final Node2 node, final Map<String, EditorConfigurationBuilder.TagMetadata> metadata, final String memberName) {
        if (isSentinel(node) || metadata.isEmpty()) {
            return false;
        }
        final EditorConfigurationBuilder.TagMetadata memberMetadata = metadata.get(memberName);
        if (memberMetadata == null) {
            return false;
        }
        node.status = memberMetadata.status;
        if (node instanceof PrimitiveNode) {
            final PrimitiveNode p = (PrimitiveNode)node;
            p.example = ((memberMetadata.example != null) ? memberMetadata.example : p.example);
        }
        node.description = ((memberMetadata.description != null) ? memberMetadata.description : node.description);
        node.category = ((memberMetadata.category != null) ? memberMetadata.category : node.category);
        return true;
    }

    private static boolean isDeprecatedMember(final Class<?> model, final String name) {
        try {
            final Method m = model.getMethod(name, (Class<?>[])new Class[0]);
            final int modifiers = m.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isNative(modifiers)) {
                return m.getAnnotation(Deprecated.class) != null;
            }
        }
        catch (Throwable ex) {}
        try {
            final Field f = model.getField(name);
            final int modifiers2 = f.getModifiers();
            if (Modifier.isPublic(modifiers2) && !Modifier.isStatic(modifiers2) && !Modifier.isNative(modifiers2)) {
                return f.getAnnotation(Deprecated.class) != null;
            }
        }
        catch (Throwable t) {}
        return false;
    }

    private static boolean isContainerType(final Class<?> type) {
        return scala.collection.Iterable.class.isAssignableFrom(type) || Iterator.class.isAssignableFrom(type) || type.isArray() || Option.class.isAssignableFrom(type) || Optional.class.equals(type) || OptionalDouble.class.equals(type) || OptionalInt.class.equals(type) || OptionalLong.class.equals(type) || Iterable.class.isAssignableFrom(type) || java.util.Iterator.class.isAssignableFrom(type) || ResultSet.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type) || scala.collection.Map.class.isAssignableFrom(type);
    }

    private static boolean isMapType(final Class<?> type) {
        return ResultSet.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type) || scala.collection.Map.class.isAssignableFrom(type);
    }

    private void populateStructure(final HashMap<Class<?>, TypeSlot> classToStructure, final ValueDescriptor desc, final CollectionNode collection, final StructureRef structure) {
        final StructureInfo structureInfo = (structure.structureName != null) ? this.structures.get(structure.structureName) : null;
        final Class<?> cls = (desc.value != null) ? desc.value.getClass() : null;
        final boolean isScalaCollectionAccess = cls != null && (scala.collection.Iterable.class.isAssignableFrom(cls) || Iterator.class.isAssignableFrom(cls));
        final boolean isScalaOption = cls != null && (java.util.Iterator.class.isAssignableFrom(cls) || Enumeration.class.isAssignableFrom(cls));
        final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(desc.value);
        for (final Map.Entry<String, Class<?>> entry : desc.memberTypes.entrySet()) {
            final String memberName = entry.getKey();
            if (!memberName.contains("$") && !memberName.startsWith("__") && !SchemaBuilder.objectMemberNames.contains(memberName) && !isIgnoredName(memberName, true, isScalaOption, isScalaCollectionAccess)) {
                if (structureInfo == null || !structureInfo.members.containsKey(memberName)) {
                    Node2 memberNode = structure.children.get(memberName);
                    if (memberNode != null) {
                        structure.children.remove(memberName);
                    }
                    else {
                        memberNode = this.buildNode(entry.getValue(), classToStructure);
                    }
                    applyMetadata(memberNode, metadata, memberName);
                    collection.children.put(memberName, (memberNode != null) ? memberNode : SchemaBuilder.unknownRef);
                    if (!isSentinel(memberNode) && memberNode.status == EditorConfigurationBuilder.TagStatus.ACTIVE) {
                        if (SchemaBuilder.excludedNames.contains(memberName) || SchemaBuilder.optionalMemberNames.contains(memberName) || (isScalaCollectionAccess && SchemaBuilder.collectionInactiveNames.contains(memberName))) {
                            memberNode.status = EditorConfigurationBuilder.TagStatus.INACTIVE;
                        }
                    }
                }
            }
        }
        for (final Map.Entry<String, ValueDescriptor> entry2 : desc.children.entrySet()) {
            applyMetadata(structure.children.get(entry2.getKey()), metadata, entry2.getKey());
        }
    }

    private Node2 buildNode(final Class<?> type, final HashMap<Class<?>, TypeSlot> classToStructure) {
        if (type == null) {
            return null;
        }
        TypeSlot slot = classToStructure.get(toBoxedType(type));
        if (slot != null) {
            ++slot.refCount;
            return slot.toNode();
        }
        if (isMapType(type)) {
            return null;
        }
        if (type.isArray()) {
            final Class<?> elementType = type.getComponentType();
            if (elementType != type && elementType != Object.class && !SchemaBuilder.primitiveTypes.containsKey(elementType)) {
                final Node2 node = this.buildNode(elementType, classToStructure);
                if (!isSentinel(node)) {
                    return CollectionNode.wrap(node);
                }
            }
        }
        boolean isJavaIterable = java.util.Iterator.class.isAssignableFrom(type);
        isJavaIterable = (isJavaIterable || Iterable.class.isAssignableFrom(type) || Enumeration.class.isAssignableFrom(type));
        final boolean isCollection = Collection.class.isAssignableFrom(type) || type.isArray();
        final boolean isScalaIterable = scala.collection.Iterable.class.isAssignableFrom(type) || Iterator.class.isAssignableFrom(type);
        if (isCollection || isJavaIterable || isScalaIterable) {
            return SchemaBuilder.unknownCollection;
        }
        final String typeName = type.getName();
        if ("java.lang.Object".equals(typeName) || "scala.Option".equals(typeName) || "java.util.Optional".equals(typeName)) {
            return SchemaBuilder.unknownRef;
        }
        final String name = TypeSlot.getOrCreateName(classToStructure, type, null, null, this);
        return StructureRef.withStructureName(name);
    }

    private static boolean isSentinel(final Node2 node) {
        return node == null || node == SchemaBuilder.unknownRef || node == SchemaBuilder.unknownCollection;
    }

    private void populateStructure(final StructureRef structure, final HashMap<Class<?>, TypeSlot> classToStructure, final HashMap<String, Class<?>> classesByName, final NameRegistry nameRegistry, final ValueDescriptor desc, final Object source) {
        final String knownName = nameRegistry.nameOf(source);
        if (knownName != null) {
            structure.structureName = knownName;
            return;
        }
        final String previousName = structure.structureName;
        String structureName;
        if (desc.resultSetMetadata != null) {
            structureName = this.buildTable(classToStructure, classesByName, nameRegistry, desc.resultSetMetadata);
        }
        else if (desc.values != null) {
            structureName = this.buildDataStructure(structure, classToStructure, classesByName, nameRegistry, source, desc.values);
            if (desc.valueTypes != null && !desc.valueTypes.isEmpty()) {
                TypeSlot.populateFields(this.structures.get(structureName), desc.valueType, classToStructure, desc.valueTypes, this);
            }
        }
        else {
            structureName = previousName;
            if (desc.valueType != null && desc.valueTypes != null) {
                structureName = TypeSlot.getOrCreateName(classToStructure, desc.valueType, desc.valueTypes, source, this);
            }
            if (desc.values != null) {
                final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(source);
                final Class<?> sourceType = (source != null) ? source.getClass() : null;
                final boolean isScala = sourceType != null && (scala.collection.Iterable.class.isAssignableFrom(sourceType) || Iterator.class.isAssignableFrom(sourceType));
                final boolean isJavaIterator = sourceType != null && (java.util.Iterator.class.isAssignableFrom(sourceType) || Enumeration.class.isAssignableFrom(sourceType));
                final boolean isCollection = isScala || isJavaIterator || (sourceType != null && (sourceType.isArray() || Iterable.class.isAssignableFrom(sourceType)));
                for (final Map.Entry<String, Object> entry : desc.values.entrySet()) {
                    final Node2 existing = structure.children.get(entry.getKey());
                    if (!isSentinel(existing)) {
                        applyMetadata(existing, metadata, entry.getKey());
                        continue;
                    }
                    if (!SchemaBuilder.objectMemberNames.contains(entry.getKey()) && !isIgnoredName(entry.getKey(), isCollection, isJavaIterator, isScala)) {
                        final Object memberValue = Utils.unwrap(entry.getValue());
                        final Class<?> memberType = resolveType((memberValue != null) ? memberValue.getClass() : null, metadata, entry.getKey());
                        final Node2 memberNode = (memberType != null) ? this.buildNode(memberType, classToStructure) : null;
                        applyMetadata(memberNode, metadata, entry.getKey());
                        applyDeprecationStatus(memberType, isScala, isCollection, entry.getKey(), memberNode);
                        structure.children.put(entry.getKey(), this.buildNode(memberNode, memberValue, classToStructure, classesByName, nameRegistry));
                    }
                }
            }
            else if (desc.value != null && structureName == null) {
                final Object value = Utils.unwrap(desc.value);
                final Class<?> valueType = (value != null) ? value.getClass() : Object.class;
                if (value instanceof scala.collection.Iterable || value instanceof Iterator || valueType.isArray() || value instanceof Iterable || value instanceof java.util.Iterator || value instanceof Enumeration || value instanceof ResultSet || value instanceof Map) {
                    structureName = null;
                }
                else {
                    structureName = TypeSlot.getOrCreateName(classToStructure, valueType, null, value, this);
                }
            }
        }
        structure.structureName = structureName;
        if (source != null) {
            nameRegistry.putName(source, structureName);
        }
        if (structureName == null) {
            return;
        }
        final StructureInfo info = this.structures.get(structureName);
        if (info == null) {
            return;
        }
        if (source != null && info.source == null) {
            info.source = source;
            info.needsResolve = false;
        }
        final Class<?> sourceType = (source != null) ? source.getClass() : null;
        final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(source);
        for (final Map.Entry<String, ValueDescriptor> entry : desc.children.entrySet()) {
            final String key = entry.getKey();
            if (this.isExcluded(sourceType, key)) {
                continue;
            }
            final ValueDescriptor child = entry.getValue();
            final EditorConfigurationBuilder.TagStatus status = child.hasArgs ? EditorConfigurationBuilder.TagStatus.INACTIVE : EditorConfigurationBuilder.TagStatus.ACTIVE;
            if (child.valueClass != null) {
                final StructureRef element = new StructureRef();
                this.populateStructure(element, classToStructure, classesByName, nameRegistry, child, (child.sourceObject != null) ? child.sourceObject : this.findFirstValue(child.value));
                final CollectionNode collection = CollectionNode.wrap(element);
                collection.status = status;
                applyMetadata(collection, metadata, key);
                structure.children.put(key, collection);
                this.populateStructure(classToStructure, child, collection, element);
                final Node2 member = info.members.get(key);
                if (element.structureName != null && element.structureName.startsWith("o") && member instanceof CollectionNode) {
                    if (member != SchemaBuilder.unknownCollection && ((CollectionNode)member).child != null) {
                        continue;
                    }
                    info.members.put(key, CollectionNode.wrap(element));
                }
                continue;
            }
            if (child.resultSetMetadata != null) {
                final StructureRef table = new StructureRef();
                table.status = status;
                this.populateStructure(table, classToStructure, classesByName, nameRegistry, child, child.value);
                applyMetadata(table, metadata, key);
                structure.children.put(key, table);
                continue;
            }
            if (child.valueType == null && child.values == null) {
                String tableName = null;
                final Object value = Utils.unwrap(child.value);
                if (value instanceof ResultSet) {
                    final ResultSet rs = (ResultSet)value;
                    try {
                        tableName = this.buildTable(classToStructure, classesByName, nameRegistry, rs.getMetaData());
                    }
                    catch (SQLException ex) {}
                }
                else if (value instanceof Map) {
                    final Map map = (Map)value;
                    child.registerNames(map.keySet());
                    child.registerScalaValues(map);
                }
                else if (value instanceof scala.collection.Map) {
                    final scala.collection.Map map = (scala.collection.Map)value;
                    final LinkedHashSet<String> names = new LinkedHashSet<String>();
                    final Iterator keys = map.keys().iterator();
                    while (keys.hasNext()) {
                        final Object mapKey = Utils.unwrap(keys.next());
                        if (mapKey instanceof String) {
                            names.add((String)mapKey);
                        }
                    }
                    child.registerNames(names);
                    child.registerScalaCollection(map);
                }
                else {
                    TypeSlot valueSlot;
                    if (value != null && (valueSlot = classToStructure.get(resolveType(value.getClass(), this.lookupMetadata(value), key))) != null) {
                        ++valueSlot.refCount;
                        final Node2 member = info.members.get(key);
                        final Node2 current = structure.children.get(key);
                        final PrimitiveNode primitiveNode = (member instanceof PrimitiveNode) ? ((PrimitiveNode)member) : ((current instanceof PrimitiveNode) ? ((PrimitiveNode)current) : null);
                        final StructureRef structureRef = (member instanceof StructureRef) ? ((StructureRef)member) : ((current instanceof StructureRef) ? ((StructureRef)current) : null);
                        if ((primitiveNode == null && structureRef == null) || (primitiveNode != null && primitiveNode.typeName == null) || (structureRef != null && structureRef.structureName == null)) {
                            final Node2 node = valueSlot.toNode();
                            node.status = status;
                            structure.children.put(key, node);
                        }
                        continue;
                    }
                }
                final StructureRef ref = StructureRef.withStructureName(tableName);
                ref.status = status;
                applyMetadata(ref, metadata, key);
                if (ref.structureName == null) {
                    this.populateStructure(ref, classToStructure, classesByName, nameRegistry, child, child.value);
                    if (ref.structureName == null) {
                        continue;
                    }
                }
                if (isSentinel(info.members.get(key)) && isSentinel(structure.children.get(key))) {
                    structure.children.put(key, ref);
                }
                continue;
            }
            StructureRef childRef = null;
            final TypeSlot typeSlot = (child.valueType != null && child.values == null) ? classToStructure.get(child.valueType) : null;
            Node2 childNode;
            if (typeSlot != null && typeSlot.primitive) {
                childNode = PrimitiveNode.withTypeName(typeSlot.name);
            }
            else {
                childRef = new StructureRef();
                this.populateStructure(childRef, classToStructure, classesByName, nameRegistry, child, child.value);
                childNode = childRef;
            }
            childNode.status = status;
            applyMetadata(childNode, metadata, key);
            final Node2 existingMember = info.members.get(key);
            if (desc.valueTypes != null && desc.valueTypes.containsKey(key) && (desc.values == null || !desc.values.containsKey(key))) {
                info.members.put(key, isSentinel(existingMember) ? childNode : SchemaBuilder.unknownRef);
                continue;
            }
            if (existingMember != null && childRef == null && (!(existingMember instanceof PrimitiveNode) || typeSlot.name == null || typeSlot.name.equals(((PrimitiveNode)existingMember).typeName))) {
                continue;
            }
            structure.children.put(key, childNode);
        }
        this.linkStructure(info, structure.children, classToStructure, nameRegistry, classesByName, sourceType, source);
    }

    private void linkStructure(final StructureInfo structure, final Map<String, Node2> memberTypes, final HashMap<Class<?>, TypeSlot> classToStructure, final NameRegistry nameRegistry, final HashMap<String, Class<?>> classesByName, final Class<?> model, final Object fallbackValue) {
        if (model == null) {
            return;
        }
        final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(model);
        if (!structure.members.isEmpty()) {
            for (final String itemKey : structure.members.keySet().toArray(new String[0])) {
                if (!this.isExcluded(model, itemKey)) {
                    final Node2 structureNode = structure.members.get(itemKey);
                    final Node2 memberNode = memberTypes.get(itemKey);
                    if (isSentinel(structureNode) && isSentinel(memberNode)) {
                        final Object value = this.populateProperty(structure.members, structure.source, metadata, itemKey, classToStructure, classesByName, nameRegistry, memberNode);
                        if (value == null && fallbackValue != null && structure.source != fallbackValue) {
                            this.populateProperty(structure.members, fallbackValue, metadata, itemKey, classToStructure, classesByName, nameRegistry, memberNode);
                        }
                    }
                    else if (structureNode instanceof StructureRef) {
                        final StructureRef ref = (StructureRef)structureNode;
                        StructureInfo refInfo;
                        if (ref.structureName != null && (refInfo = this.structures.get(ref.structureName)) != null && refInfo.source == null) {
                            this.populateProperty(structure.members, structure.source, metadata, itemKey, classToStructure, classesByName, nameRegistry, ref);
                        }
                    }
                    else if (structureNode instanceof CollectionNode) {
                        final CollectionNode collection = (CollectionNode)structureNode;
                        if (collection.child instanceof StructureRef && ((StructureRef)collection.child).structureName != null) {
                            final String refName = ((StructureRef)collection.child).structureName;
                            StructureInfo refInfo;
                            if ((refInfo = this.structures.get(refName)) != null && refInfo.source == null) {
                                final Object value = readProperty((fallbackValue != null) ? fallbackValue : structure.source, itemKey);
                                refInfo.source = this.findFirstValue(value);
                                refInfo.needsResolve = true;
                            }
                        }
                    }
                }
            }
        }
        if (!memberTypes.isEmpty()) {
            for (final String itemKey : memberTypes.keySet().toArray(new String[0])) {
                if (!this.isExcluded(model, itemKey)) {
                    final Node2 memberNode2 = memberTypes.get(itemKey);
                    if (isSentinel(memberNode2)) {
                        this.populateProperty(memberTypes, structure.source, metadata, itemKey, classToStructure, classesByName, nameRegistry, null);
                    }
                }
            }
        }
        if (structure.source != null || structure.members.isEmpty()) {
            return;
        }
        final HashMap<String, Class<?>> memberTypeMap = this.collectMemberTypes(model);
        for (final String itemKey : structure.members.keySet().toArray(new String[0])) {
            if (!this.isExcluded(model, itemKey)) {
                final Node2 structureNode = structure.members.get(itemKey);
                final Node2 memberNode = memberTypes.get(itemKey);
                if (isSentinel(structureNode) && isSentinel(memberNode)) {
                    final Class<?> memberType = memberTypeMap.get(itemKey);
                    if (memberType != null && (memberType.isArray() || !isContainerType(memberType))) {
                        final Class<?> resolvedType = resolveType(memberType, metadata, itemKey);
                        this.addMemberNode(structure.members, null, itemKey, structureNode, resolvedType, metadata, classToStructure, null);
                    }
                }
            }
        }
    }

    private Object populateProperty(final Map<String, Node2> structureMembers, final Object source, final Map<String, EditorConfigurationBuilder.TagMetadata> metadata, final String memberName, final HashMap<Class<?>, TypeSlot> classToStructure, final HashMap<String, Class<?>> classesByName, final NameRegistry nameRegistry, final Node2 memberNode) {
        if (source == null) {
            return null;
        }
        final Object value = readProperty(source, memberName);
        if (value == null) {
            final Class<?> sourceType = source.getClass();
            if (source instanceof scala.collection.Iterable || source instanceof Iterator || sourceType.isArray() || source instanceof Iterable || source instanceof java.util.Iterator || source instanceof Enumeration || source instanceof ResultSet || source instanceof Map) {
                return null;
            }
            final HashMap<String, Class<?>> sourceMembers = this.collectMemberTypes(sourceType);
            final Class<?> memberType = resolveType(sourceMembers.get(memberName), metadata, memberName);
            this.addMemberNode(structureMembers, null, memberName, memberNode, memberType, metadata, classToStructure, null);
        }
        else {
            final Node2 existing = structureMembers.get(memberName);
            if (value instanceof ResultSet) {
                final ResultSet rs = (ResultSet)value;
                try {
                    final StructureRef rsStructureName = new StructureRef();
                    rsStructureName.structureName = this.buildTable(classToStructure, classesByName, nameRegistry, rs.getMetaData());
                    applyMetadata(rsStructureName, metadata, memberName);
                    structureMembers.put(memberName, rsStructureName);
                }
                catch (SQLException sQLException) {}
            }
            else if (value instanceof Map) {
                final Map<?, ?> map = (Map<?, ?>)value;
                final LinkedHashMap<String, Object> mapValues = new LinkedHashMap<String, Object>();
                for (final Object key : map.keySet()) {
                    if (key instanceof String) {
                        mapValues.put((String)key, Utils.unwrap(map.get(key)));
                    }
                }
                final StructureRef mapStructure = new StructureRef();
                mapStructure.structureName = this.buildDataStructure(mapStructure, classToStructure, classesByName, nameRegistry, value, mapValues);
                applyMetadata(mapStructure, metadata, memberName);
                structureMembers.put(memberName, mapStructure);
            }
            else if (value instanceof scala.collection.Map) {
                final scala.collection.Map<?, ?> m = (scala.collection.Map<?, ?>)value;
                final LinkedHashMap<String, Object> mapValues = new LinkedHashMap<String, Object>();
                final Iterator keys = m.keys().iterator();
                while (keys.hasNext()) {
                    final Object key = keys.next();
                    if (key instanceof String) {
                        final Option<?> mv = ((scala.collection.Map)m).get(key);
                        mapValues.put((String)key, mv.isDefined() ? Utils.unwrap(mv.get()) : null);
                    }
                }
                final StructureRef scalaMapStructure = new StructureRef();
                scalaMapStructure.structureName = this.buildDataStructure(scalaMapStructure, classToStructure, classesByName, nameRegistry, value, mapValues);
                applyMetadata(scalaMapStructure, metadata, memberName);
                structureMembers.put(memberName, scalaMapStructure);
            }
            else if ((value instanceof Collection && !((Collection)value).isEmpty() || (value.getClass().isArray() && Array.getLength(value) > 0) || (value instanceof Seq && !((Seq)value).isEmpty())) && isSentinel(memberNode) && isSentinel(existing)) {
                final Object first = this.findFirstValue(value);
                if (first == null) {
                    return null;
                }
                final TypeSlot firstSlot = classToStructure.get(first.getClass());
                if (firstSlot != null) {
                    ++firstSlot.refCount;
                    TypeSlot elementSlot = firstSlot;
                    Node2 elementNode;
                    if (firstSlot.primitive) {
                        elementNode = PrimitiveNode.withTypeName(elementSlot.name);
                    }
                    else {
                        final String knownName = nameRegistry.nameOf(first);
                        if (knownName != null) {
                            elementNode = StructureRef.withStructureName(knownName);
                        }
                        else {
                            final StructureInfo slotStructure = this.structures.get(elementSlot.name);
                            if (slotStructure != null && slotStructure.incomplete) {
                                // an incomplete structure gets its own copy bound to this sample value
                                elementSlot = new TypeSlot(slotStructure, this);
                                this.structures.get(elementSlot.name).source = first;
                                nameRegistry.putName(first, elementSlot.name);
                            }
                            elementNode = StructureRef.withStructureName(elementSlot.name);
                        }
                    }
                    final CollectionNode collection = CollectionNode.wrap(elementNode);
                    applyMetadata(collection, metadata, memberName);
                    structureMembers.put(memberName, collection);
                }
                else {
                    final Node2 node = this.buildNode(null, first, classToStructure, classesByName, nameRegistry);
                    if (!isSentinel(node)) {
                        final CollectionNode collection = CollectionNode.wrap(node);
                        applyMetadata(collection, metadata, memberName);
                        structureMembers.put(memberName, collection);
                    }
                    else if (node == null) {
                        this.addMemberNode(structureMembers, first, memberName, memberNode, first.getClass(), metadata, classToStructure, Boolean.TRUE);
                    }
                }
            }
            else {
                final Class<?> valueType = resolveType(value.getClass(), metadata, memberName);
                this.addMemberNode(structureMembers, value, memberName, memberNode, valueType, metadata, classToStructure, Boolean.FALSE);
                if (memberNode instanceof StructureRef && memberNode != SchemaBuilder.unknownRef) {
                    final StructureRef ref = (StructureRef)memberNode;
                    StructureInfo refStructure;
                    if (ref.structureName != null && (refStructure = this.structures.get(ref.structureName)) != null && refStructure.source == null) {
                        refStructure.source = value;
                        refStructure.needsResolve = true;
                        this.linkStructure(refStructure, refStructure.members, classToStructure, nameRegistry, classesByName, valueType, null);
                    }
                }
            }
        }
        return value;
    }

    private void addMemberNode(final Map<String, Node2> structureMembers, final Object sourceValue, final String memberName, final Node2 emptyNode, final Class<?> memberType, final Map<String, EditorConfigurationBuilder.TagMetadata> metadata, final HashMap<Class<?>, TypeSlot> classToStructure, final Boolean isCollectionWrapped) {
        if (memberType == null) {
            return;
        }
        final TypeSlot slot = classToStructure.get(memberType);
        if (slot != null) {
            ++slot.refCount;
            final PrimitiveNode primitiveNode = (emptyNode instanceof PrimitiveNode) ? ((PrimitiveNode)emptyNode) : null;
            final StructureRef structureRef = (emptyNode instanceof StructureRef) ? ((StructureRef)emptyNode) : null;
            if ((primitiveNode == null && structureRef == null) || (primitiveNode != null && primitiveNode.typeName == null) || (structureRef != null && structureRef.structureName == null)) {
                final Node2 node = slot.toNode();
                applyMetadata(node, metadata, memberName);
                structureMembers.put(memberName, node);
            }
            return;
        }
        final boolean isArray = memberType.isArray();
        if (isContainerType(memberType) && !isArray) {
            return;
        }
        final Class<?> elementType = isArray ? memberType.getComponentType() : memberType;
        if (isMapType(elementType) || (elementType != memberType && isMapType(memberType))) {
            return;
        }
        final HashMap<String, Class<?>> memberFieldTypes = this.collectMemberTypes(elementType);
        if (memberFieldTypes.isEmpty()) {
            return;
        }
        String structureName;
        if (sourceValue != null || Boolean.TRUE.equals(isCollectionWrapped)) {
            structureName = TypeSlot.getOrCreateName(classToStructure, elementType, memberFieldTypes, sourceValue, this);
        }
        else {
            final TypeSlot elementSlot = TypeSlot.getOrCreateSlot(classToStructure, elementType, this);
            structureName = elementSlot.name;
            if (!elementSlot.primitive) {
                final StructureInfo refStructure = this.structures.get(elementSlot.name);
                TypeSlot.populateFields(refStructure, elementType, classToStructure, memberFieldTypes, this);
            }
        }
        final StructureRef memberStructureRef = StructureRef.withStructureName(structureName);
        final Node2 memberNodeRef = (!isArray && !Boolean.TRUE.equals(isCollectionWrapped)) ? memberStructureRef : CollectionNode.wrap(memberStructureRef);
        applyMetadata(memberNodeRef, metadata, memberName);
        structureMembers.put(memberName, memberNodeRef);
    }

    private String buildTable(final HashMap<Class<?>, TypeSlot> classToStructure, final HashMap<String, Class<?>> classesByName, final NameRegistry nameRegistry, final ResultSetMetaData meta) {
        final String existing = nameRegistry.nameOf(meta);
        if (existing != null) {
            return existing;
        }
        final String name = "t" + (this.structures.size() + 1);
        nameRegistry.putName(meta, name);
        final StructureInfo info = new StructureInfo();
        info.type = StructureKind.TABLE;
        this.structures.put(name, info);
        try {
            final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(meta);
            for (int i = 1; i <= meta.getColumnCount(); ++i) {
                final String columnName = meta.getColumnLabel(i);
                Class<?> columnType = classesByName.get(meta.getColumnClassName(i));
                columnType = resolveType(columnType, metadata, columnName);
                TypeSlot slot;
                if (columnType != null && columnType != Object.class) {
                    slot = TypeSlot.getOrCreateSlot(classToStructure, columnType, this);
                }
                else {
                    slot = null;
                }
                if (slot != null) {
                    final Node2 node = slot.toNode();
                    applyMetadata(node, metadata, columnName);
                    info.members.put(columnName, node);
                }
                else {
                    info.members.put(columnName, SchemaBuilder.unknownRef);
                }
            }
        }
        catch (SQLException ex) {
            info.description = "Unable to load metadata";
        }
        return name;
    }

    private String buildDataStructure(final StructureRef ref, final HashMap<Class<?>, TypeSlot> classToStructure, final HashMap<String, Class<?>> classesByName, final NameRegistry nameRegistry, final Object source, final Map<String, Object> values) {
        final String existing = nameRegistry.nameOf(source);
        if (existing != null) {
            return existing;
        }
        final String name = "d" + (this.structures.size() + 1);
        nameRegistry.putName(source, name);
        final StructureInfo structureInfo = new StructureInfo();
        structureInfo.source = source;
        this.structures.put(name, structureInfo);
        final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(source);
        for (final Map.Entry<String, Object> mv : values.entrySet()) {
            final Node2 childNode = ref.children.get(mv.getKey());
            if (isSentinel(childNode)) {
                final Object v = Utils.unwrap(mv.getValue());
                Class<?> valueType = (v != null) ? v.getClass() : null;
                valueType = resolveType(valueType, metadata, mv.getKey());
                if (valueType != null) {
                    final TypeSlot slot = classToStructure.get(valueType);
                    if (slot != null) {
                        final String valueName = TypeSlot.getOrCreateName(classToStructure, valueType, null, v, this);
                        final Node2 node = slot.primitive ? PrimitiveNode.withTypeName(valueName) : StructureRef.withStructureName(valueName);
                        applyMetadata(node, metadata, mv.getKey());
                        structureInfo.members.put(mv.getKey(), this.buildNode(node, v, classToStructure, classesByName, nameRegistry));
                    }
                    else {
                        structureInfo.members.put(mv.getKey(), childNode);
                        final Node2 nested = this.buildNode(null, v, classToStructure, classesByName, nameRegistry);
                        if (isSentinel(nested)) {
                            this.populateProperty(structureInfo.members, source, metadata, mv.getKey(), classToStructure, classesByName, nameRegistry, null);
                        }
                        else {
                            applyMetadata(nested, metadata, mv.getKey());
                            structureInfo.members.put(mv.getKey(), nested);
                        }
                    }
                }
            }
        }
        return name;
    }

    private Node2 buildNode(final Node2 existing, final Object value, final HashMap<Class<?>, TypeSlot> classToStructure, final HashMap<String, Class<?>> classesByName, final NameRegistry nameRegistry) {
        if (existing != null || value == null) {
            return existing;
        }
        final Object resolved = Utils.unwrap(value);
        if (resolved == null) {
            return null;
        }
        final StructureRef result = new StructureRef();
        final String sourceName = nameRegistry.nameOf(resolved);
        if (sourceName != null) {
            result.structureName = sourceName;
            return result;
        }
        if (resolved instanceof ResultSet) {
            final ResultSet rs = (ResultSet)resolved;
            try {
                final String tableName = this.buildTable(classToStructure, classesByName, nameRegistry, rs.getMetaData());
                result.structureName = tableName;
            }
            catch (SQLException sQLException) {}
        }
        else if (resolved instanceof Map && !((Map)resolved).isEmpty()) {
            final HashMap<String, Object> mapValues = new HashMap<String, Object>();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>)resolved).entrySet()) {
                if (entry.getKey() instanceof String) {
                    mapValues.put((String)entry.getKey(), Utils.unwrap(entry.getValue()));
                }
            }
            result.structureName = this.buildDataStructure(result, classToStructure, classesByName, nameRegistry, resolved, mapValues);
        }
        else if (resolved instanceof scala.collection.Map && ((scala.collection.Map)resolved).nonEmpty()) {
            final scala.collection.Map<?, ?> m = (scala.collection.Map<?, ?>)resolved;
            final HashMap<String, Object> mapValues2 = new HashMap<String, Object>();
            final Iterator keys = m.keys().iterator();
            while (keys.hasNext()) {
                final Object key = Utils.unwrap(keys.next());
                if (key instanceof String) {
                    final Option<?> mv = ((scala.collection.Map)m).get(key);
                    mapValues2.put((String)key, mv.isDefined() ? Utils.unwrap(mv.get()) : null);
                }
            }
            result.structureName = this.buildDataStructure(result, classToStructure, classesByName, nameRegistry, resolved, mapValues2);
        }
        else {
            final TypeSlot resolvedSlot = classToStructure.get(resolved.getClass());
            if (resolvedSlot != null) {
                result.structureName = resolvedSlot.name;
            }
        }
        if (result.structureName == null) {
            return null;
        }
        return result;
    }

    private static void appendEntries(final Map<String, Node2> children, final Element parent, final boolean emitUnknownAsS) {
        for (final Map.Entry<String, Node2> entry : children.entrySet()) {
            final Element memberElement = toElement(entry.getValue(), parent.getOwnerDocument());
            if (memberElement != null) {
                memberElement.setAttribute("n", entry.getKey());
                parent.appendChild(memberElement);
            }
            else if (emitUnknownAsS) {
                final Element element = parent.getOwnerDocument().createElement("s");
                element.setAttribute("n", entry.getKey());
                parent.appendChild(element);
            }
        }
    }

    private static Element toElement(final Node2 node, final Document doc) {
        Element element;
        if (node instanceof PrimitiveNode) {
            final PrimitiveNode prim = (PrimitiveNode)node;
            element = doc.createElement("p");
            if (prim.example != null && prim.example.length() > 0) {
                element.setAttribute("e", prim.example);
            }
            element.setTextContent(prim.typeName);
        }
        else if (node instanceof CollectionNode) {
            final CollectionNode cont = (CollectionNode)node;
            element = doc.createElement("c");
            if (cont.child != null) {
                final Element el = toElement(cont.child, doc);
                if (el == null) {
                    return null;
                }
                element.appendChild(el);
                if (cont.children.size() > 0) {
                    final Element childElement = doc.createElement("m");
                    element.appendChild(childElement);
                    appendEntries(cont.children, childElement, false);
                }
            }
        }
        else {
            if (!(node instanceof StructureRef)) {
                return null;
            }
            final StructureRef structure = (StructureRef)node;
            element = doc.createElement("s");
            if (structure.structureName != null && structure.structureName.length() > 0) {
                element.setAttribute("id", structure.structureName);
            }
            appendEntries(structure.children, element, true);
        }
        if (node.status != null && node.status != EditorConfigurationBuilder.TagStatus.ACTIVE) {
            element.setAttribute("s", node.status.valueToString);
        }
        if (node.category != null && node.category.length() > 0) {
            element.setAttribute("c", node.category);
        }
        if (node.description != null && node.description.length() > 0) {
            element.setAttribute("d", node.description);
        }
        return element;
    }

    private static boolean isIgnoredName(final String name, final boolean collection, final boolean iterator, final boolean scala) {
        if (collection && SchemaBuilder.collectionMemberNames.contains(name)) {
            return true;
        }
        if (iterator && SchemaBuilder.iteratorMemberNames.contains(name)) {
            return true;
        }
        if (scala && SchemaBuilder.scalaMemberNames.contains(name)) {
            return true;
        }
        return false;
    }

    private static void registerPrimitive(final String className, final PrimitiveKind primitiveType) {
        try {
            final Class<?> c = Thread.currentThread().getContextClassLoader().loadClass(className);
            SchemaBuilder.primitiveTypes.put(c, PrimitiveInfo.withType(primitiveType));
        }
        catch (NoClassDefFoundError ex) {}
        catch (ClassNotFoundException ex2) {}
        catch (Throwable ex3) {}
    }

    private static Class<?> toBoxedType(final Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        return type;
    }

    private static String propertyName(final Method method) {
        final String methodName = method.getName();
        if (methodName.startsWith("get") && methodName.length() > 3) {
            final String result = methodName.substring(3);
            if (methodName.length() > 4 && result.equals(result.toUpperCase())) {
                return result;
            }
            return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
        }
        else {
            if (!methodName.startsWith("is") || methodName.length() <= 2 || !method.getReturnType().equals(Boolean.TYPE)) {
                return methodName;
            }
            final String result = methodName.substring(2);
            if (methodName.length() > 3 && result.equals(result.toUpperCase())) {
                return result;
            }
            return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
        }
    }

    private static void describePrimitive(final Class<?> type, final PrimitiveInfo info) {
        final Method[] methods = type.getMethods();
        Arrays.sort(methods, SchemaBuilder.METHOD_NAME_ORDER);
        final HashSet<String> excluded = SchemaBuilder.excludedMembersByClass.get(type);
        for (final Method method : methods) {
            if (method.getParameterTypes().length == 0 && !SchemaBuilder.objectMemberNames.contains(method.getName()) && (excluded == null || !excluded.contains(method.getName())) && !method.getName().contains("$") && !method.getName().startsWith("__") && !method.getReturnType().equals(Void.TYPE) && Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers()) && !Modifier.isNative(method.getModifiers())) {
                if (!Boolean.class.equals(type) || !"booleanValue".equals(method.getName())) {
                    final Class<?> returnType = toBoxedType(method.getReturnType());
                    final boolean isNumber = Number.class.isAssignableFrom(type);
                    if (!isNumber || !SchemaBuilder.numberMemberNames.contains(method.getName())) {
                        boolean found = SchemaBuilder.primitiveTypes.containsKey(returnType);
                        if (!found && returnType.isEnum()) {
                            final PrimitiveInfo enumInfo = PrimitiveInfo.withType(PrimitiveKind.STRING);
                            SchemaBuilder.primitiveTypes.put(returnType, enumInfo);
                            found = true;
                        }
                        if (found) {
                            final PrimitiveNode node = PrimitiveNode.withTypeName(returnType.getName());
                            node.status = ((method.getAnnotation(Deprecated.class) != null) ? EditorConfigurationBuilder.TagStatus.DEPRECATED : ((!SchemaBuilder.excludedNames.contains(method.getName()) && (!isNumber || !SchemaBuilder.decimalInactiveNames.contains(method.getName()))) ? EditorConfigurationBuilder.TagStatus.ACTIVE : EditorConfigurationBuilder.TagStatus.INACTIVE));
                            info.members.put(method.getName(), node);
                            info.memberAliases.remove(method.getName());
                            final String aliasName = propertyName(method);
                            if (!aliasName.equals(method.getName())) {
                                info.members.put(aliasName, node);
                                info.memberAliases.put(aliasName, method.getName());
                            }
                        }
                    }
                }
            }
        }
        for (final Field field : type.getFields()) {
            if (!SchemaBuilder.objectMemberNames.contains(field.getName()) && (excluded == null || !excluded.contains(field.getName())) && Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !Modifier.isNative(field.getModifiers())) {
                final Class<?> fieldType = toBoxedType(field.getType());
                boolean found2 = SchemaBuilder.primitiveTypes.containsKey(fieldType);
                if (!found2 && fieldType.isEnum()) {
                    final PrimitiveInfo enumInfo2 = PrimitiveInfo.withType(PrimitiveKind.STRING);
                    SchemaBuilder.primitiveTypes.put(fieldType, enumInfo2);
                    found2 = true;
                }
                if (found2) {
                    final PrimitiveNode node2 = PrimitiveNode.withTypeName(fieldType.getName());
                    node2.status = ((field.getAnnotation(Deprecated.class) != null) ? EditorConfigurationBuilder.TagStatus.DEPRECATED : (SchemaBuilder.excludedNames.contains(field.getName()) ? EditorConfigurationBuilder.TagStatus.INACTIVE : EditorConfigurationBuilder.TagStatus.ACTIVE));
                    info.members.put(field.getName(), node2);
                }
            }
        }
    }

    private static synchronized String encrypt(final byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        if (SchemaBuilder.rsaCipher == null) {
            throw new RuntimeException("Unable to create schema due to encryption setup problems");
        }
        return Base64.encode(SchemaBuilder.rsaCipher.doFinal(data));
    }

    public final Element buildSchema(final DocumentBuilder builder, final TransformerFactory formatter) {
        try {
            final Document doc = builder.newDocument();
            if (!this.descriptors.isEmpty()) {
                final HashMap<Class<?>, TypeSlot> classToStructure = new HashMap<Class<?>, TypeSlot>();
                final HashMap<String, String> primitiveNameToId = new HashMap<String, String>();
                final HashMap<String, Class<?>> primitiveIdToClass = new HashMap<String, Class<?>>();
                final NameRegistry nameRegistry = new NameRegistry();
                for (final Map.Entry<Class<?>, PrimitiveInfo> entry : SchemaBuilder.primitiveTypes.entrySet()) {
                    final TypeSlot slot = TypeSlot.getOrCreateSlot(classToStructure, entry.getKey(), this);
                    if (slot.primitive) {
                        primitiveNameToId.put(entry.getKey().getName(), slot.name);
                        this.primitives.put(slot.name, entry.getValue().copy(this.aliasNames));
                        primitiveIdToClass.put(entry.getKey().getName(), entry.getKey());
                    }
                }
                for (final Map.Entry<String, PrimitiveInfo> entry2 : this.primitives.entrySet()) {
                    ArrayList<String> removeAliases = null;
                    for (final Map.Entry<String, PrimitiveNode> memberEntry : entry2.getValue().members.entrySet()) {
                        memberEntry.getValue().typeName = primitiveNameToId.get(memberEntry.getValue().typeName);
                        final ArrayList<Class<?>> owners = (this.memberOwners != null) ? this.memberOwners.get(memberEntry.getKey()) : null;
                        if (owners != null) {
                            for (final Class<?> owner : owners) {
                                final TypeSlot slot2 = classToStructure.get(owner);
                                if (slot2 != null && entry2.getKey().equals(slot2.name)) {
                                    if (removeAliases == null) {
                                        removeAliases = new ArrayList<String>(2);
                                    }
                                    removeAliases.add(memberEntry.getKey());
                                    if (this.aliasNames) {
                                        try {
                                            final Method method = owner.getMethod(memberEntry.getKey(), (Class<?>[])new Class[0]);
                                            final String propertyName = propertyName(method);
                                            final String aliasName = entry2.getValue().memberAliases.get(propertyName);
                                            if (!memberEntry.getKey().equals(propertyName) && memberEntry.getKey().equals(aliasName)) {
                                                removeAliases.add(propertyName);
                                            }
                                        }
                                        catch (NoSuchMethodException methodException) {}
                                    }
                                }
                            }
                        }
                    }
                    if (removeAliases != null) {
                        for (final String name : removeAliases) {
                            entry2.getValue().members.remove(name);
                        }
                    }
                }
                for (final ValueDescriptor desc : this.descriptors) {
                    if (desc.valueType != null) {
                        Object value = desc.value;
                        if (desc.valueClass != null) {
                            Object sample = desc.sourceObject;
                            if (sample == null) {
                                sample = this.findFirstValue(value);
                            }
                            if (sample != null && !(sample instanceof Map) && !(sample instanceof scala.collection.Map) && !(sample instanceof ResultSet)) {
                                final HashMap<String, Class<?>> memberFieldTypes = this.collectMemberTypes(sample.getClass());
                                TypeSlot.getOrCreateName(classToStructure, sample.getClass(), memberFieldTypes, sample, this);
                            }
                        }
                        else if (!(value instanceof Map) && !(value instanceof scala.collection.Map) && !(value instanceof ResultSet)) {
                            TypeSlot.getOrCreateName(classToStructure, desc.valueType, desc.valueTypes, value, this);
                        }
                    }
                }
                int lastCount;
                do {
                    lastCount = this.pendingClasses.size();
                    for (final Class<?> cls : this.pendingClasses.toArray(new Class[0])) {
                        if (!classToStructure.containsKey(cls) && !isContainerType(cls)) {
                            TypeSlot.getOrCreateName(classToStructure, cls, null, null, this);
                        }
                    }
                } while (lastCount != this.pendingClasses.size());
                for (final ValueDescriptor desc : this.descriptors) {
                    ContainerNode entry3;
                    if (desc.valueClass != null) {
                        final StructureRef structure = new StructureRef();
                        Object sample2 = (desc.sourceObject != null) ? desc.sourceObject : this.findFirstValue(desc.value);
                        this.populateStructure(structure, classToStructure, primitiveIdToClass, nameRegistry, desc, sample2);
                        final CollectionNode collection = CollectionNode.wrap(structure);
                        this.populateStructure(classToStructure, desc, collection, structure);
                        entry3 = collection;
                    }
                    else {
                        final StructureRef structure = new StructureRef();
                        this.populateStructure(structure, classToStructure, primitiveIdToClass, nameRegistry, desc, desc.value);
                        entry3 = structure;
                    }
                    this.entries.add(entry3);
                }
                do {
                    lastCount = this.structures.size();
                    for (final StructureInfo structureInfo : this.structures.values().toArray(new StructureInfo[0])) {
                        if (structureInfo.needsResolve && structureInfo.source != null) {
                            structureInfo.needsResolve = false;
                            this.linkStructure(structureInfo, structureInfo.members, classToStructure, nameRegistry, primitiveIdToClass, structureInfo.source.getClass(), null);
                        }
                    }
                } while (lastCount != this.structures.size());
                do {
                    lastCount = this.pendingClasses.size();
                    final Class<?>[] pending = this.pendingClasses.toArray(new Class[0]);
                    final Map<String, Node2> emptyMembers = Collections.emptyMap();
                    for (final Class<?> cls2 : pending) {
                        final TypeSlot slot3 = classToStructure.get(cls2);
                        if (slot3 != null) {
                            final StructureInfo structureInfo2 = this.structures.get(slot3.name);
                            if (structureInfo2 != null) {
                                this.linkStructure(structureInfo2, emptyMembers, classToStructure, nameRegistry, primitiveIdToClass, cls2, null);
                            }
                        }
                    }
                } while (lastCount != this.pendingClasses.size());
                final HashSet<String> removePrimitives = new HashSet<String>();
                for (final Map.Entry<Class<?>, TypeSlot> entry4 : classToStructure.entrySet()) {
                    if (entry4.getValue().refCount == 0 && entry4.getValue().primitive) {
                        removePrimitives.add(primitiveNameToId.get(entry4.getKey().getName()));
                    }
                }
                for (final Map.Entry<String, PrimitiveInfo> entry2 : this.primitives.entrySet()) {
                    if (!removePrimitives.contains(entry2.getKey())) {
                        for (final Map.Entry<String, PrimitiveNode> memberEntry2 : entry2.getValue().members.entrySet()) {
                            removePrimitives.remove(memberEntry2.getValue().typeName);
                        }
                    }
                }
                for (final String name2 : removePrimitives) {
                    this.primitives.remove(name2);
                }
                for (final StructureInfo info : this.structures.values()) {
                    final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = this.lookupMetadata(info.source);
                    if (!metadata.isEmpty() && !info.members.isEmpty()) {
                        for (final Map.Entry<String, Node2> structureMember : info.members.entrySet().toArray(SchemaBuilder.EMPTY_ENTRIES)) {
                            if (structureMember.getValue() == null || structureMember.getValue() == SchemaBuilder.unknownRef) {
                                final StructureRef ref = new StructureRef();
                                if (applyMetadata(ref, metadata, structureMember.getKey())) {
                                    info.members.put(structureMember.getKey(), ref);
                                }
                            }
                            else if (structureMember.getValue() != SchemaBuilder.unknownCollection) {
                                applyMetadata(structureMember.getValue(), metadata, structureMember.getKey());
                            }
                        }
                    }
                }
                this.descriptors.clear();
            }
            final Element root = doc.createElement("schema");
            if (this.primitives.size() > 0) {
                final Element primitivesElement = doc.createElement("primitives");
                for (final Map.Entry<String, PrimitiveInfo> entry5 : this.primitives.entrySet()) {
                    final Element primitiveElement = doc.createElement(entry5.getKey());
                    if (entry5.getValue().type != null && entry5.getValue().type != PrimitiveKind.UNKNOWN) {
                        primitiveElement.setAttribute("t", entry5.getValue().type.code);
                    }
                    if (entry5.getValue().description != null && entry5.getValue().description.length() > 0) {
                        primitiveElement.setAttribute("d", entry5.getValue().description);
                    }
                    primitivesElement.appendChild(primitiveElement);
                    for (final Map.Entry<String, PrimitiveNode> memberEntry2 : entry5.getValue().members.entrySet()) {
                        final PrimitiveNode prim = memberEntry2.getValue();
                        final Element valueElement = doc.createElement(memberEntry2.getKey());
                        if (prim.typeName != null && prim.typeName.length() > 0) {
                            valueElement.setAttribute("id", prim.typeName);
                        }
                        if (prim.description != null && prim.description.length() > 0) {
                            valueElement.setAttribute("d", prim.description);
                        }
                        if (prim.example != null && prim.example.length() > 0) {
                            valueElement.setAttribute("e", prim.example);
                        }
                        if (prim.category != null && prim.category.length() > 0) {
                            valueElement.setAttribute("c", prim.category);
                        }
                        if (prim.status != EditorConfigurationBuilder.TagStatus.ACTIVE) {
                            valueElement.setAttribute("s", prim.status.valueToString);
                        }
                        primitiveElement.appendChild(valueElement);
                    }
                }
                root.appendChild(primitivesElement);
            }
            if (this.structures.size() > 0) {
                final Element structuresElement = doc.createElement("structures");
                for (final Map.Entry<String, StructureInfo> entry6 : this.structures.entrySet()) {
                    final Element structureElement = doc.createElement(entry6.getKey());
                    if (entry6.getValue().type != null && entry6.getValue().type != StructureKind.OBJECT) {
                        structureElement.setAttribute("t", entry6.getValue().type.code);
                    }
                    if (entry6.getValue().description != null && entry6.getValue().description.length() > 0) {
                        structureElement.setAttribute("d", entry6.getValue().description);
                    }
                    structuresElement.appendChild(structureElement);
                    appendEntries(entry6.getValue().members, structureElement, true);
                }
                root.appendChild(structuresElement);
            }
            if (this.entries.size() > 0) {
                final Element entriesElement = doc.createElement("entries");
                for (final ContainerNode node : this.entries) {
                    final Element entryElement = toElement(node, doc);
                    if (entryElement != null) {
                        entriesElement.appendChild(entryElement);
                    }
                }
                root.appendChild(entriesElement);
            }
            if (root.hasChildNodes()) {
                final Transformer transformer = formatter.newTransformer();
                transformer.setOutputProperty("encoding", "UTF-8");
                transformer.setOutputProperty("method", "xml");
                transformer.setOutputProperty("indent", "no");
                transformer.setOutputProperty("omit-xml-declaration", "yes");
                final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                final GZIPOutputStream gzip = new GZIPOutputStream(bufferStream);
                transformer.transform(new DOMSource(root), new StreamResult(gzip));
                gzip.close();
                // the compressed schema is AES encrypted; the AES key and IV are RSA encrypted
                final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256, SchemaBuilder.random);
                final SecretKey secretKey = keyGen.generateKey();
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                final SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(), "AES");
                cipher.init(1, key);
                final Element encryptedElement = doc.createElement("schema");
                encryptedElement.setTextContent(Base64.encode(cipher.doFinal(bufferStream.toByteArray())));
                encryptedElement.setAttribute("k", encrypt(secretKey.getEncoded()));
                encryptedElement.setAttribute("v", encrypt(cipher.getIV()));
                return encryptedElement;
            }
            return root;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public enum PrimitiveKind
    {
        UNKNOWN(0), 
        STRING(1), 
        NUMBER(2), 
        BOOLEAN(3), 
        DATE(4), 
        IMAGE(5), 
        XML(6), 
        SVG(7), 
        LINK(8), 
        EMBEDDED_DOCUMENT(9);
        
        final String code;
        
        private PrimitiveKind(final int i) {
            this.code = Integer.toString(i);
        }
    }
    
    public enum StructureKind
    {
        OBJECT(0), 
        TABLE(1);
        
        final String code;
        
        private StructureKind(final int i) {
            this.code = Integer.toString(i);
        }
    }
    
    public static final class PrimitiveInfo implements Cloneable
    {
        public String description;
        public final Map<String, PrimitiveNode> members;
        public final Map<String, String> memberAliases;
        public PrimitiveKind type;
        
        public PrimitiveInfo() {
            super();
            this.type = PrimitiveKind.UNKNOWN;
            this.members = new LinkedHashMap<String, PrimitiveNode>();
            this.memberAliases = new HashMap<String, String>();
        }
        
        public static PrimitiveInfo withType(final PrimitiveKind type) {
            final PrimitiveInfo node = new PrimitiveInfo();
            node.type = type;
            return node;
        }
        
        @Override
        public final Object clone() {
            return this.copy(true);
        }
        
        public final PrimitiveInfo copy(final boolean full) {
            final PrimitiveInfo node = new PrimitiveInfo();
            node.description = this.description;
            node.type = this.type;
            node.memberAliases.putAll(this.memberAliases);
            for (final Map.Entry<String, PrimitiveNode> member : this.members.entrySet()) {
                if (full || !this.memberAliases.containsKey(member.getKey())) {
                    node.members.put(member.getKey(), member.getValue().copy());
                }
            }
            return node;
        }
    }
    
    public abstract static class ContainerNode extends Node2
    {
        public final Map<String, Node2> children;
        
        public ContainerNode() {
            super();
            this.children = new LinkedHashMap<String, Node2>();
        }
    }
    
    public static final class CollectionNode extends ContainerNode
    {
        Node2 child;
        
        @Override
        public final Object clone() {
            final CollectionNode copy = new CollectionNode();
            copy.category = this.category;
            copy.description = this.description;
            copy.status = this.status;
            if (this.child != null) {
                copy.child = (Node2)this.child.clone();
            }
            for (final Map.Entry<String, Node2> member : this.children.entrySet()) {
                copy.children.put(member.getKey(), (Node2)member.getValue().clone());
            }
            return copy;
        }
        
        public static CollectionNode wrap(final Node2 childNode) {
            final CollectionNode node = new CollectionNode();
            node.child = childNode;
            return node;
        }
    }
    
    public static final class StructureRef extends ContainerNode
    {
        public String structureName;
        
        @Override
        public final Object clone() {
            final StructureRef copy = new StructureRef();
            copy.structureName = this.structureName;
            copy.category = this.category;
            copy.description = this.description;
            copy.status = this.status;
            for (final Map.Entry<String, Node2> member : this.children.entrySet()) {
                copy.children.put(member.getKey(), (Node2)member.getValue().clone());
            }
            return copy;
        }
        
        public static StructureRef withStructureName(final String structureName) {
            final StructureRef ref = new StructureRef();
            ref.structureName = structureName;
            return ref;
        }
    }
    
    public static final class PrimitiveNode extends Node2
    {
        public String typeName;
        public String example;
        
        @Override
        public final Object clone() {
            return this.copy();
        }
        
        public static PrimitiveNode withTypeName(final String typeName) {
            final PrimitiveNode node = new PrimitiveNode();
            node.typeName = typeName;
            return node;
        }
        
        public final PrimitiveNode copy() {
            final PrimitiveNode node = new PrimitiveNode();
            node.typeName = this.typeName;
            node.category = this.category;
            node.description = this.description;
            node.example = this.example;
            node.status = this.status;
            return node;
        }
    }
    
    public abstract static class Node2 implements Cloneable
    {
        public String category;
        public EditorConfigurationBuilder.TagStatus status;
        public String description;
        
        protected Node2() {
            super();
            this.status = EditorConfigurationBuilder.TagStatus.ACTIVE;
        }
        
        @Override
        public abstract Object clone();
    }
    
    public static final class StructureInfo implements Cloneable
    {
        public final Map<String, Node2> members;
        public String description;
        public StructureKind type;
        public transient Object source;
        public transient boolean needsResolve;
        public transient boolean incomplete;
        
        public StructureInfo() {
            super();
            this.type = StructureKind.OBJECT;
            this.members = new LinkedHashMap<String, Node2>();
        }
        
        @Override
        public final Object clone() {
            return this.copy();
        }
        
        public final StructureInfo copy() {
            final StructureInfo node = new StructureInfo();
            node.type = this.type;
            node.description = this.description;
            for (final Map.Entry<String, Node2> member : this.members.entrySet()) {
                node.members.put(member.getKey(), (member.getValue() == null || member.getValue() == SchemaBuilder.unknownCollection || member.getValue() == SchemaBuilder.unknownRef) ? member.getValue() : ((Node2)member.getValue().clone()));
            }
            return node;
        }
    }
    
    static final class TypeSlot
    {
        public final String name;
        public final boolean primitive;
        public int refCount;
        
        TypeSlot(final StructureInfo structure, final SchemaBuilder metadataObject) {
            super();
            this.name = "o" + (metadataObject.structures.size() + 1);
            final StructureInfo info = structure.copy();
            metadataObject.structures.put(this.name, info);
            info.needsResolve = true;
            this.primitive = false;
        }
        
        private TypeSlot(final Class<?> memberType, final SchemaBuilder metadataObject) {
            super();
            final PrimitiveInfo primitive = SchemaBuilder.primitiveTypes.get(memberType);
            if (primitive != null) {
                this.name = "p" + (metadataObject.primitives.size() + 1);
                metadataObject.primitives.put(this.name, PrimitiveInfo.withType(primitive.type));
                this.primitive = true;
            }
            else {
                this.name = "o" + (metadataObject.structures.size() + 1);
                metadataObject.structures.put(this.name, new StructureInfo());
                this.primitive = false;
            }
        }
        
        public final Node2 toNode() {
            if (this.primitive) {
                return PrimitiveNode.withTypeName(this.name);
            }
            return StructureRef.withStructureName(this.name);
        }
        
        public static TypeSlot getOrCreateSlot(final HashMap<Class<?>, TypeSlot> classToStructure, final Class<?> memberType, final SchemaBuilder metadataObject) {
            final TypeSlot slot = classToStructure.get(memberType);
            if (slot != null) {
                ++slot.refCount;
                return slot;
            }
            final TypeSlot result = new TypeSlot(memberType, metadataObject);
            classToStructure.put(memberType, result);
            return result;
        }
        
        public static String getOrCreateName(final HashMap<Class<?>, TypeSlot> classToStructure, final Class<?> memberType, Map<String, Class<?>> memberFieldTypes, final Object value, final SchemaBuilder metadataObject) {
            TypeSlot slot = classToStructure.get(memberType);
            if (slot != null) {
                ++slot.refCount;
                return slot.name;
            }
            slot = new TypeSlot(memberType, metadataObject);
            classToStructure.put(memberType, slot);
            final StructureInfo structure = metadataObject.structures.get(slot.name);
            structure.source = value;
            if (memberFieldTypes == null) {
                memberFieldTypes = metadataObject.collectMemberTypes(memberType);
            }
            structure.incomplete = populateFields(structure, memberType, classToStructure, memberFieldTypes, metadataObject);
            structure.needsResolve = true;
            return slot.name;
        }
        
        public static boolean populateFields(final StructureInfo structure, final Class<?> memberType, final HashMap<Class<?>, TypeSlot> classToStructure, final Map<String, Class<?>> memberFieldTypes, final SchemaBuilder metadataObject) {
            final Map<String, EditorConfigurationBuilder.TagMetadata> metadata = metadataObject.lookupMetadata(memberType);
            final boolean isScalaCollectionAccess = scala.collection.Iterable.class.isAssignableFrom(memberType) || Iterator.class.isAssignableFrom(memberType);
            final boolean isScalaOption = java.util.Iterator.class.isAssignableFrom(memberType);
            final boolean isScalaIterable = isScalaCollectionAccess || isScalaOption || memberType.isArray() || Iterable.class.isAssignableFrom(memberType);
            boolean incomplete = false;
            final String[] array;
            final String[] keys = array = memberFieldTypes.keySet().toArray(new String[0]);
            Arrays.sort(array);
            for (final String key : array) {
                if (!key.contains("$") && !key.startsWith("__") && !SchemaBuilder.objectMemberNames.contains(key) && !isIgnoredName(key, isScalaIterable, isScalaOption, isScalaCollectionAccess) && !structure.members.containsKey(key) && !metadataObject.isExcluded(memberType, key)) {
                    final Class<?> m = SchemaBuilder.resolveType(memberFieldTypes.get(key), metadata, key);
                    final Node2 node = metadataObject.buildNode(m, classToStructure);
                    structure.members.put(key, node);
                    incomplete = (incomplete || node == null || node == SchemaBuilder.unknownRef || node == SchemaBuilder.unknownCollection);
                    if (node == null) {
                        metadataObject.pendingClasses.add(m);
                    }
                    else if (!applyMetadata(node, metadata, key)) {
                        applyDeprecationStatus(memberType, isScalaCollectionAccess, isScalaIterable, key, node);
                    }
                }
            }
            return incomplete;
        }
    }
    
    final class ValueDescriptor implements ResultSetBinder
    {
        final Object value;
        public final boolean hasArgs;
        public Class<?> valueType;
        public Map<String, Class<?>> valueTypes;
        public LinkedHashMap<String, Object> values;
        private HashSet<String> pendingKeys;
        public ResultSetMetaData resultSetMetadata;
        public Class<?> valueClass;
        public Object sourceObject;
        public Map<String, Class<?>> memberTypes;
        public final Map<String, ValueDescriptor> children;
        private SchemaBuilder owner;
        
        ValueDescriptor(final Object value, final boolean hasArgs) {
            super();
            this.children = new LinkedHashMap<String, ValueDescriptor>();
            this.owner = SchemaBuilder.this;
            this.value = value;
            this.hasArgs = hasArgs;
        }
        
        @Override
        public final void registerTypes(final Class<?> valueType, final Map<String, Class<?>> valueTypes) {
            if (this.valueType != null) {
                return;
            }
            this.valueType = valueType;
            this.valueTypes = valueTypes;
        }
        
        @Override
        public final void registerNames(final Set<?> names) {
            this.values = new LinkedHashMap<String, Object>(names.size());
            for (final Object name : names) {
                if (name instanceof String) {
                    this.values.put((String)name, null);
                }
            }
            this.pendingKeys = new HashSet<String>(this.values.keySet());
        }
        
        @Override
        public final void registerScalaValues(final Map<String, Object> map) {
            if (this.pendingKeys.isEmpty()) {
                return;
            }
            boolean modified = false;
            for (final String key : this.pendingKeys) {
                final Object value = map.get(key);
                if (value != null) {
                    this.values.put(key, value);
                    modified = true;
                }
            }
            if (!modified) {
                return;
            }
            this.pendingKeys.clear();
            for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
                if (entry.getValue() == null) {
                    this.pendingKeys.add(entry.getKey());
                }
            }
        }
        
        @Override
        public final void registerScalaCollection(final scala.collection.Map<String, Object> map) {
            if (this.pendingKeys.isEmpty()) {
                return;
            }
            boolean modified = false;
            for (final String key : this.pendingKeys) {
                final Option<Object> ov = map.get(key);
                if (!ov.isEmpty()) {
                    final Object value = ov.get();
                    if (value != null) {
                        this.values.put(key, value);
                        modified = true;
                    }
                }
            }
            if (!modified) {
                return;
            }
            this.pendingKeys.clear();
            for (final Map.Entry<String, Object> entry : this.values.entrySet()) {
                if (entry.getValue() == null) {
                    this.pendingKeys.add(entry.getKey());
                }
            }
        }
        
        @Override
        public final void registerColumns(final ResultSetMetaData rs) {
            this.resultSetMetadata = rs;
        }
        
        @Override
        public final void registerTypesWith(final Class<?> valueClass, final Map<String, Class<?>> memberTypes, final Object valueSource) {
            this.valueClass = valueClass;
            this.memberTypes = memberTypes;
            this.sourceObject = valueSource;
        }
        
        @Override
        public final ResultSetBinder bindTag(final String tagName, final Object value, final String[] args) {
            String name;
            if (args != null) {
                this.owner.buffer.setLength(0);
                this.owner.buffer.append(tagName);
                for (int i = 0; i < args.length; ++i) {
                    this.owner.buffer.append(this.owner.separator);
                    this.owner.buffer.append(args[i]);
                }
                name = this.owner.buffer.toString();
            }
            else {
                name = tagName;
            }
            final ValueDescriptor child = this.owner.new ValueDescriptor(value, args != null);
            this.children.put(name, child);
            return child;
        }
    }
    
    static final class NameRegistry
    {
        private final HashMap<Object, String> names;
        
        NameRegistry() {
            super();
            this.names = new HashMap<Object, String>();
        }
        
        public final String nameOf(final Object value) {
            if (value instanceof Map) {
                return this.names.get(new IdentityMapKey((Map<?, ?>)value));
            }
            return this.names.get(value);
        }
        
        public final void putName(final Object value, final String name) {
            if (value instanceof Map) {
                this.names.put(new IdentityMapKey((Map<?, ?>)value), name);
            }
            else {
                this.names.put(value, name);
            }
        }
        
        static final class IdentityMapKey
        {
            private final Map<?, ?> map;
            private final int identity;
            
            public IdentityMapKey(final Map<?, ?> map) {
                super();
                this.map = map;
                this.identity = System.identityHashCode(map);
            }
            
            @Override
            public final int hashCode() {
                return this.identity;
            }
            
            @Override
            public final boolean equals(final Object other) {
                return other instanceof IdentityMapKey && this.map == ((IdentityMapKey)other).map;
            }
        }
    }
}
