/*
 * Shared XML and image helpers for Office Open XML package parts. One DOM builder, without
 * namespace handling, is configured from system properties when the class loads. Text replacement
 * works across split text runs, and there is URL escaping, DOM tree walks by qualified name,
 * relative part-path resolution and image encoding with DPI detection. The static initializer
 * creates the singleton and reads the builder settings once; the default DPI is read lazily on
 * first use and then cached. Callers pass in reusable StringBuilder and ArrayList buffers that
 * these methods clear or fill, so a buffer must not be shared between concurrent calls.
 */
package hr.fenroria.templater;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.Tuple2;
import scala.collection.TraversableOnce;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.immutable.Set;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.ArrayBuffer;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction0$mcV$sp;
import scala.runtime.BoxesRunTime;
import scala.runtime.RichInt$;
import scala.util.Try$;

/**
 * Has a single instance, created during class initialization; the constructor is private, so no
 * other instance can be made.
 */
final class DocxXmlUtils
{
  /**
   * Assigned by the constructor that the static initializer runs, so it is set before any static
   * method that reads it, such as readImageInfo, can run.
   */
  public static DocxXmlUtils instance;
  private final String relationsNamespace = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
  public final String imageRelType = relationsNamespace + "/image";
  public final String tableRelType = relationsNamespace + "/table";
  public final String commentsRelType = relationsNamespace + "/comments";
  public final String vmlDrawingRelType = relationsNamespace + "/vmlDrawing";
  public final String drawingRelType = relationsNamespace + "/drawing";
  public final String chartRelType = relationsNamespace + "/chart";
  public final String pivotTableRelType = relationsNamespace + "/pivotTable";
  public final String pivotCacheRelType = relationsNamespace + "/pivotCacheDefinition";
  public final String worksheetRelType = relationsNamespace + "/worksheet";
  public final String headerRelType = relationsNamespace + "/header";
  public final String footerRelType = relationsNamespace + "/footer";
  public final String hyperlinkRelType = relationsNamespace + "/hyperlink";
  /**
   * Kept as a qualified name with its prefix, because the builder does not handle namespaces and
   * attribute names are matched exactly as written in the XML.
   */
  public final String relIdAttribute = "r:id";
  /**
   * Holds one escape string per character code 0 to 31, indexed by the char value in escapeUrl;
   * PercentEncoder produces the entries.
   */
  private final String[] charEscapeTable = (String[]) ((TraversableOnce) RichInt$.MODULE$.until$extension0(0, 32).map(new PercentEncoder(), IndexedSeq$.MODULE$.canBuildFrom())).toArray(ClassTag$.MODULE$.apply(String.class));
  /**
   * Shared by every parseXml call, which locks on it so only one parse uses it at a time.
   */
  public final DocumentBuilder documentBuilder;
  /**
   * Cached default DPI, meaningful only once dpiInitialized is true; the flag is volatile, so a
   * thread that sees it true also sees the value written before it.
   */
  private double defaultDpi;
  private volatile boolean dpiInitialized;

  static
  {
    // The constructor stores itself in instance, so the result of new need not be kept here.
    new DocxXmlUtils();
  }

  private DocxXmlUtils()
  {
    instance = this;
    Properties settings = System.getProperties();
    // Deferred node expansion defaults to off and the entity-related protections to on; an
    // unparsable value makes class initialization fail with the RuntimeException from
    // booleanProperty.
    boolean deferExpansion = booleanProperty("templater:defer-node-expansion", false);
    boolean addSecureProcessing = booleanProperty("templater:xxe-protection", true);
    // A factory class named in templater:DocumentBuilderFactory replaces the default JAXP lookup;
    // both paths apply the same configureBuilder settings.
    documentBuilder = settings.containsKey("templater:DocumentBuilderFactory")
            ? createBuilderFromProperty(settings, "templater:DocumentBuilderFactory", deferExpansion, addSecureProcessing)
            : createDefaultBuilder(deferExpansion, addSecureProcessing);
  }

