/*
 * Turns an attribute on a drawing element into a cell index and keeps a one-cell-anchor XML format
 * string for picture placement. resolveImage reads the attribute once, caches the attribute, its
 * text, the parsed index and the element's parent in mutable holders, and returns a Resolver that
 * reuses them. Each Resolver.create call refreshes only what changed: it looks the attribute up
 * again after a parent change, and it parses again after a text change. With no attribute, the
 * shared defaultImage supplier always yields RangeParser's noIndex.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

final class DrawingAnchorTemplate {
    /**
     * Positional format string: 1 column, 2 row, 3 numeric id, 4 name, 5 relationship id, and 6
     * and 7 width and height; for example String.format(anchorTemplate, 2, 5, 1, "img", "rId3", w,
     * h).
     */
    final String anchorTemplate;
    final StreamFactory<CellRange.IndexedCell> defaultImage;
    /**
     * Assigned by the constructor while the class initializes, so any access to MODULE$ sees the
     * single instance.
     */
    public static DrawingAnchorTemplate MODULE$;

    static {
        new DrawingAnchorTemplate();
    }

    /**
     * The first lookup through attrSource happens here, and Resolver calls attrSource again only
     * after the element's parent changes.
     */
    public final StreamFactory<CellRange.IndexedCell> resolveImage(Element element, StreamFactory<Attr> attrSource) {

        LazyStringSetHolder attrHolder = LazyStringSetHolder.of(attrSource.create());
        // A missing attribute yields the shared stateless supplier instead of a Resolver.
        if (attrHolder.value == null) {
            return defaultImage;
        } else {
            LazyStringSetHolder valueHolder = LazyStringSetHolder.of(((Attr) attrHolder.value).getValue());
            LazyStringSetHolder picHolder = LazyStringSetHolder.of(RangeParser.MODULE$.parseIndex((String) valueHolder.value));
            LazyStringSetHolder parentHolder = LazyStringSetHolder.of(element.getParentNode());

            // The four holders are owned by this Resolver alone, and its create calls overwrite
            // them in place, so the cached state persists between calls.
            return new Resolver(element, attrSource, attrHolder, valueHolder, picHolder, parentHolder);
        }
    }


    private DrawingAnchorTemplate() {
        // MODULE$ is published before the fields below are assigned.
        MODULE$ = this;
        this.defaultImage = new DefaultImageSupplier();
        // Placeholders 6 and 7 each appear twice, so the anchor extent and the picture transform
        // extent always match, and both offsets are fixed at 0.
        this.anchorTemplate = "<xdr:oneCellAnchor\n" +
                "    xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\"\n" +
                "    xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">\n" +
                "  <xdr:from>\n" +
                "    <xdr:col>%1$d</xdr:col>\n" +
                "    <xdr:colOff>0</xdr:colOff>\n" +
                "    <xdr:row>%2$d</xdr:row>\n" +
                "    <xdr:rowOff>0</xdr:rowOff>\n" +
                "  </xdr:from>\n" +
                "  <xdr:ext cx=\"%6$d\" cy=\"%7$d\" />\n" +
                "  <xdr:pic>\n" +
                "    <xdr:nvPicPr>\n" +
                "      <xdr:cNvPr id=\"%3$d\" name=\"%4$s\" descr=\"image\"/>\n" +
                "      <xdr:cNvPicPr>\n" +
                "        <a:picLocks noChangeAspect=\"1\"/>\n" +
                "      </xdr:cNvPicPr>\n" +
                "    </xdr:nvPicPr>\n" +
                "    <xdr:blipFill>\n" +
                "      <a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"\n" +
                "          r:embed=\"%5$s\" cstate=\"print\"/>\n" +
                "      <a:stretch>\n" +
                "        <a:fillRect/>\n" +
                "      </a:stretch>\n" +
                "    </xdr:blipFill>\n" +
                "    <xdr:spPr>\n" +
                "      <a:xfrm>\n" +
                "        <a:off x=\"0\" y=\"0\"/>\n" +
                "        <a:ext cx=\"%6$d\" cy=\"%7$d\"/>\n" +
                "      </a:xfrm>\n" +
                "      <a:prstGeom prst=\"rect\">\n" +
                "        <a:avLst/>\n" +
                "      </a:prstGeom>\n" +
                "    </xdr:spPr>\n" +
                "  </xdr:pic>\n" +
                "  <xdr:clientData/>\n" +
                "</xdr:oneCellAnchor>";
    }

    /**
     * Cached supplier whose create returns the parsed index and recomputes it only when the
     * element or the attribute text has changed.
     */
    final static class Resolver extends Supplier<CellRange.IndexedCell> implements Mapper {

        @Override
        public final CellRange.IndexedCell create() {
            Resolver self = this;

            // the element was moved: look the attribute up again
            if (element.getParentNode() != self.parentHolder.value) {
                self.attrHolder.value = self.attrSource.create();
                self.parentHolder.value = self.element.getParentNode();
            }

            if (self.attrHolder.value == null) {
                return RangeParser.MODULE$.noIndex;
            }
            String attrValue = ((Attr) self.attrHolder.value).getValue();
            String value = (String) self.valueHolder.value;
            // re-parse only when the attribute text changed
            if (null == attrValue ? null != value : !attrValue.equals(value)) {
                self.valueHolder.value = attrValue;
                self.picHolder.value = RangeParser.MODULE$.parseIndex(attrValue);
            }
            return (CellRange.IndexedCell) self.picHolder.value;
        }

        public Resolver(Element element, StreamFactory attrSource, LazyStringSetHolder attrHolder, LazyStringSetHolder valueHolder, LazyStringSetHolder picHolder, LazyStringSetHolder parentHolder) {
            this.element = element;
            this.attrSource = attrSource;
            this.attrHolder = attrHolder;
            this.valueHolder = valueHolder;
            this.picHolder = picHolder;
            this.parentHolder = parentHolder;
        }

        private final Element element;

        private final StreamFactory attrSource;

        private final LazyStringSetHolder attrHolder;

        private final LazyStringSetHolder valueHolder;

        private final LazyStringSetHolder picHolder;

        private final LazyStringSetHolder parentHolder;
    }

    /**
     * Stateless, so the one instance held in defaultImage is shared by every attribute-less
     * element.
     */
    final static class DefaultImageSupplier extends Supplier<CellRange.IndexedCell> implements Mapper {

        @Override
        public final CellRange.IndexedCell create() {
            return RangeParser.MODULE$.noIndex;
        }

        public DefaultImageSupplier() {
        }
    }
}
