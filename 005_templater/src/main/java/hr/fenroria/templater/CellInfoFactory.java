/*
 * Builds suppliers that turn a cell's reference attribute into an IndexedCell position, and holds
 * the drawing anchor template used for images. createInfo returns the shared empty supplier when
 * there is no attribute. Otherwise it returns a supplier that caches the attribute, its last
 * value, the parsed position and the parent it was read under. The single instance is created in
 * the static block and published through INSTANCE by the private constructor.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hr.fenroria.templater.CellRange2.IndexedCell;

import scala.Function0;
import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.ObjectRef;

final class CellInfoFactory {
    public static CellInfoFactory INSTANCE;
    /**
     * Shared supplier for nodes without a reference attribute.
     */
    final Function0<IndexedCell> emptyInfo;
    final String anchorTemplate;

    static {
        new CellInfoFactory();
    }

    public final Function0<IndexedCell> createInfo(Element element, Function0<Attr> supplier) {
        // The attribute is fetched once up front; a null result means no position can be tracked.
        final ObjectRef attrRef = new ObjectRef((Attr) supplier.apply());
        if (attrRef.elem == null) {
            return this.emptyInfo;
        }
        final ObjectRef valueRef = new ObjectRef(((Attr) attrRef.elem).getValue());
        final ObjectRef infoRef = new ObjectRef(CellRefs.instance.parseCell((String) valueRef.elem));
        // The ObjectRef boxes let the local class update these captured values between calls.
        final ObjectRef parentRef = new ObjectRef(element.getParentNode());

        // Re-reads the attribute when the element moved and re-parses only when its value changed
        final class InfoSupplier extends AbstractFunction0<IndexedCell> implements Serializable {
            @Override
            public final IndexedCell apply() {
                    if (element.getParentNode() != (Node) parentRef.elem) {
                        attrRef.elem = (Attr) supplier.apply();
                        parentRef.elem = element.getParentNode();
                    }
                    String value = ((Attr) attrRef.elem).getValue();
                    String s = value;
                    // Parsing is skipped while the value is unchanged, so repeated calls on an
                    // unmoved B3 return the same IndexedCell instance.
                    if (s == null ? valueRef.elem != null : !s.equals(valueRef.elem)) {
                        valueRef.elem = s;
                        infoRef.elem = CellRefs.instance.parseCell(s);
                    }
                    return (IndexedCell) infoRef.elem;
                }
        }

        return new InfoSupplier();
    }

    private CellInfoFactory() {
        // INSTANCE is assigned inside the constructor, so the static block only has to construct
        // the object.
        INSTANCE = this;
        this.emptyInfo = new TemplateCell.EmptyInfoSupplier();
        this.anchorTemplate = "<xdr:oneCellAnchor\n    xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"\n    xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">\n  <xdr:from>\n    <xdr:col>%1$d</xdr:col>\n    <xdr:colOff>0</xdr:colOff>\n    <xdr:row>%2$d</xdr:row>\n    <xdr:rowOff>0</xdr:rowOff>\n  </xdr:from>\n  <xdr:ext cx=\"%6$d\" cy=\"%7$d\" />\n  <xdr:pic>\n    <xdr:nvPicPr>\n      <xdr:cNvPr id=\"%3$d\" name=\"%4$s\" descr=\"image\"/>\n      <xdr:cNvPicPr>\n        <a:picLocks noChangeAspect=\"1\"/>\n      </xdr:cNvPicPr>\n    </xdr:nvPicPr>\n    <xdr:blipFill>\n      <a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"\n          r:embed=\"%5$s\" cstate=\"print\"/>\n      <a:stretch>\n        <a:fillRect/>\n      </a:stretch>\n    </xdr:blipFill>\n    <xdr:spPr>\n      <a:xfrm>\n        <a:off x=\"0\" y=\"0\"/>\n        <a:ext cx=\"%6$d\" cy=\"%7$d\"/>\n      </a:xfrm>\n      <a:prstGeom prst=\"rect\">\n        <a:avLst/>\n      </a:prstGeom>\n    </xdr:spPr>\n  </xdr:pic>\n  <xdr:clientData/>\n</xdr:oneCellAnchor>";
    }
}