  /**
   * Percent-escapes space, double quote, angle and square brackets, backslash, caret, backtick,
   * braces, pipe and '%' itself, control characters through charEscapeTable, and a fixed set of
   * code points above 255; every other character is copied unchanged. For example "a b" gives
   * "a%20b". Because '%' is escaped as well, an already escaped "a%20b" becomes "a%2520b". buff is
   * cleared first.
   */
  public final String escapeUrl(String in, StringBuilder buff)
  {
    buff.setLength(0);
    int c = 0;
    int i = 0;
    while (i < in.length())
    {
      char ch = in.charAt(i);
      i++;
      switch (ch)
      {
        case ' ':
          buff.append("%20");
          break;
        case '"':
          buff.append("%22");
          break;
        case '<':
          buff.append("%3C");
          break;
        case '>':
          buff.append("%3E");
          break;
        case '[':
          buff.append("%5B");
          break;
        case '\\':
          buff.append("%5C");
          break;
        case ']':
          buff.append("%5D");
          break;
        case '^':
          buff.append("%5E");
          break;
        case '`':
          buff.append("%60");
          break;
        case '{':
          buff.append("%7B");
          break;
        case '|':
          buff.append("%7C");
          break;
        case '}':
          buff.append("%7D");
          break;
        case 256:
          buff.append("%C4%80");
          break;
        case 257:
          buff.append("%C4%81");
          break;
        case 274:
          buff.append("%C4%92");
          break;
        case 275:
          buff.append("%C4%93");
          break;
        case 298:
          buff.append("%C4%AA");
          break;
        case 299:
          buff.append("%C4%AB");
          break;
        case 332:
          buff.append("%C5%8C");
          break;
        case 333:
          buff.append("%C5%8D");
          break;
        case 362:
          buff.append("%C5%AA");
          break;
        case 363:
          buff.append("%C5%AB");
          break;
        case '%':
          buff.append("%25");
          break;
        default:
          // Codes 0 to 31 go through the table; none of the explicit cases above are below 32, so
          // no control character is caught earlier.
          if (ch < 32)// control characters
          {
            buff.append(charEscapeTable[ch]);
            break;
          }
          else
          {
            buff.append(ch);
            c++;
            break;
          }
      }
    }
    // c counts the characters copied unchanged, so when it equals the length nothing was escaped
    // and the input string is returned without building a new one.
    if (in.length() == c) return in;
    return buff.toString();
  }

