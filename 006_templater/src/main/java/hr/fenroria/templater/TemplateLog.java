/*
 * Records template-processing operations (tag replacements, resizes and clones) as a list of
 * entries, then turns them into an encrypted XML element. Each LogRecorder holds the shared
 * TemplateLog and its own id from newRecorder. Every call appends a typed entry to the shared
 * entries list, and duplicate creates new recorders that take the next ids in order. Values are
 * converted into Value trees when they are recorded, so images, tables, arrays and files are read
 * at that moment. toXml renders the entries as XML, gzips it, encrypts it with a new AES key, and
 * wraps that key and IV with the static RSA public key.
 */
package hr.fenroria.templater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.collection.Seq;

final class TemplateLog {

  /**
   * Marker type for the entries list. toXml dispatches on the concrete class with instanceof, so
   * an entry of any class it does not test for produces no output.
   */
  interface LogEntry {
  }

  /**
   * Snapshot of a recorded value: a kind code, a display text and an optional grid of nested
   * Values. The constructor builds the grid recursively, and writeTo writes it as attributes and d
   * children.
   */
  static final class Value {
    /**
     * Null for tables, element arrays and matrices; writeTo then writes no t attribute.
     */
    private SchemaBuilder.PrimitiveKind type;
    private String text;
    /**
     * Rows of nested Values. A null cell means the source item was null and is written as an empty
     * d element.
     */
    private Value[][] cells;

