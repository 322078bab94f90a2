/*
 * Adds a visible notice paragraph to the top of every main document part of a Word package. The
 * package is read from the input stream, its main document parts are found by content type, and
 * each part's body gets a new first paragraph with a bold red text run. The package is then
 * written to the output stream whether or not any part was changed.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class DocxWatermarker {

    public static DocxWatermarker instance = new DocxWatermarker();

    private DocxWatermarker() {
    }

    @SuppressWarnings("all")
    public static void addWatermark(InputStream opcData, OutputStream opcDataOut) {
        OpcPackage opcOut = new OpcPackage(opcData);

        // Only parts with the WordprocessingML main document content type are changed; headers,
        // footers and other parts are left as they are.
        LinkedHashSet<DocumentSource> documentParts =
                (LinkedHashSet<DocumentSource>) opcOut.findPartsByContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");

        if (documentParts.nonEmpty()) {
            // patch each document part with watermark
            documentParts.foreach(new WatermarkPart());
        }

        // Always writes the package, so input without a main document part is copied through
        // unchanged.
        opcOut.writeTo(opcDataOut);
    }

    /**
     * Changes each part's DOM in place; the returned unit carries no result.
     */
    private static final class WatermarkPart extends AbstractFunction1<DocumentSource, BoxedUnit> implements Serializable {
        @Override
        public BoxedUnit apply(final DocumentSource xml) {
            // New elements must come from the part's own DOM Document so they can be inserted into
            // its tree.
            final Document wordDocument = xml.getRootElement().getOwnerDocument();
            final Node documentRoot = DocxXmlUtils.instance.asNode((Node) xml.getRootElement());
            // Assumes the root has a "w:body" child; the insert below dereferences the result.
            final Element bodyNode = XmlElements.instance.getChildNamed(documentRoot, "w:body");
            // Inserting before the body's first child places the notice first; on an empty body,
            // DOM insertBefore with a null reference appends instead.
            Element paragraph = wordDocument.createElement("w:p");
            // insert the notice as the first paragraph of the body
            bodyNode.insertBefore(paragraph, bodyNode.getFirstChild());
            Element run = wordDocument.createElement("w:r");
            paragraph.appendChild(run);
            // WordprocessingML expects the run properties to come before the run's text, so rPr is
            // appended before the text element.
            Element runProperties = wordDocument.createElement("w:rPr");
            run.appendChild(runProperties);
            // bold red text
            runProperties.appendChild(wordDocument.createElement("w:b"));
            Element colorNode = wordDocument.createElement("w:color");
            runProperties.appendChild(colorNode);
            colorNode.setAttribute("w:val", "FF0000");
            // The text element is appended last so it follows the run properties inside the run.
            Element text = wordDocument.createElement("w:t");
            run.appendChild(text);
            String title = "Unlicensed version. Please register @ vendor.example";
            text.setTextContent(title);
            return BoxedUnit.UNIT;
        }
    }

}