  /**
   * Replaces the first occurrence of from in the joined text of txtParts, even when it spans
   * several parts, and returns false with no change when there is none. The replacement goes into
   * the part where the match begins, and the matched characters are cut from that part and the
   * following ones, leaving all other text in place. buff is scratch space.
   */
  public static boolean replaceText(ArrayList<Element> txtParts, String from, String to, boolean preserveEnclosingSpaces, StringBuilder buff)
  {
    int txtLen;
    int i;
    buff.setLength(0);
    i = 0;
    while (i < txtParts.size())
    {
      buff.append(((Node) txtParts.get(i)).getTextContent());
      i++;
    }

    // The search runs on the joined text because a placeholder can be split over several runs.
    String text = buff.toString();
    buff.setLength(0);
    int start = text.indexOf(from);
    if (start < 0) return false;

    // advance to part where placeholder begin
    int currentNode = -1;
    int len = 0;
    // Stops at the first part whose running end passes start, leaving currentNode on the part that
    // holds the match's first character. For parts "Hel", "lo [na", "me] x" and from "[name]":
    // start is 6 and len runs 3 then 9, so currentNode is 1.
    for (i = 0; i < txtParts.size() && len <= start; i++)
    {
      currentNode++;
      len += ((Node) txtParts.get(i)).getTextContent().length();
    }

    int replacedChars = from.length();
    // Turns start into an offset inside that part: 6 - 9 + 6 = 3, the position of '[' in "lo [na".
    start = start - len + ((Node) txtParts.get(currentNode)).getTextContent().length();
    do
    {
      Element partNode = (Element) txtParts.get(currentNode++);
      String txtPart = partNode.getTextContent();
      // Characters removed from this part: the rest of it after start, capped by what is still
      // left to remove. In the example that is min(3, 6) = 3 in part 1, then min(5, 3) = 3 in part
      // 2.
      txtLen = Math.min(txtPart.length() - start, replacedChars);

      // append text that is before replaced part
      buff.append(txtPart, 0, start);

      // append replacement
      if (replacedChars == from.length())
      {
        // True only on the first pass, so to is inserted once, in the part where the match begins,
        // and later parts only lose characters. With to "Bob" the example ends as "lo Bob" and "
        // x".
        buff.append(to);
      }

      // append text that is after replaced part
      buff.append(txtPart, start + txtLen, txtPart.length());
      // Part text is rewritten in place and no node is added or removed, so the indices in
      // txtParts stay valid.
      partNode.setTextContent(buff.toString());
      buff.setLength(0);

      replacedChars -= txtLen;
      // Every later part is consumed from its beginning.
      start = 0;
    }
    while (replacedChars > 0);

    // Second pass, from the last part to the first. A part that begins or ends with whitespace
    // gets xml:space="preserve" so its edge spaces are kept. Text from a run of whitespace-only
    // parts is gathered in buff and put after the nearest earlier non-blank part, which is marked
    // the same way.
    if (preserveEnclosingSpaces)
    {
      boolean removeSpaces = false;
      for (i = txtParts.size() - 1; i >= 0; i--)
      {
        Element partNode = (Element) txtParts.get(i);
        String txtPart = partNode.getTextContent();
        // Empty parts fail the length checks in both branches, so they neither end nor start a
        // whitespace run.
        if (removeSpaces && txtPart.length() > 0)
        {
          if (isWhitespaceOnly(txtPart))
          {
            buff.append(txtPart);
          }
          else
          {
            // make removed spaces from replaced text place inside this part
            partNode.setAttribute("xml:space", "preserve");
            // The part ends up with its own text followed by the gathered whitespace.
            buff.insert(0, txtPart);
            partNode.setTextContent(buff.toString());
            removeSpaces = false;
          }
        }
        else if (txtPart.length() > 0 && (Character.isWhitespace(txtPart.charAt(0)) || Character.isWhitespace(txtPart.charAt(txtPart.length() - 1))))
        {
          if (isWhitespaceOnly(txtPart))
          {
            // Starts a new run; buff is reset so it carries only this run's whitespace.
            removeSpaces = true;
            buff.setLength(0);
            buff.append(txtPart);
          }
          else
          {
            partNode.setAttribute("xml:space", "preserve");
          }
        }
      }
    }
    return true;
  }

  /**
   * Scans from the end and stops at the first non-whitespace character.
   */
  private static boolean isWhitespaceOnly(String part)
  {
    int i;
    boolean onlySpaces = true;
    i = part.length() - 1;
    while (onlySpaces && i >= 0)
    {
      onlySpaces = Character.isWhitespace(part.charAt(i));
      i--;
    }

    return onlySpaces;
  }