    public Value(final Object data) {
      // Defaults to the data's toString, so an unrecognized object keeps its text with kind
      // UNKNOWN. Null data leaves both text and cells null.
      String text = data != null ? data.toString() : null;
      Value[][] cells = null;
      SchemaBuilder.PrimitiveKind type = SchemaBuilder.PrimitiveKind.UNKNOWN;
      if (data instanceof String) {
        type = SchemaBuilder.PrimitiveKind.STRING;
      } else if (data instanceof Number) {
        type = SchemaBuilder.PrimitiveKind.NUMBER;
      } else if (data instanceof Boolean) {
        type = SchemaBuilder.PrimitiveKind.BOOLEAN;
      } else if (
        (data instanceof Date)
          || (data instanceof LocalDate)
          || (data instanceof OffsetDateTime)
          || (data instanceof ZonedDateTime)
          || (data instanceof LocalDateTime)
      ) {
        type = SchemaBuilder.PrimitiveKind.DATE;
      } else if (data instanceof Element) {
        type = SchemaBuilder.PrimitiveKind.XML;
      } else if (data instanceof URI || data instanceof URL) {
        type = SchemaBuilder.PrimitiveKind.LINK;
      } else if (
        (data instanceof Document) && ("svg".equals(((Document) data).getDocumentElement().getNodeName()))
      ) {
        type = SchemaBuilder.PrimitiveKind.SVG;
      } else if (data instanceof ImageInfo) {
        type = SchemaBuilder.PrimitiveKind.IMAGE;
        ImageInfo img = (ImageInfo) data;
        text = "<image>";
        // Six single-column rows in a fixed order: base64 content, extension, height, width,
        // horizontal resolution and vertical resolution. The order fixes the meaning of each d
        // child that writeTo emits.
        cells = new Value[6][1];
        cells[0][0] = new Value(Base64.encode(img.content));
        cells[1][0] = new Value(img.extension);
        cells[2][0] = new Value(img.height);
        cells[3][0] = new Value(img.width);
        cells[4][0] = new Value(img.horizontalResolution);
        cells[5][0] = new Value(img.verticalResolution);
      } else if (data instanceof ResultSet) {
        text = "<table>";
        // Tables carry no kind code; their shape is given by the cell grid.
        type = null;
        ResultSet rs = (ResultSet) data;
        try {
          ResultSetMetaData meta = rs.getMetaData();
          int len = meta.getColumnCount();
          ArrayList<Value[]> tbl = new ArrayList<>();
          Value[] row = new Value[len];
          Value[] metarow = new Value[len];
          // first row holds column labels, second row the matching .NET type names
          for (int x = 0; x < len; ++x) {
            // JDBC column indexes start at 1, hence x + 1.
            row[x] = new Value(meta.getColumnLabel(x + 1));
          }
          tbl.add(row);
          for (int x = 0; x < len; ++x) {
            final int t = meta.getColumnType(x + 1);
            if (
              t == Types.CHAR
                || t == -9
                || t == Types.VARCHAR
                || t == -15
                || t == 2005
                || t == 2011
                || t == -1
                || t == -16
            ) {
              metarow[x] = new Value("System.String");
            } else if (t == Types.INTEGER) {
              metarow[x] = new Value("System.Int32");
            } else if (t == Types.BIGINT) {
              metarow[x] = new Value("System.Int64");
            } else if (t == Types.SMALLINT) {
              metarow[x] = new Value("System.Int16");
            } else if (t == Types.DECIMAL) {
              metarow[x] = new Value("System.Decimal");
            } else if (t == Types.BOOLEAN || t == -7) {
              metarow[x] = new Value("System.Boolean");
            } else if (t == Types.DATE || t == Types.TIME || t == Types.TIMESTAMP) {
              metarow[x] = new Value("System.DateTime");
            } else {
              // Columns with no mapped name all share EMPTY. It is built from null, so it has only
              // the UNKNOWN kind and no text.
              metarow[x] = EMPTY;
            }
          }
          tbl.add(metarow);
          // Data rows follow the two header rows, and SQL NULLs stay as null cells. For example, 3
          // columns and 2 data rows give a cells grid of 4 rows by 3 columns.
          while (rs.next()) {
            row = new Value[len];
            for (int x = 0; x < len; ++x) {
              final Object obj = rs.getObject(x + 1);
              if (obj != null) {
                row[x] = new Value(obj);
              }
            }
            tbl.add(row);
          }
          cells = tbl.toArray(new Value[tbl.size()][]);
          // Rewinds the cursor so the result set can still be read after logging, which requires a
          // scrollable result set. An SQLException anywhere in this block only changes the text to
          // <error>; cells keeps whatever was set before the failure.
          rs.beforeFirst();
        } catch (SQLException e) {
          text = "<error>";
        }
      } else if (data instanceof Element[]) {
        text = "<xml>";
        type = null;
        final Element[] e = (Element[]) data;
        cells = new Value[e.length][1];
        for (int x = 0; x < e.length; ++x) {
          cells[x][0] = new Value(e[x]);
        }
      } else if ((data != null) && data.getClass().isArray()) {
        // arrayToMatrix may return null. In that case the array keeps its toString text with
        // UNKNOWN kind and no cells.
        Object[][] tbl = Utils.arrayToMatrix(data);
        if (tbl != null) {
          // Both dimensions come from the first row, so every row must be at least cr long.
          final int cc = tbl.length, cr = tbl[0].length;
          cells = new Value[cc][cr];
          for (int x = 0; x < cc; ++x) {
            final Object[] row = tbl[x];
            final Value[] crow = cells[x];
            for (int y = 0; y < cr; ++y) {
              // Each item is unwrapped before recursing; items that unwrap to null stay as empty
              // cells.
              final Object o = Utils.unwrap(row[y]);
              if (o != null) {
                crow[y] = new Value(o);
              }
            }
          }
          text = "<array>";
          type = null;
        }
      } else if ((data instanceof List<?>) && (!((List<?>) data).isEmpty())) {
        Object[][] tbl = Utils.listToMatrix((List<?>) data);
        if (tbl != null) {
          final int cc = tbl.length, cr = tbl[0].length;
          cells = new Value[cc][cr];
          for (int x = 0; x < cc; ++x) {
            final Object[] row = tbl[x];
            final Value[] crow = cells[x];
            for (int y = 0; y < cr; ++y) {
              final Object o = Utils.unwrap(row[y]);
              if (o != null) {
                crow[y] = new Value(o);
              }
            }
          }
          text = "<array>";
          type = null;
        }
      } else if ((data instanceof Seq<?>) && (!((Seq<?>) data).isEmpty())) {
        Object[][] tbl = Utils.seqToMatrix((Seq<?>) data);
        if (tbl != null) {
          final int cc = tbl.length, cr = tbl[0].length;
          cells = new Value[cc][cr];
          for (int x = 0; x < cc; ++x) {
            final Object[] row = tbl[x];
            final Value[] crow = cells[x];
            for (int y = 0; y < cr; ++y) {
              final Object o = Utils.unwrap(row[y]);
              if (o != null) {
                crow[y] = new Value(o);
              }
            }
          }
          text = "<array>";
          type = null;
        }
      } else if (data instanceof File) {
        type = SchemaBuilder.PrimitiveKind.EMBEDDED_DOCUMENT;
        File file = (File) data;
        text = file.getName();
        cells = new Value[1][1];
        try {
          // The whole file is read into memory and base64-encoded. A read failure propagates as
          // UncheckedIOException instead of becoming an error value.
          cells[0][0] = new Value(Base64.encode(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
      // The fields are assigned once at the end, after any branch above has replaced the defaults.
      this.text = text;
      this.cells = cells;
      this.type = type;
    }

    /**
     * Writes kind and text as attributes, then appends one d child per cell in row order,
     * recursing into non-null cells. The row count goes to dh and the first row's length to dw.
     * For a 4 by 3 table, dh is 4, dw is 3 and 12 d children follow.
     */
    final void writeTo(final Element node) {
      if (type != null) {
        node.setAttribute("t", type.code);
      }
      if (text != null) {
        node.setAttribute("val", text);
      }
      if (cells == null) {
        return;
      }
      final int w = cells.length, h = cells.length > 0 ? cells[0].length : 0;
      node.setAttribute("dh", Integer.toString(w));
      node.setAttribute("dw", Integer.toString(h));
      final Document doc = node.getOwnerDocument();
      for (final Value[] row : cells) {
        // Every row is walked only up to the first row's width.
        for (int x = 0; x < h; ++x) {
          final Element p = doc.createElement("d");
          node.appendChild(p);
          final Value pr;
          if ((pr = row[x]) != null) {
            pr.writeTo(p);
          }
        }
      }
    }

    /**
     * One instance shared by every result-set column whose type has no mapped name.
     */
    private static Value EMPTY = new Value(null);

  }

  /**
   * Whole-tag replacement; id is the id of the recorder that made the call.
   */
  static final class Replace implements LogEntry {
    public String tag;
    public int id;
    public Value value;
  }

  /**
   * Replacement of a single occurrence of a tag; index holds the occurrence passed to replace.
   */
  static final class IndexedReplace implements LogEntry {
    public String tag;
    public int id, index;
    public Value value;
  }

  /**
   * Records that the recorder with this id was split into count copies. The copies' own ids are
   * not stored here.
   */
  static final class Clone implements LogEntry {
    public int id, count;
  }

  /**
   * Resize by tag names; the array is the caller's, kept by reference.
   */
  static final class TagResize implements LogEntry {
    public String[] tags;
    public int id, count;
  }

  /**
   * Resize by tag positions; each position is written as a p attribute next to its tag.
   */
  static final class PositionResize implements LogEntry {
    public Templater.TagPosition[] positions;
    public int id, count;
  }

  /**
   * Appends every call to the owning log, tagged with this recorder's id. All recorders of one log
   * write to the same entries list.
   */
  static final class LogRecorder implements Recorder {

    private final TemplateLog log;
    private final int id;

    LogRecorder(final TemplateLog log, final int id) {
      this.log = log;
      this.id = id;
    }

    @Override
    public final void replace(final String tag, final Object value) {
      final TemplateLog log = this.log;
      final int id = this.id;
      final Replace entry = new Replace();
      entry.tag = tag;
      entry.id = id;
      // The value is converted into a Value right away, so the snapshot reflects the object at the
      // time of recording. A ResultSet is read to its end and rewound at this point.
      entry.value = new Value(value);
      log.entries.add(entry);
    }

    @Override
    public final void replace(final String tag, final int occurrence, final Object value) {
      final TemplateLog log = this.log;
      final int id = this.id;
      final IndexedReplace entry = new IndexedReplace();
      entry.tag = tag;
      entry.id = id;
      entry.index = occurrence;
      entry.value = new Value(value);
      log.entries.add(entry);
    }

    @Override
    public void resize(final String[] tags, final int count) {
      final TemplateLog log = this.log;
      final int id = this.id;
      final TagResize entry = new TagResize();
      // The array is stored as given, not copied.
      entry.tags = tags;
      entry.id = id;
      entry.count = count;
      log.entries.add(entry);
    }

    @Override
    public void resize(final Templater.TagPosition[] positions, final int count) {
      final TemplateLog log = this.log;
      final int id = this.id;
      final PositionResize entry = new PositionResize();
      entry.positions = positions;
      entry.id = id;
      entry.count = count;
      log.entries.add(entry);
    }

    @Override
    public Recorder[] duplicate(final int count) {
      final int id = this.id;
      final TemplateLog log = this.log;
      // A negative count records nothing and returns an empty array. A count of zero still records
      // a Clone entry with count 0.
      if (count < 0) return new Recorder[0];
      final Clone entry = new Clone();
      entry.id = id;
      entry.count = count;
      log.entries.add(entry);
      // Each copy takes the next id from the shared log. For example, if ids 0 to 2 are already
      // taken, duplicate(2) yields recorders with ids 3 and 4.
      final Recorder[] recs = new Recorder[count];
      for (int x = 0; x < count; ++x) {
        recs[x] = log.newRecorder();
      }
      return recs;
    }

  }

  /**
   * Recorder used when nothing should be logged: every call is ignored, and duplicate returns this
   * same instance count times.
   */
  static final class NoOpRecorder implements Recorder {

    @Override
    public void replace(final String tag, final Object value) {
    }

    @Override
    public void replace(final String tag, final int occurrence, final Object value) {
    }

    @Override
    public void resize(final String[] tags, final int count) {
    }

    @Override
    public void resize(final Templater.TagPosition[] positions, final int count) {
    }

    @Override
    public Recorder[] duplicate(final int count) {
      if (count < 0) return new Recorder[0];
      final Recorder[] recs = new Recorder[count];
      Arrays.fill(recs, this);
      return recs;
    }

  }

  /**
   * Ids start at 0. Entries from the first recorder therefore carry no id attribute in toXml,
   * which writes only ids above zero.
   */
  private int nextId;

  public final Recorder newRecorder() {
    return new LogRecorder(this, allocateId());
  }

  private int allocateId() {
    return nextId++;
  }

  /**
   * Append-only list written by every LogRecorder of this log and read in order by toXml.
   */
  final ArrayList<LogEntry> entries = new ArrayList<>();

  /**
   * Holds no state, so one instance serves every caller.
   */
  public static Recorder noOpRecorder = new NoOpRecorder();

  /**
   * Null when RSA setup failed; rsaEncrypt then throws.
   */
  private final static Cipher rsaCipher;

  static {
    final String key = "tV7PxTj1dNbRNPcC34K/d1hcgiX2t6Ck612ang7zmVI2BfUhhWfWV+tFt6S/MGuBDYiYybFkknpwxhxxSWKjW/QIwLRahat2/P2KrmB0iEj/3z68hsSbDFR+t1ywyoHQBMHB5UD3u/H9Tbm5h734ezRoAk+bm0HQPmNwtfbbNjsR0RMRYa/GD4ikCae1MwQ3ISB9IOyNAZwrez3Sh776q52XNFHlgOZgz/MBTaBZXTuqcZVVqRFplUbS6bqeDR+Mx8vd0zRTEItoMMe9+iTOCAhWBS9s9dn71y3HWELAaW61Hh6jGJ8sEAXj2RcWqAyhoSbWnHKd5E7QAB0o9B/pCB2GhO4uyzxEKHIS9jsVOhDMmlSC3o3krL9H4SGr62TCvqXVx23pYdwjPycZOYIkFRTD/3ibDgpnFXRy3e16+fTDGJJ+uTzG7n7IE+MaW389DP4jTyy7t7UJje2ERCH3coD7Hbl6iZNG7pOyovpOCdfVbsAnErHns2CTDNVWjycLIZuwXRrc7ytztMw+31foPiVYPjC6MEZ6cLZQq9PSnp3ZKn2qSFoimR8rmtqMyG8UR5JQvc8sHZl7AuDfKTioJJ2Ss/OkdOjBviQm6X53cFXIOZ9jzTJNxmmsGLyzeI481vGzqATA4A6qPHEzL+E7S6cuLi7vQCiA9A9Q9/xagC8=";
    // The modulus is the base64 text read as an unsigned big integer, and the exponent is a fixed
    // three-byte value.
    final BigInteger mod = new BigInteger(1, Base64.decode(key));
    final BigInteger exp = new BigInteger(new byte[]{1, 0, 1});
    final RSAPublicKeySpec spec = new RSAPublicKeySpec(mod, exp);
    final PublicKey publicKey;
    Cipher cipher;
    try {
      final KeyFactory factory = KeyFactory.getInstance("RSA");
      publicKey = factory.generatePublic(spec);
      cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    } catch (Exception e) {
      final PrintStream ps = System.err;
      if (ps != null) ps.println("Error setting up Templater Editor encryption");
      cipher = null;
    }
    rsaCipher = cipher;
  }

  private static final SecureRandom random = new SecureRandom();

  /**
   * Synchronized because the single static Cipher instance is shared, and a Cipher must not be
   * used by several threads at once.
   */
  private static synchronized String rsaEncrypt(final byte[] value) throws BadPaddingException, IllegalBlockSizeException {
    if (rsaCipher != null) {
      return Base64.encode(rsaCipher.doFinal(value));
    } else {
      throw new RuntimeException("Unable to create schema due to encryption setup problems");
    }
  }

  /**
   * Returns null when nothing was logged. Otherwise it builds a log tree with one child per entry,
   * serializes it, and returns a new log element that holds only the encrypted form. Any failure,
   * including the RSA setup problem, is rethrown as a RuntimeException.
   */
  public final Element toXml(final DocumentBuilder db, final TransformerFactory transformerFactory) {
    try {
      final Document doc = db.newDocument();
      final Element root;
      if (entries.isEmpty()) root = null;
      else {
        root = doc.createElement("log");
        final TemplateLog log = this;
        for (final LogEntry logentry : log.entries) {
          // Replace and IndexedReplace share one output shape; only the indexed kind adds the i
          // attribute.
          final Replace entry = logentry instanceof Replace ? (Replace) logentry : null;
          final IndexedReplace indexed = logentry instanceof IndexedReplace ? (IndexedReplace) logentry : null;
          if ((entry != null) || (indexed != null)) {
            final Element node = doc.createElement("replace");
            if (indexed != null) node.setAttribute("i", Integer.toString(indexed.index));
            final int id = entry != null ? entry.id : indexed.id;
            // The first recorder's id 0 is left out.
            if (id > 0) node.setAttribute("id", Integer.toString(id));
            node.setAttribute("tag", entry != null ? entry.tag : indexed.tag);
            final Value val = entry != null ? entry.value : indexed.value;
            val.writeTo(node);
            root.appendChild(node);
            continue;
          }
          if (logentry instanceof TagResize) {
            final TagResize resize = (TagResize) logentry;
            final Element node = doc.createElement("resize");
            node.setAttribute("c", Integer.toString(resize.count));
            if (resize.id > 0) node.setAttribute("id", Integer.toString(resize.id));
            for (final String tag : resize.tags) {
              final Element tnode = doc.createElement("tag");
              tnode.setTextContent(tag);
              node.appendChild(tnode);
            }
            root.appendChild(node);
            continue;
          }
          if (logentry instanceof PositionResize) {
            final PositionResize resize = (PositionResize) logentry;
            final Element node = doc.createElement("resize");
            node.setAttribute("c", Integer.toString(resize.count));
            if (resize.id > 0) node.setAttribute("id", Integer.toString(resize.id));
            for (final Templater.TagPosition pos : resize.positions) {
              final Element tnode = doc.createElement("tag");
              tnode.setAttribute("p", Integer.toString(pos.position));
              tnode.setTextContent(pos.tag);
              node.appendChild(tnode);
            }
            root.appendChild(node);
            continue;
          }
          // Clone entries carry only the count and the source recorder id; the ids of the new
          // recorders are not written.
          if (logentry instanceof Clone) {
            final Clone clone = (Clone) logentry;
            final Element node = doc.createElement("clone");
            node.setAttribute("c", Integer.toString(clone.count));
            if (clone.id > 0) node.setAttribute("id", Integer.toString(clone.id));
            root.appendChild(node);
          }
        }
      }
      // The plain root is returned only when it is null or no entry produced a child node.
      if ((root == null) || (!root.hasChildNodes())) return root;
      final Transformer tty = transformerFactory.newTransformer();
      tty.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      tty.setOutputProperty(OutputKeys.METHOD, "xml");
      tty.setOutputProperty(OutputKeys.INDENT, "no");
      tty.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      final ByteArrayOutputStream str = new ByteArrayOutputStream();
      // The XML is compressed before encryption, because encrypted output no longer compresses.
      final GZIPOutputStream gzstr = new GZIPOutputStream(str);
      tty.transform(new DOMSource(root), new StreamResult(gzstr));
      gzstr.close();
      // A new 256-bit AES key is generated on every call, and CBC picks its IV during init. Key
      // and IV are then RSA-encrypted into the k and v attributes.
      final KeyGenerator gen = KeyGenerator.getInstance("AES");
      gen.init(256, random);
      final SecretKey key = gen.generateKey();
      final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"));
      final byte[] raw = str.toByteArray();
      // Created in the same document as the plaintext tree, but root is never attached to it, so
      // only the encrypted element is returned.
      final Element result = doc.createElement("log");
      result.setTextContent(Base64.encode(cipher.doFinal(raw)));
      result.setAttribute("k", rsaEncrypt(key.getEncoded()));
      result.setAttribute("v", rsaEncrypt(cipher.getIV()));
      return result;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

}
