/*
 * Records the steps of a template fill (value replacements, resizes and clones) as typed entries
 * in one ordered list, then turns that list into an XML log that is compressed and encrypted.
 * Callers get a ValueStore from newScope, and each ScopedLog appends entries tagged with its scope
 * id to the owner's shared list. ScopedLog.createChildren opens new scopes through the same owner,
 * so scope ids come from one counter. buildLogXml walks the list in insertion order and converts
 * each entry, using Value to turn arbitrary objects into nested XML cells. It then gzips the XML,
 * encrypts it with a fresh AES key, and wraps that key and the IV with a shared RSA cipher built
 * once in the static initializer.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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

import scala.None$;
import scala.Some;
import scala.collection.Seq;

/**
 * The entry list is shared by every scope this instance creates, so the XML order is the order of
 * calls across all scopes, not grouped by scope.
 */
final class TemplateLog {
    /**
     * Records that a scope was split into cloneCount child scopes; cloneId is the id of the scope
     * that was split, not of the children.
     */
    static final class CloneEntry implements LogEntry {
        public int cloneId;
        public int cloneCount;
    }

    /**
     * Resize record that carries each tag with a position, written as "tag" children with a "p"
     * attribute.
     */
    static final class ResizeWithPositions implements LogEntry {
        public int resizeId;
        public int count;
        public ITemplater.TagPosition[] tagPositions;
    }

    /**
     * Resize record that carries bare tag names, written as "tag" children holding only text.
     */
    static final class ResizeWithTags implements LogEntry {
        public int resizeId;
        public int count;
        public String[] tags;
    }

    /**
     * Replacement of one occurrence of a tag, selected by index, written with an extra "i"
     * attribute.
     */
    static final class IndexedReplaceEntry implements LogEntry {
        public int id;
        public int index;
        public String tag;
        public Value value;
    }

    /**
     * Replacement of a tag's value in the scope identified by id.
     */
    static final class ReplaceEntry implements LogEntry {
        public int id;
        public String tag;
        public Value value;
    }

    /**
     * Package-visible so ScopedLog can append directly; entries are only added, never removed, so
     * buildLogXml sees the whole history.
     */
    final ArrayList<LogEntry> logEntries = new ArrayList<>();
    /**
     * Starts at 0 and grows by one per scope, so the first scope gets id 0 and its entries carry
     * no "id" attribute in the XML.
     */
    private int nextScopeId;

    public TemplateLog() {}

    /**
     * Post-increment hands out the current counter value and then advances it, so ids are unique
     * within this log.
     */
    public final ValueStore newScope() {
        return new ScopedLog(this, nextScopeId++);
    }