  /**
   * Turns off validation, namespace handling and DTD loading, so names keep their prefixes (e.g.
   * "w:t") and other methods match them by qualified name. The defer-node-expansion and DTD
   * features are parser-specific: a factory that rejects one fails here, and the exception reaches
   * the create*Builder caller.
   */
  private static DocumentBuilder configureBuilder(DocumentBuilderFactory factory, boolean deferExpansion, boolean addSecureProcessing)
  {
    try
    {
      factory.setValidating(false);
      factory.setFeature("http://xml.org/sax/features/namespaces", false);
      factory.setFeature("http://xml.org/sax/features/validation", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", deferExpansion);
      factory.setNamespaceAware(false);
      if (addSecureProcessing)
      {
        // secure processing is not supported by every factory, so failures are ignored
        Try$.MODULE$.apply(new AbstractFunction0$mcV$sp()
        {
          @Override
          public void apply$mcV$sp()
          {
            try
            {
              factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            }
            catch (Exception ex)
            {
              throw sneakyThrow(ex);
            }
          }
        });
        // Unlike secure processing, these settings are not wrapped in Try, so a factory that
        // rejects them makes builder creation fail.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
      }
      return factory.newDocumentBuilder();
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Scala's toBoolean accepts only "true" or "false" in any letter case; any other value is
   * rethrown as an error naming the key and carrying the parser's message. A missing key gives
   * defaultVal.
   */
  private static boolean booleanProperty(String key, boolean defaultVal)
  {
    boolean result;
    Properties settings = System.getProperties();
    if (settings != null && settings.containsKey(key))
    {
      try
      {
        result = (new StringOps(settings.getProperty(key))).toBoolean();
      }
      catch (Throwable ex)
      {
        throw new RuntimeException((new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Error parsing Templater setting from '", "' system property.\nPlease check if correct boolean argument was passed: "}))).s(Predef$.MODULE$.genericWrapArray(new Object[]{key}))
                + ex.getMessage());
      }
    }
    else
    {
      result = defaultVal;
    }
    return result;
  }

  /**
   * Parses a whole part held in memory. Parse and I/O errors leave through sneakyThrow as their
   * original checked exceptions.
   */
  public final Document parseXml(byte[] xml)
  {
    try
    {
      Document document;
      synchronized (this.documentBuilder)
      {
        document = this.documentBuilder.parse(new ByteArrayInputStream(xml));
      }
      return document;
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  // Reads a non-zero numeric value from the first metadata element with the given tag name
  private static Option<Object> readDpiValue(IIOMetadataNode metadataNode, String tagName)
  {
    // The first element with tagName is read: its value attribute is preferred, and its node value
    // is used only when that attribute is absent. Zero yields None, the same as a missing tag, so
    // callers fall back to the default DPI.
    Option<Object> result;
    NodeList nodes = metadataNode.getElementsByTagName(tagName);
    if (nodes.getLength() > 0)
    {
      IIOMetadataNode element = null;
      boolean found = false;
      Node n = nodes.item(0);
      if (n instanceof IIOMetadataNode)
      {
        found = true;
        element = (IIOMetadataNode) n;
        if (element.hasAttribute("value"))
        {
          double y;
          // A non-numeric value throws NumberFormatException, which is not caught here.
          y = Double.parseDouble(element.getAttribute("value"));
          if (y != 0.0)
            return new Some(y);
          else
            return (Option) None$.MODULE$;
        }
      }
      if (found)
      {
        double y;
        y = Double.parseDouble(element.getNodeValue());
        if (y != 0.0)
          result = new Some(y);
        else
          result = (Option) None$.MODULE$;
      }
      else
      {
        result = (Option) None$.MODULE$;
      }
    }
    else
    {
      result = (Option) None$.MODULE$;
    }
    return result;
  }

  /**
   * Writes the image as PNG into memory and reports its pixel size with the default DPI on both
   * axes, since no resolution is read from the image. Any Image that is not a BufferedImage is
   * rejected before encoding.
   */
  public final ImageInfo encodePng(Image image)
  {
    try
    {
      // convert to png byte array
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      if (image instanceof BufferedImage)
      {
        ImageIO.write((BufferedImage) image, "png", baos);
      }
      else
      {
        throw new IllegalArgumentException("Unsupported image type. Only BufferedImage is supported");
      }
      try
      {
        return new ImageInfo(baos.toByteArray(), image.getWidth(null), image.getHeight(null), "png", getDpi(), getDpi());
      }
      finally
      {
        baos.close();
      }
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Detects the format from the stream, copies all of its bytes, then reads the pixel size and DPI
   * of the first image. DPI is taken from metadata only when both axes are present and non-zero;
   * otherwise both axes get the default DPI. A stream with no matching ImageIO reader is rejected,
   * with a message that depends on whether it came from a file.
   */
  public static ImageInfo readImageInfo(ImageInputStream input)
  {
    try
    {
      // Marks the start so the stream can be rewound after the byte copy below, letting the reader
      // parse from the first byte.
      input.mark();
      Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
      if (readers.hasNext())
      {
        ImageReader reader = readers.next();
        try
        {
        // Lower-cased so the "bmp" test below matches whatever letter case the reader reports.
        String format = reader.getFormatName().toLowerCase();
        ArrayBuffer data = new ArrayBuffer();
        int b = input.read();
        do
        {
          data.$plus$eq(Byte.valueOf((byte) b));
        }
        while ((b = input.read()) != -1);
        // Returns to the mark so setInput sees the stream positioned at the image start.
        input.reset();
        reader.setInput(input);
        int width = reader.getWidth(reader.getMinIndex());
        int height = reader.getHeight(reader.getMinIndex());
        IIOMetadata metadata = reader.getImageMetadata(0);

        // reading metadata is format dependent
        Option<DpiInfo> dpi;
        // BMP gives its resolution in its native metadata format; every other format is read
        // through the standard metadata tree.
        if ("bmp".equals(format))
        {
          Node root = metadata.getAsTree("javax_imageio_bmp_1.0");
          if (root instanceof IIOMetadataNode)
          {
            IIOMetadataNode rootNd = (IIOMetadataNode) root;
            Node dimensionNd = rootNd.getElementsByTagName("PixelsPerMeter").item(0);
            if (dimensionNd instanceof IIOMetadataNode)
            {
              IIOMetadataNode dimentionNdSpec = (IIOMetadataNode) dimensionNd;
              Tuple2<Option<Object>, Option<Object>> dpiValue;
              dpiValue = new Tuple2(readDpiValue(dimentionNdSpec, "X"), readDpiValue(dimentionNdSpec, "Y"));
              if (dpiValue._1() instanceof Some)
              {
                Some xV;
                xV = (Some) dpiValue._1();
                if (dpiValue._2() instanceof Some)
                {
                  Some yV;
                  yV = (Some) dpiValue._2();
                  // Pixels per metre times 0.0254 metres per inch gives DPI, so 3780 gives about
                  // 96.01.
                  dpi = new Some(new DpiInfo(BoxesRunTime.unboxToDouble(xV.x()) * 0.0254D, BoxesRunTime.unboxToDouble(yV.x()) * 0.0254D));
                }
                else
                {
                  dpi = (Option) None$.MODULE$;
                }
              }
              else
              {
                dpi = (Option) None$.MODULE$;
              }
            }
            else
            {
              dpi = (Option) None$.MODULE$;
            }
          }
          else
          {
            throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
          }
        }
        else
        {
          // The standard format stores pixel size in millimetres per pixel.
          Node root = metadata.getAsTree("javax_imageio_1.0");
          if (root instanceof IIOMetadataNode)
          {
            IIOMetadataNode rootNd = (IIOMetadataNode) root;

            Node dimensionNd = rootNd.getElementsByTagName("Dimension").item(0);
            if (dimensionNd instanceof IIOMetadataNode)
            {
              IIOMetadataNode dimentionNdSpec = (IIOMetadataNode) dimensionNd;
              Tuple2<Option<Object>, Option<Object>> dpiValue;
              dpiValue = new Tuple2(readDpiValue(dimentionNdSpec, "HorizontalPixelSize"), readDpiValue(dimentionNdSpec, "VerticalPixelSize"));
              if (dpiValue._1() instanceof Some)
              {
                Some hV;
                hV = (Some) dpiValue._1();
                if (dpiValue._2() instanceof Some)
                {
                  Some vV;
                  vV = (Some) dpiValue._2();
                  // 25.4 millimetres per inch divided by the pixel size gives DPI, so a size of
                  // 0.2645833 gives about 96.
                  dpi = new Some(new DpiInfo(25.4D / BoxesRunTime.unboxToDouble(hV.x()), 25.4D / BoxesRunTime.unboxToDouble(vV.x())));
                }
                else
                {
                  dpi = (Option) None$.MODULE$;
                }
              }
              else
              {
                dpi = (Option) None$.MODULE$;
              }
            }
            else
            {
              dpi = (Option) None$.MODULE$;
            }
          }
          else
          {
            throw new IllegalArgumentException("Unable to find Image metadata in ImageInputStream. Use BufferedImage with 96 DPI as an alternative");
          }
        }
        // The static method reaches the cached default through instance; one Option decides both
        // axes, so metadata and default values are never mixed.
        return new ImageInfo((byte[]) data.toArray(ClassTag$.MODULE$.Byte()), width, height, format, dpi.isEmpty() ? instance.getDpi() : ((DpiInfo) dpi.get()).horizontal, dpi.isEmpty() ? instance.getDpi() : ((DpiInfo) dpi.get()).vertical);
        }
        finally
        {
          reader.dispose();
        }
      }
      if (input instanceof FileImageInputStream)
        throw new IllegalArgumentException("Unsupported image type. Unable to find reader for provided ImageInputStream. Try using one of supported types such as png, jpg, gif and bmp");
      else
        throw new IllegalArgumentException("Unsupported image type. Unable to find reader for provided ImageInputStream. Try loading ImageInputStream from File directly");
    }
    catch (Exception ex)
    {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Checks the flag again under the lock, so when several threads arrive before initialization
   * only the first reads the property. The flag is set after defaultDpi is written. A malformed
   * templater:dpi throws on every call, because the flag stays false.
   */
  private double loadDpi()
  {
    synchronized (this)
    {
      double dpi = 0.0D;
      if (!this.dpiInitialized)
      {
        Properties settings;
        settings = System.getProperties();
        // 96 is used when the property is absent.
        dpi = settings.containsKey("templater:dpi") ? parseDpiProperty(settings, "templater:dpi") : 96.0D;
        this.defaultDpi = dpi;
        this.dpiInitialized = true;
      }
      return this.defaultDpi;
    }
  }

  /**
   * The fast path reads the volatile flag without taking the lock.
   */
  private double getDpi()
  {
    return this.dpiInitialized ? this.defaultDpi : loadDpi();
  }

  /**
   * Assumes every char is an ASCII digit and checks neither that nor overflow; subtracting 48, the
   * code of '0', gives each digit's value. "407" gives (4*10+0)*10+7 = 407.
   */
  public static int parseDecimal(String n)
  {
    int v = 0;
    for (int i = 0; i < n.length(); i++)
    {
      v = v * 10 + n.charAt(i) - 48;
    }
    return v;
  }

  /**
   * Same arithmetic as parseDecimal, starting at index start: (3, "rId12") gives 12.
   */
  public static int parseDecimalFrom(int start, String n)
  {
    int v = 0;
    for (int i = start; i < n.length(); i++)
    {
      v = v * 10 + n.charAt(i) - 48;
    }
    return v;
  }

  /**
   * Returns the value only when every char from index from to the end is a digit and there is at
   * least one; otherwise -1. A non-digit sets i to the length, and the loop's increment then moves
   * it past the length, so the final test fails. (3, "rId12") gives 12; (3, "rId1a") and (5,
   * "rId12") give -1.
   */
  public static int parseDecimalPrefix(int from, String n)
  {
    int v = 0;
    int i = from;
    for (; i < n.length(); i++)
    {
      char c = n.charAt(i);
      if (c < '0' || c > '9')
      {
        i = n.length();
      }
      v = v * 10 + c - 48;
    }
    if (n.length() == i && i > from) return v;
    return -1;
  }

  /**
   * Reads the DOM position bitmask of e2 relative to e1: 2 means e2 precedes e1 and 8 means e2
   * contains e1. An ancestor e2 gives 10 (8 plus 2); 2, 8 and 10 give 1, so e1 sorts after e2; any
   * other mask gives -1.
   */
  public static int compareDocumentOrder(Element e1, Element e2)
  {
    int compare;
    int position = e1.compareDocumentPosition(e2);
    switch (position)
    {
      case 2:
      case 8:
      case 10:
        compare = 1;
        break;
      default:
        compare = -1;
        break;
    }
    return compare;
  }

  /**
   * A leading '/' marks a path from the package root, which is returned without the slash.
   * Otherwise the last segment of basePath is dropped, plus one more for each leading "../":
   * ("word/document.xml", "media/image1.png") gives "word/media/image1.png".
   */
  public static String resolveRelativePath(String basePath, String path)
  {
    if (path.startsWith("/"))
    {
      return path.substring(1);
    }

    String[] parts = new StringOps(basePath).split('/');
    int i = parts.length - 1;
    while (path.startsWith("../"))
    {
      path = path.substring(3);
      i--;
    }
    return Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) parts).take(i)).mkString("/") + "/" + path;
  }

  public static Node asNode(Node elem)
  {
    return elem;
  }

  /**
   * The key is the ContextKeys prefix, then "e:", then the absolute hash code, so elements with
   * equal hash codes share a key.
   */
  public static String elementKey(Element e)
  {
    return ContextKeys.instance.prefix + "e:" + Math.abs(e.hashCode());
  }

  /**
   * No part name gives None. Otherwise the key joins the prefix, "r:", the part name, '-' and the
   * id: part "word/document.xml" with id 5 gives prefix + "r:word/document.xml-5". With
   * includeAbsolutePartName, the ContextKeys contextKey comes first in the array.
   */
  public static Option<String[]> relationshipKeys(Option<String> partName, int relationshipId, boolean includeAbsolutePartName)
  {
    Option<String[]> relationshipKeys;
    if (partName instanceof Some)
    {
      String relativeKey = ContextKeys.instance.prefix + "r:" + ((Some) partName).x() + "-" + relationshipId;

      if (includeAbsolutePartName)
      {
        relationshipKeys = new Some(new String[]{ContextKeys.instance.contextKey, relativeKey});
      }
      else
        relationshipKeys = new Some(new String[]{relativeKey});
    }
    else
    {
      relationshipKeys = (Option) None$.MODULE$;
    }

    return relationshipKeys;
  }

  /**
   * Tests node itself first, then each parent, by qualified node name; returns null when no
   * element up to the root matches.
   */
  public static Element findAncestorByName(Node node, String name)
  {
    Element result = null;
    for (Node current = node; XmlElements.isNull(result) && current != null; current = current.getParentNode())
      if (current instanceof Element)
      {
        Element elem = (Element) current;
        if (name.equals(elem.getNodeName()))
          result = XmlElements.identity(elem);
      }

    return result;
  }

  /**
   * Pre-order, depth-first list of every descendant element of n, with n itself left out.
   */
  public final ArrayList<Element> collectElements(Element n)
  {
    ArrayList<Element> list = new ArrayList<>();
    collectElementsInto(n, list);
    return list;
  }

  /**
   * Descendants of n with the given qualified name, in document order; n itself is never included.
   */
  public final ArrayList<Element> findElementsByName(Element n, String name)
  {
    ArrayList<Element> list = new ArrayList<>();
    collectByName(n, name, list);
    return list;
  }

  public final void collectElementsInto(Element n, ArrayList<Element> list)
  {
    Node next = n.getFirstChild();
    while (next != null)
    {
      if (next instanceof Element)
      {
        Element ele = (Element) next;
        list.add(ele);
        collectElementsInto(ele, list);
      }
      next = next.getNextSibling();
    }
  }

  /**
   * Unlike collectByName, each element of track is tested itself before its descendants. Matches
   * are appended to result, which is not cleared, so when track holds an element and one of its
   * descendants, that descendant's matches are added twice.
   */
  public final void filterByName(ArrayList<Element> track, String name, ArrayList<Element> result)
  {
    int i = 0;
    while (i < track.size())
    {
      Element elt = track.get(i);
      String nodeName = elt.getNodeName();
      if (nodeName == null ? name == null : nodeName.equals(name)) result.add(elt);
      collectByName(elt, name, result);
      i++;
    }
  }

  /**
   * Appends matching descendants in document order; list is not cleared first.
   */
  public final void collectByName(Element n, String name, ArrayList<Element> list)
  {
    Node next = n.getFirstChild();
    while (next != null)
    {
      if (next instanceof Element)
      {
        Element nextElt = (Element) next;
        String nodeName = nextElt.getNodeName();
        if (nodeName == null ? name == null : nodeName.equals(name)) list.add(nextElt);
        collectByName(nextElt, name, list);
      }
      next = next.getNextSibling();
    }
  }

  /**
   * Same walk as collectByName, but an element matches when its name is in the Scala set.
   */
  public final void collectByNames(Element n, Set<String> names, ArrayList<Element> list)
  {
    Node next = n.getFirstChild();
    while (next != null)
    {
      if (next instanceof Element)
      {
        Element ele = (Element) next;
        if (names.contains(ele.getNodeName())) list.add(ele);
        collectByNames(ele, names, list);
      }
      next = next.getNextSibling();
    }
  }

  /**
   * Collects included and the element siblings that follow it, as DomNavigator reports them, in
   * order. The loop stops after excluded itself is added, or after the last sibling if excluded
   * never appears, so included is always in the list.
   */
  public static ArrayList<Element> collectPath(Element included, Element excluded)
  {
    ArrayList<Element> elements = new ArrayList<>();

    Element start = XmlElements.identity(included);
    Element next = start;
    Element e;
    do
    {
      e = XmlElements.toElement(next);
      elements.add(e);
      next = DomNavigator.instance.nextElementSibling(e);

    }
    while (XmlElements.isNotNull(next) && excluded != e);

    return elements;
  }

  /**
   * Returns the text after the last '/': "word/media/image1.png" gives "image1.png". With no
   * slash, lastIndexOf gives -1, the index becomes 0 and the whole name is returned.
   */
  public static String fileName(String name)
  {
    int slashIdx = name.lastIndexOf('/');
    slashIdx = slashIdx + 1;
    return name.substring(slashIdx);
  }

  public static DocumentSource identity(DocumentSource s)
  {
    return s;
  }

  /**
   * chars holds boxed Character values, so each char is boxed before the lookup; the scan stops at
   * the first hit.
   */
  public static boolean containsAnyChar(String value, Set<Object> chars)
  {
    int i = 0;
    boolean result = false;
    while (!result && i < value.length())
    {
      result = chars.contains(Character.valueOf(value.charAt(i)));
      i++;
    }

    return result;
  }

  /**
   * A null class loader makes JAXP load the named class through the thread's context class loader.
   * The example class name is added to the error only when the configured value differs from it.
   */
  private static DocumentBuilder createBuilderFromProperty(Properties settings, String key, boolean deferExpansion, boolean addSecureProcessing)
  {
    int i;
    DocumentBuilderFactory factory = null;
    try
    {
      factory = DocumentBuilderFactory.newInstance(settings.getProperty(key), null);
      return configureBuilder(factory, deferExpansion, addSecureProcessing);
    }
    catch (Throwable ex)
    {
      Object defValSuggest;
      scala.collection.mutable.StringBuilder errorMsg = new scala.collection.mutable.StringBuilder();
      errorMsg.append("Error loading document builder factory specified with 'templater:DocumentBuilderFactory' system property.\n" +
              "Please check if correct argument was passed and is supported by the system.");
      String s = settings.getProperty(key);
      if ("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl".equals(s))
      {
        i = 0;
      }
      else
      {
        i = 1;
      }
      if (i != 0)
        defValSuggest = "\nExample value: com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";
      else
        defValSuggest = "";
      errorMsg.append(defValSuggest);
      throw new RuntimeException(errorMsg.toString(), ex);
    }
  }

  /**
   * Uses the default JAXP lookup. Any failure, including a configureBuilder feature the provider
   * rejects, becomes a RuntimeException that suggests the property as a workaround.
   */
  private static DocumentBuilder createDefaultBuilder(boolean deferExpansion, boolean addSecureProcessing)
  {
    DocumentBuilderFactory factory = null;
    try
    {
      factory = DocumentBuilderFactory.newInstance();
      return configureBuilder(factory, deferExpansion, addSecureProcessing);
    }
    catch (Throwable ex)
    {
      StringBuilder stringBuilder;
      stringBuilder = new StringBuilder();
      stringBuilder.append("Error loading document builder factory using default factory instance.\n" + "This usually means that some library has overridden default xml provider which doesn't support required features.\n" + "To work around it, specify system property 'templater:DocumentBuilderFactory' with custom document builder,\n" + "eg: com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
      throw new RuntimeException(stringBuilder.toString(), ex);
    }
  }

  private static double parseDpiProperty(Properties settings, String key)
  {
    double defaultDpi;
    try
    {
      defaultDpi = (new StringOps(settings.getProperty(key))).toDouble();
    }
    catch (Throwable ex)
    {
      throw new RuntimeException((new scala.collection.mutable.StringBuilder()).append("Error loading Templater DPI from 'templater:dpi' system property.\nPlease check if correct value was passed. Found: ").append(settings.getProperty(key)).toString());
    }
    return defaultDpi;
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // At call sites T is inferred as RuntimeException and the cast is erased, so the original
    // checked exception passes up unchanged. The RuntimeException return type lets callers write
    // throw sneakyThrow(ex), which the compiler treats as ending the branch; the method never
    // returns normally.
    throw (T) thrown;
  }
}
