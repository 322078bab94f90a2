/*
 * Keeps an XML document's root element together with its prolog: whether a declaration was
 * present, version, encoding, standalone flag and the nodes before the root. One constructor wraps
 * a given root in a default UTF-8, version 1.0 prolog; the other reads prolog and root from a
 * stream with StAX. createWriter writes the declaration bytes and prolog nodes to the output and
 * returns the writer for the rest of the document. prefix is the root tag's namespace prefix, or
 * empty when it has none.
 */
package hr.fenroria.templater;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

final class XmlDocument {
   public final TemplateElement rootElement;
   public final Charset charset;
   public final String prefix;
   private boolean hasDeclaration;
   public final String encoding;
   public final String version;
   private boolean standalone;
   private ArrayList<RawNode> miscNodes;
   private static final byte[] DECL_START;
   private static final byte[] VERSION_ATTR;
   private static final byte[] ENCODING_ATTR;
   private static final byte[] STANDALONE_ATTR;

   /**
    * Defaults give a declared, UTF-8, version 1.0, non-standalone prolog with no extra nodes.
    */
   public XmlDocument(TemplateElement root) {
      this.miscNodes = new ArrayList(0);
      this.hasDeclaration = true;
      this.encoding = "UTF-8";
      this.version = "1.0";
      this.standalone = false;
      this.rootElement = root;
      this.charset = StandardCharsets.UTF_8;
      int n;
      this.prefix = (n = this.rootElement.tagName.indexOf(58)) == -1 ? "" : this.rootElement.tagName.substring(0, n);
   }

   public XmlDocument(InputStream xml, XMLInputFactory factory) {
      this.miscNodes = new ArrayList(0);

      try {
         // Peeks at the first 32 bytes and resets, so the StAX reader still sees the whole input;
         // hasDeclaration records whether those bytes hold a declaration.
         InputStream in = xml.markSupported() ? xml : new BufferedInputStream(xml, 32);
         in.mark(32);
         byte[] buf = new byte[32];
         int read = in.read(buf, 0, buf.length);
         String head = new String(buf, 0, read, StandardCharsets.UTF_8);
         in.reset();
         this.hasDeclaration = head.contains("<?xml");
         XMLStreamReader reader = factory.createXMLStreamReader(in);
         this.encoding = reader.getCharacterEncodingScheme();
         this.version = reader.getVersion();
         this.standalone = reader.isStandalone();
         // Follows the declared encoding, or UTF-8 when none is given; createWriter uses
         // it to encode the declaration values.
         this.charset = this.encoding != null ? Charset.forName(this.encoding) : StandardCharsets.UTF_8;
         if (reader.hasNext()) {
            int next = reader.next();

            // Every event before the first start element (XMLStreamConstants value 1) is kept as a
            // RawNode; processing instructions keep their data and target.
            while(next != 1) {
               if (next == 3) {
                  this.miscNodes.add(new RawNode(reader.getPIData(), reader.getPITarget()));
               } else {
                  this.miscNodes.add(new RawNode(next, reader.getText()));
               }

               next = reader.next();
            }

            this.rootElement = TemplateElement.read(reader);
            int n;
            this.prefix = (n = this.rootElement.tagName.indexOf(58)) == -1 ? "" : this.rootElement.tagName.substring(0, n);
         } else {
            // Input with no events leaves both root and prefix null.
            this.rootElement = null;
            this.prefix = null;
         }

         reader.close();
      } catch (Throwable e) {
         // Any failure, checked or not, propagates unwrapped.
         throw rethrow(e);
      }

   }

   public final XMLStreamWriter createWriter(OutputStream stream, XMLOutputFactory factory) throws IOException, XMLStreamException {
      XMLStreamWriter writer = factory.createXMLStreamWriter(stream, this.encoding != null ? this.encoding : "UTF-8");
      // The declaration goes to the stream as raw bytes, so only the attributes recorded from the
      // source appear, and standalone only when true.
      if (this.hasDeclaration) {
         stream.write(DECL_START);
         boolean noAttr = true;
         if (this.version != null && this.version.length() > 0) {
            stream.write(VERSION_ATTR);
            stream.write(this.version.getBytes(this.charset));
            stream.write(34);
            noAttr = false;
         }

         if (this.encoding != null && this.encoding.length() > 0) {
            stream.write(ENCODING_ATTR);
            stream.write(this.encoding.getBytes(this.charset));
            stream.write(34);
            noAttr = false;
         }

         if (this.standalone) {
            stream.write(STANDALONE_ATTR);
            noAttr = false;
         }

         // With no attributes a space separates the opening from the closing characters.
         if (noAttr) {
            stream.write(32);
         }

         stream.write(63);
         stream.write(62);
      }

      // Prolog nodes are replayed through the writer in source order before it is handed back.
      for (RawNode node : this.miscNodes) {
         TemplateElement.writeRawNode(writer, node);
      }

      return writer;
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Never returns normally; the return type only lets callers write throw rethrow(e).
      throw (T) thrown;
   }

   static {
      DECL_START = "<?xml".getBytes(StandardCharsets.UTF_8);
      VERSION_ATTR = " version=\"".getBytes(StandardCharsets.UTF_8);
      ENCODING_ATTR = " encoding=\"".getBytes(StandardCharsets.UTF_8);
      STANDALONE_ATTR = " standalone=\"yes\"".getBytes(StandardCharsets.UTF_8);
   }
}