    public final Element buildLogXml(DocumentBuilder documentBuilder, TransformerFactory transformerFactory) {
        try {
            final Document document = documentBuilder.newDocument();
            final Element logElement;
            // With no entries the result is null and no encryption is done, so callers must handle
            // a null element.
            if (this.logEntries.isEmpty()) {
                logElement = null;
            } else {
                logElement = document.createElement("log");
                for (final LogEntry logEntry : this.logEntries) {
                    // Both replace kinds share one code path; exactly one of the two casts is
                    // non-null when the branch is taken.
                    final ReplaceEntry replaceEntry = logEntry instanceof ReplaceEntry ? (ReplaceEntry) logEntry : null;
                    final IndexedReplaceEntry indexedReplaceEntry = logEntry instanceof IndexedReplaceEntry ? (IndexedReplaceEntry) logEntry : null;
                    if (replaceEntry != null || indexedReplaceEntry != null) {
                        Element replaceElement = document.createElement("replace");
                        if (indexedReplaceEntry != null) {
                            replaceElement.setAttribute("i", Integer.toString(indexedReplaceEntry.index));
                        }
                        // Picks the id from whichever cast succeeded; the ternary relies on the
                        // branch condition that one of them is non-null.
                        final int id = replaceEntry != null ? replaceEntry.id : indexedReplaceEntry.id;
                        // Id 0 belongs to the first scope, so its entries omit the attribute and a
                        // reader must treat a missing id as 0.
                        if (id > 0) {
                            replaceElement.setAttribute("id", Integer.toString(id));
                        }
                        replaceElement.setAttribute("tag", replaceEntry != null ? replaceEntry.tag : indexedReplaceEntry.tag);
                        (replaceEntry != null ? replaceEntry.value : indexedReplaceEntry.value).writeXml(replaceElement);
                        logElement.appendChild(replaceElement);
                    } else if (logEntry instanceof ResizeWithTags) {
                        final ResizeWithTags resizeWithTags = (ResizeWithTags) logEntry;
                        final Element resizeElement = document.createElement("resize");
                        resizeElement.setAttribute("c", Integer.toString(resizeWithTags.count));
                        if (resizeWithTags.resizeId > 0) {
                            resizeElement.setAttribute("id", Integer.toString(resizeWithTags.resizeId));
                        }
                        // The tags array is the one passed to addTags, so its contents at build
                        // time are what gets written.
                        for (final String tag : resizeWithTags.tags) {
                            final Element tagElement = document.createElement("tag");
                            tagElement.setTextContent(tag);
                            resizeElement.appendChild(tagElement);
                        }
                        logElement.appendChild(resizeElement);
                    } else if (logEntry instanceof ResizeWithPositions) {
                        final ResizeWithPositions resizeWithPositions = (ResizeWithPositions) logEntry;
                        final Element resizeElement2 = document.createElement("resize");
                        resizeElement2.setAttribute("c", Integer.toString(resizeWithPositions.count));
                        if (resizeWithPositions.resizeId > 0) {
                            resizeElement2.setAttribute("id", Integer.toString(resizeWithPositions.resizeId));
                        }
                        for (final ITemplater.TagPosition tagPosition : resizeWithPositions.tagPositions) {
                            final Element tagElement2 = document.createElement("tag");
                            // Position goes in an attribute and the tag name in the text, so a tag
                            // containing markup characters is escaped by the DOM writer.
                            tagElement2.setAttribute("p", Integer.toString(tagPosition.position));
                            tagElement2.setTextContent(tagPosition.tag);
                            resizeElement2.appendChild(tagElement2);
                        }
                        logElement.appendChild(resizeElement2);
                    } else {
                        // An entry of any other LogEntry type produces no element and is passed
                        // over silently.
                        if (!(logEntry instanceof CloneEntry)) {
                            continue;
                        }
                        final CloneEntry cloneEntry = (CloneEntry) logEntry;
                        final Element cloneElement = document.createElement("clone");
                        cloneElement.setAttribute("c", Integer.toString(cloneEntry.cloneCount));
                        if (cloneEntry.cloneId > 0) {
                            cloneElement.setAttribute("id", Integer.toString(cloneEntry.cloneId));
                        }
                        logElement.appendChild(cloneElement);
                    }
                }
            }
            // Returns null for an empty log, or the plain empty "log" element when no entry
            // produced a child; only a log with children is encrypted.
            if (logElement == null || !logElement.hasChildNodes()) {
                return logElement;
            }
            // The log is gzipped and AES-encrypted; the AES key and IV are RSA-encrypted with the public key.
            final Transformer transformer = transformerFactory.newTransformer();
            // UTF-8 without indentation or an XML declaration keeps the serialized log compact and
            // free of extra whitespace before compression.
            transformer.setOutputProperty("encoding", "UTF-8");
            transformer.setOutputProperty("method", "xml");
            transformer.setOutputProperty("indent", "no");
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The DOM is serialized straight into the gzip stream, so no uncompressed copy of the
            // text is kept in memory.
            final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            transformer.transform(new DOMSource(logElement), new StreamResult(gzipOutputStream));
            // Closing writes the gzip trailer; reading the byte array before this would yield a
            // truncated stream that cannot be decompressed.
            gzipOutputStream.close();
            // A new 256-bit AES key is made for every call from the shared SecureRandom, so two
            // logs never share a content key.
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, TemplateLog.secureRandom);
            final SecretKey secretKey = keyGenerator.generateKey();
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // No IV is supplied, so the cipher generates a random one during init; getIV below
            // reads it back so the receiver can decrypt the CBC data.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey.getEncoded(), "AES"));
            final byte[] array = cipher.doFinal(byteArrayOutputStream.toByteArray());
            // The encrypted result is a new "log" element in the same document; the plain
            // logElement is discarded.
            final Element element = document.createElement("log");
            // The element text holds the Base64 ciphertext; "k" and "v" carry the AES key and IV,
            // each RSA-encrypted and Base64-encoded, so only the private key holder can read the
            // log.
            element.setTextContent(Base64.encode(array));
            element.setAttribute("k", rsaEncrypt(secretKey.getEncoded()));
            element.setAttribute("v", rsaEncrypt(cipher.getIV()));
            return element;
        } catch (Exception ex) {
            // Every checked failure, from the XML transformer, gzip or the ciphers, is rethrown
            // unchecked with the cause attached, and the RuntimeException from rsaEncrypt is
            // wrapped once more.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Synchronized because the one static Cipher keeps internal state between init and doFinal and
     * would give wrong output if two threads used it at once.
     */
    private static synchronized String rsaEncrypt(final byte[] array) throws BadPaddingException, IllegalBlockSizeException {
        // A null cipher means the static initializer failed to build the RSA key, so no log can be
        // encrypted and the call fails every time.
        if (TemplateLog.rsaCipher == null) {
            throw new RuntimeException("Unable to create schema due to encryption setup problems");
        }
        return Base64.encode(TemplateLog.rsaCipher.doFinal(array));
    }

    /**
     * Marker type that lets the entry list hold the five record classes; buildLogXml tells them
     * apart with instanceof checks.
     */
    interface LogEntry {

    }

    /**
     * ValueStore that drops every call; the private constructor means the only instance is the
     * static nullLog.
     */
    static final class NoOpLog implements ValueStore {
        private NoOpLog() {
        }

        @Override
        public final void addValue(final String s, final Object o) {
        }

        @Override
        public final void addIndexedValue(final String s, final int n, final Object o) {
        }

        @Override
        public final void addTags(final String[] array, final int n) {
        }

        @Override
        public final void addTagPositions(final ITemplater.TagPosition[] array, final int n) {
        }

        @Override
        public final ValueStore[] createChildren(final int n) {
            // A negative count gives an empty array instead of letting the array allocation throw
            // NegativeArraySizeException.
            if (n < 0) {
                return new ValueStore[0];
            }
            final ValueStore[] array = new ValueStore[n];
            // Every child slot holds this same instance, so nested scopes stay no-ops without
            // allocating new objects.
            Arrays.fill(array, this);
            return array;
        }
    }

    /**
     * ValueStore that tags each record with a fixed scope id and appends it to its owner's list;
     * it keeps no state of its own beyond those two fields.
     */
    static final class ScopedLog implements ValueStore {
        private final TemplateLog owner;
        private final int scopeId;

        ScopedLog(final TemplateLog owner, final int scopeId) {
            this.owner = owner;
            this.scopeId = scopeId;
        }

        @Override
        public final void addValue(final String s, final Object o) {
            final ReplaceEntry replaceEntry = new ReplaceEntry();
            replaceEntry.tag = s;
            replaceEntry.id = this.scopeId;
            // The object is converted to a Value at call time, so later changes to a mutable input
            // are not reflected, while a ResultSet is read fully here.
            replaceEntry.value = new Value(o);
            this.owner.logEntries.add(replaceEntry);
        }

        @Override
        public final void addIndexedValue(final String s, final int n, final Object o) {
            final IndexedReplaceEntry indexedReplaceEntry = new IndexedReplaceEntry();
            indexedReplaceEntry.tag = s;
            indexedReplaceEntry.id = this.scopeId;
            indexedReplaceEntry.index = n;
            indexedReplaceEntry.value = new Value(o);
            this.owner.logEntries.add(indexedReplaceEntry);
        }

        @Override
        public final void addTags(final String[] tags, final int count) {
            final ResizeWithTags resizeWithTags = new ResizeWithTags();
            // The caller's array is stored by reference, so it must not be changed before
            // buildLogXml runs.
            resizeWithTags.tags = tags;
            resizeWithTags.resizeId = this.scopeId;
            resizeWithTags.count = count;
            this.owner.logEntries.add(resizeWithTags);
        }

        @Override
        public final void addTagPositions(final ITemplater.TagPosition[] tagPositions, final int count) {
            final ResizeWithPositions resizeWithPositions = new ResizeWithPositions();
            // As with addTags, the positions array is kept by reference until the log is built.
            resizeWithPositions.tagPositions = tagPositions;
            resizeWithPositions.resizeId = this.scopeId;
            resizeWithPositions.count = count;
            this.owner.logEntries.add(resizeWithPositions);
        }

        @Override
        public final ValueStore[] createChildren(final int cloneCount) {
            // Negative counts return no children and, unlike the positive path, record no clone
            // entry.
            if (cloneCount < 0) {
                return new ValueStore[0];
            }
            // The clone entry is appended before the child scopes exist, so it precedes anything
            // the children log. For a count of 0 the entry is still recorded and an empty array is
            // returned.
            final CloneEntry cloneEntry = new CloneEntry();
            cloneEntry.cloneId = this.scopeId;
            cloneEntry.cloneCount = cloneCount;
            this.owner.logEntries.add(cloneEntry);
            final ValueStore[] array = new ValueStore[cloneCount];
            // Children draw ids from the owner's counter in order; for example, if the counter is
            // at 3, createChildren(2) yields scopes 3 and 4 and leaves the counter at 5.
            for (int i = 0; i < cloneCount; ++i) {
                array[i] = this.owner.newScope();
            }
            return array;
        }
    }

    /**
     * Converts a logged object into a type marker, a text form and an optional grid of nested
     * Values, which writeXml turns into attributes and "d" cells.
     */
    static final class Value {
        /**
         * Shared empty Value used for result-set column types the code does not recognise; it has
         * UNKNOWN type and no text.
         */
        private static Value nullCell;

        static {
            Value.nullCell = new Value(null);
        }

        /**
         * Null for composite grids such as tables and arrays, in which case writeXml writes no "t"
         * attribute.
         */
        private EditorSchemaBuilder.PrimitiveType type;
        /**
         * Either the input's toString result or a placeholder such as "<table>", "<array>",
         * "<xml>", "<image>" or "<error>".
         */
        private String text;
        /**
         * Rows of cells; each branch that fills it builds a rectangle, so writeXml can take the
         * width from the first row.
         */
        private Value[][] cells;

        public Value(final Object o) {
            Object value = o;
            Value[][] array = null;
            // A Scala Some is unwrapped so the wrapped object is classified instead of the
            // wrapper.
            if (value instanceof Some)
                value = ((Some)value).get();
            // The default text is toString of the input, kept for every type whose branch does not
            // replace it with a placeholder.
            String s = value != null ? value.toString() : null;
            EditorSchemaBuilder.PrimitiveType primitiveType = EditorSchemaBuilder.PrimitiveType.UNKNOWN;
            if (value instanceof String) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.STRING;
            } else if (value instanceof Number) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.NUMBER;
            } else if (value instanceof Boolean) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.BOOLEAN;
            } else if (value instanceof Date) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.DATE;
            } else if (value instanceof Element) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.XML;
            } else if (value instanceof URI || value instanceof URL) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.LINK;
            } else if (value instanceof Document && "svg".equals(((Document)value).getDocumentElement().getNodeName())) {
                primitiveType = EditorSchemaBuilder.PrimitiveType.SVG;
            } else if (value instanceof ImageInfo) {
                final ImageInfo imageInfo = (ImageInfo)value;
                primitiveType = EditorSchemaBuilder.PrimitiveType.IMAGE;
                s = "<image>";
                (array = new Value[6][1])[0][0] = new Value(Base64.encode(imageInfo.content));
                array[1][0] = new Value(imageInfo.extension);
                array[2][0] = new Value(imageInfo.height);
                array[3][0] = new Value(imageInfo.width);
                array[4][0] = new Value(imageInfo.horizontalResolution);
                array[5][0] = new Value(imageInfo.verticalResolution);
            } else if (value instanceof ResultSet) {
                // A result set is written as a table: row 0 holds column labels, row 1 holds type
                // names, and each later row holds one record.
                primitiveType = null;
                s = "<table>";
                final ResultSet set = (ResultSet)value;
                try {
                    final ResultSetMetaData metaData = set.getMetaData();
                    final int columnCount = metaData.getColumnCount();
                    final ArrayList<Object[]> list = new ArrayList<Object[]>();
                    // array2 collects column labels and array3 collects type names; both are sized
                    // by the column count from the metadata.
                    final Value[] array2 = new Value[columnCount];
                    final Value[] array3 = new Value[columnCount];
                    for (int i = 0; i < columnCount; ++i) {
                        array2[i] = new Value(metaData.getColumnLabel(i + 1));
                    }
                    list.add(array2);
                    for (int j = 0; j < columnCount; ++j) {
                        final int columnType = metaData.getColumnType(j + 1);
                        // Compares the JDBC type code from getColumnType against a group of
                        // text-like codes, which map to "System.String"; the other branches map
                        // single codes to the listed type names.
                        if (columnType != 12 && columnType != -9 && columnType != 1 && columnType != -15 && columnType != 2005 && columnType != 2011 && columnType != -1 && columnType != -16) {
                            if (columnType == 4) {
                                array3[j] = new Value("System.Int32");
                            } else if (columnType == -5) {
                                array3[j] = new Value("System.Int64");
                            } else if (columnType == 5) {
                                array3[j] = new Value("System.Int16");
                            } else if (columnType == 3) {
                                array3[j] = new Value("System.Decimal");
                            } else if (columnType == 16 || columnType == -7) {
                                array3[j] = new Value("System.Boolean");
                            } else if (columnType == 91 || columnType == 92 || columnType == 93) {
                                array3[j] = new Value("System.DateTime");
                            } else {
                                // Codes in none of the groups share the empty nullCell, so that
                                // type cell has no text.
                                array3[j] = Value.nullCell;
                            }
                        } else {
                            array3[j] = new Value("System.String");
                        }
                    }
                    list.add(array3);
                    // Reads every remaining row; SQL NULL values leave the cell null, which
                    // writeXml turns into an empty "d" element.
                    while (set.next()) {
                        final Value[] rowCells = new Value[columnCount];
                        for (int k = 0; k < columnCount; ++k) {
                            final Object object = set.getObject(k + 1);
                            if (object != null) {
                                rowCells[k] = new Value(object);
                            }
                        }
                        list.add(rowCells);
                    }
                    // The grid is assigned before the cursor is rewound, so it is kept even if
                    // beforeFirst fails afterwards.
                    array = list.toArray(new Value[list.size()][]);
                    // Rewinding lets the caller iterate the same result set again after it has
                    // been logged.
                    set.beforeFirst();
                } catch (SQLException ex) {
                    // Any SQL failure sets the text to "<error>" and leaves the type null.
                    s = "<error>";
                }
            } else if (value instanceof Element[]) {
                primitiveType = null;
                s = "<xml>";
                final Element[] array4 = (Element[])value;
                // An array of elements becomes one column with one XML-typed cell per element.
                array = new Value[array4.length][1];
                for (int l = 0; l < array4.length; ++l) {
                    array[l][0] = new Value(array4[l]);
                }
            } else if (value instanceof Object[][]) {
                final Object[][] array5 = (Object[][])value;
                final int length = array5.length;
                // The width comes from the first row and the loop sets it to -1 on any null or
                // differently sized row. For example, {{1,2},{3}} gives -1, so no grid is built
                // and the value keeps its UNKNOWN type and toString text.
                int length2 = (array5.length > 0 && array5[0] != null) ? array5[0].length : -1;
                for (final Object[] array6 : array5) {
                    if (array6 == null || array6.length != length2) {
                        length2 = -1;
                        break;
                    }
                }
                // Zero rows or zero columns also skip the grid, leaving the default text and type.
                if (length > 0 && length2 > 0) {
                    array = new Value[length][length2];
                    for (int n = 0; n < length; ++n) {
                        final Object[] array7 = array5[n];
                        final Value[] array8 = array[n];
                        for (int length3 = array7.length, n2 = 0; n2 < length3; ++n2) {
                            final Object o2 = array7[n2];
                            // Null and Scala None cells stay null and are written as empty "d"
                            // elements.
                            if (o2 != null && o2 != TemplateLog.noneValue) {
                                array8[n2] = new Value(o2);
                            }
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof int[][]) {
                final int[][] array9 = (int[][])value;
                final int length4 = array9.length;
                int length5 = (array9.length > 0 && array9[0] != null) ? array9[0].length : -1;
                for (final int[] array10 : array9) {
                    if (array10 == null || array10.length != length5) {
                        length5 = -1;
                        break;
                    }
                }
                if (length4 > 0 && length5 > 0) {
                    array = new Value[length4][length5];
                    for (int n3 = 0; n3 < length4; ++n3) {
                        final int[] array11 = array9[n3];
                        final Value[] array12 = array[n3];
                        for (int n4 = 0; n4 < length5; ++n4) {
                            // Each primitive is autoboxed, so int, long, float, double, short and
                            // byte cells become NUMBER values and boolean cells become BOOLEAN
                            // values.
                            array12[n4] = new Value(array11[n4]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof long[][]) {
                final long[][] array13 = (long[][])value;
                final int length6 = array13.length;
                int length7 = (array13.length > 0 && array13[0] != null) ? array13[0].length : -1;
                for (final long[] array14 : array13) {
                    if (array14 == null || array14.length != length7) {
                        length7 = -1;
                        break;
                    }
                }
                if (length6 > 0 && length7 > 0) {
                    array = new Value[length6][length7];
                    for (int n5 = 0; n5 < length6; ++n5) {
                        final long[] array15 = array13[n5];
                        final Value[] array16 = array[n5];
                        for (int n6 = 0; n6 < length7; ++n6) {
                            array16[n6] = new Value(array15[n6]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof float[][]) {
                final float[][] array17 = (float[][])value;
                final int length8 = array17.length;
                int length9 = (array17.length > 0 && array17[0] != null) ? array17[0].length : -1;
                for (final float[] array18 : array17) {
                    if (array18 == null || array18.length != length9) {
                        length9 = -1;
                        break;
                    }
                }
                if (length8 > 0 && length9 > 0) {
                    array = new Value[length8][length9];
                    for (int n7 = 0; n7 < length8; ++n7) {
                        final float[] array19 = array17[n7];
                        final Value[] array20 = array[n7];
                        for (int n8 = 0; n8 < length9; ++n8) {
                            array20[n8] = new Value(array19[n8]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof double[][]) {
                final double[][] array21 = (double[][])value;
                final int length10 = array21.length;
                int length11 = (array21.length > 0 && array21[0] != null) ? array21[0].length : -1;
                for (final double[] array22 : array21) {
                    if (array22 == null || array22.length != length11) {
                        length11 = -1;
                        break;
                    }
                }
                if (length10 > 0 && length11 > 0) {
                    array = new Value[length10][length11];
                    for (int n9 = 0; n9 < length10; ++n9) {
                        final double[] array23 = array21[n9];
                        final Value[] array24 = array[n9];
                        for (int n10 = 0; n10 < length11; ++n10) {
                            array24[n10] = new Value(array23[n10]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof short[][]) {
                final short[][] array25 = (short[][])value;
                final int length12 = array25.length;
                int length13 = (array25.length > 0 && array25[0] != null) ? array25[0].length : -1;
                for (final short[] array26 : array25) {
                    if (array26 == null || array26.length != length13) {
                        length13 = -1;
                        break;
                    }
                }
                if (length12 > 0 && length13 > 0) {
                    array = new Value[length12][length13];
                    for (int n11 = 0; n11 < length12; ++n11) {
                        final short[] array27 = array25[n11];
                        final Value[] array28 = array[n11];
                        for (int n12 = 0; n12 < length13; ++n12) {
                            array28[n12] = new Value(array27[n12]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof byte[][]) {
                final byte[][] array29 = (byte[][])value;
                final int length14 = array29.length;
                int length15 = (array29.length > 0 && array29[0] != null) ? array29[0].length : -1;
                for (final byte[] array30 : array29) {
                    if (array30 == null || array30.length != length15) {
                        length15 = -1;
                        break;
                    }
                }
                if (length14 > 0 && length15 > 0) {
                    array = new Value[length14][length15];
                    for (int n13 = 0; n13 < length14; ++n13) {
                        final byte[] array31 = array29[n13];
                        final Value[] array32 = array[n13];
                        for (int n14 = 0; n14 < length15; ++n14) {
                            array32[n14] = new Value(array31[n14]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof boolean[][]) {
                final boolean[][] array33 = (boolean[][])value;
                final int length16 = array33.length;
                int length17 = (array33.length > 0 && array33[0] != null) ? array33[0].length : -1;
                for (final boolean[] array34 : array33) {
                    if (array34 == null || array34.length != length17) {
                        length17 = -1;
                        break;
                    }
                }
                if (length16 > 0 && length17 > 0) {
                    array = new Value[length16][length17];
                    for (int n15 = 0; n15 < length16; ++n15) {
                        final boolean[] array35 = array33[n15];
                        final Value[] array36 = array[n15];
                        for (int n16 = 0; n16 < length17; ++n16) {
                            array36[n16] = new Value(array35[n16]);
                        }
                    }
                    s = "<array>";
                    primitiveType = null;
                }
            } else if (value instanceof List && !((List)value).isEmpty()) {
                final List list2 = (List)value;
                // A non-empty list is handed to Base64Util.toRows; when that returns null, no grid
                // is built and the list keeps its toString text.
                final Object[][] rows = Base64Util.toRows(list2);
                if (rows != null) {
                    final int length18 = rows.length;
                    // The column count comes from the first returned row, and every row is read up
                    // to that width.
                    final int length19 = rows[0].length;
                    array = new Value[length18][length19];
                    for (int n17 = 0; n17 < length18; ++n17) {
                        final Object[] array37 = rows[n17];
                        final Value[] array38 = array[n17];
                        for (int n18 = 0; n18 < length19; ++n18) {
                            final Object o3 = array37[n18];
                            if (o3 != null && o3 != TemplateLog.noneValue) {
                                array38[n18] = new Value(o3);
                            }
                        }
                    }
                    primitiveType = null;
                    s = "<array>";
                }
            } else if (value instanceof Seq && !((Seq)value).isEmpty()) {
                final Seq seq = (Seq)value;
                final Object[][] rows2 = Base64Util.toRows(seq);
                if (rows2 != null) {
                    final int length18 = rows2.length;
                    final int length19 = rows2[0].length;
                    array = new Value[length18][length19];
                    for (int n17 = 0; n17 < length18; ++n17) {
                        final Object[] array37 = rows2[n17];
                        final Value[] array38 = array[n17];
                        for (int n18 = 0; n18 < length19; ++n18) {
                            final Object o3 = array37[n18];
                            if (o3 != null && o3 != TemplateLog.noneValue) {
                                array38[n18] = new Value(o3);
                            }
                        }
                    }
                    primitiveType = null;
                    s = "<array>";
                }
            }
            // Fields are written once at the end, so each branch only adjusts the three locals.
            this.text = s;
            this.cells = array;
            this.type = primitiveType;
        }

        /**
         * Writes this Value onto the given element: "t" when a type is set, "val" when text
         * exists, then the grid if there is one.
         */
        final void writeXml(final Element element) {
            if (this.type != null) {
                element.setAttribute("t", this.type.xmlName);
            }
            if (this.text != null) {
                element.setAttribute("val", this.text);
            }
            if (this.cells == null) {
                return;
            }
            final int length = this.cells.length;
            // Height is the row count and width is the first row's length; for a 3x2 grid it
            // writes dh="3", dw="2" and six "d" children.
            final int n = length > 0 ? this.cells[0].length : 0;
            element.setAttribute("dh", Integer.toString(length));
            element.setAttribute("dw", Integer.toString(n));
            final Document ownerDocument = element.getOwnerDocument();
            for (final Value[] array : this.cells) {
                // Cells are written row by row with no row wrapper, so a reader must use dw to
                // split the flat "d" list back into rows.
                for (int j = 0; j < n; ++j) {
                    final Element element2 = ownerDocument.createElement("d");
                    element.appendChild(element2);
                    final Value value = array[j];
                    // A null cell still produces its "d" element, which keeps the positions of
                    // later cells intact.
                    if (value != null) {
                        value.writeXml(element2);
                    }
                }
            }
        }
    }

    /**
     * Shared do-nothing store; since it is a public non-final static, code that reassigns it
     * affects every user.
     */
    public static ValueStore nullLog = new NoOpLog();
    /**
     * The Scala None object, compared by reference so that None cells in arrays, lists and
     * sequences are left empty.
     */
    private static final Object noneValue = None$.empty();
    /**
     * Null when key setup failed, which makes every later rsaEncrypt call throw.
     */
    private static final Cipher rsaCipher;
    private static final SecureRandom secureRandom;

    static {
        // The RSA public key modulus and exponent are parsed from Base64 text as unsigned big
        // integers, the 1 forcing a positive sign.
        final BigInteger bigInteger = new BigInteger(1, Base64.decode("tV7PxTj1dNbRNPcC34K/d1hcgiX2t6Ck612ang7zmVI2BfUhhWfWV+tFt6S/MGuBDYiYybFkknpwxhxxSWKjW/QIwLRahat2/P2KrmB0iEj/3z68hsSbDFR+t1ywyoHQBMHB5UD3u/H9Tbm5h734ezRoAk+bm0HQPmNwtfbbNjsR0RMRYa/GD4ikCae1MwQ3ISB9IOyNAZwrez3Sh776q52XNFHlgOZgz/MBTaBZXTuqcZVVqRFplUbS6bqeDR+Mx8vd0zRTEItoMMe9+iTOCAhWBS9s9dn71y3HWELAaW61Hh6jGJ8sEAXj2RcWqAyhoSbWnHKd5E7QAB0o9B/pCB2GhO4uyzxEKHIS9jsVOhDMmlSC3o3krL9H4SGr62TCvqXVx23pYdwjPycZOYIkFRTD/3ibDgpnFXRy3e16+fTDGJJ+uTzG7n7IE+MaW389DP4jTyy7t7UJje2ERCH3coD7Hbl6iZNG7pOyovpOCdfVbsAnErHns2CTDNVWjycLIZuwXRrc7ytztMw+31foPiVYPjC6MEZ6cLZQq9PSnp3ZKn2qSFoimR8rmtqMyG8UR5JQvc8sHZl7AuDfKTioJJ2Ss/OkdOjBviQm6X53cFXIOZ9jzTJNxmmsGLyzeI481vGzqATA4A6qPHEzL+E7S6cuLi7vQCiA9A9Q9/xagC8="));
        final BigInteger bigInteger2 = new BigInteger(1, Base64.decode("AQAB"));
        final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigInteger, bigInteger2);
        Cipher instance;
        try {
            // OAEP padding with SHA-1 and MGF1 is used for the key wrap, and the cipher is put in
            // encrypt mode once here and reused afterwards.
            final PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            (instance = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")).init(Cipher.ENCRYPT_MODE, generatePublic);
        }
        catch (Exception ex) {
            final PrintStream err = System.err;
            if (err != null) {
                err.println("Error setting up Templater Editor encryption");
            }
            // A setup failure is only reported on standard error, so the class still loads and the
            // failure shows up later when a log is encrypted.
            instance = null;
        }
        rsaCipher = instance;
        // Created after the cipher and shared by every buildLogXml call to generate AES keys.
        secureRandom = new SecureRandom();
    }
}
