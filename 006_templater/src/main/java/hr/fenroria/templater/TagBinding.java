/*
 * Binds one parsed tag to where it sits in a spreadsheet template: a sheet cell, a plain XML
 * element, or a forwarding node inside another part. The constructor works out the context keys
 * and the full lookup path (tag arguments followed by context keys), and setContext can later
 * extend or rewrite that path. Exactly one of replace, replaceWithXml, replaceWithImage or
 * replaceWithSvg may then run; each sets the shared replaced flag first, so a second call on the
 * same binding throws. Text and XML values go through the SharedStringsWriter, while images and
 * SVGs add media parts, relationships and a oneCellAnchor to the sheet's first drawing part.
 */
package hr.fenroria.templater;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TagBinding implements Cursor {

    public final ParsedTag tag;
    public final XmlElement element;
    public final SheetWriter.Cell cell;
    /**
     * Not final, unlike the other location fields, so it can be reassigned after construction.
     */
    public CellRange position;
    public final DocumentEntry sheetPart;
    public final String[] contextKeys;
    /**
     * Starts as tag.args followed by contextKeys; setContext either rewrites its last element or
     * replaces it with a copy that is two elements longer.
     */
    public String[] fullPath;
    /**
     * True when no context array was passed, or when it is exactly the single key "_cc:no-miss".
     */
    public final boolean noMiss;


    /**
     * Set when the second-to-last path element is "_ci:ctx", which marks the last element as a
     * context name.
     */
    boolean hasContextTag = false;
    public String contextName = "";
    private static final String[] EMPTY = new String[0];

    /**
     * Set at the start of every replace variant, before any validation, so a binding whose
     * replacement threw still counts as replaced.
     */
    boolean replaced = false;
    private int counter = 0;
    private final SharedStringsWriter writer;
    private int index;
    private final String[] givenContext;
    /**
     * Created lazily on the first addListener, so bindings without listeners never allocate a
     * list.
     */
    private ArrayList<Consumer<Object>> listeners = null;

    public TagBinding(ParsedTag tag, XmlElement element, SheetWriter.Cell cell, DocumentEntry sheetPart, SharedStringsWriter sharedStringsWriter, String[] context, CellRange position) {
        this.tag = tag;
        this.element = element;
        this.cell = cell;
        this.sheetPart = sheetPart;
        writer = sharedStringsWriter;

        // Only a cell binding built without context keys records its tag name on each of the
        // cell's named-range hooks.
        if (cell != null && (context == null || context.length == 0) && cell.rangeHookList != null) {
            for (NamedRange hook : cell.rangeHookList) {
                hook.names.add(tag.name);
            }
        }

        // Three cases: keep the given context, use the shared empty array when there is no cell or
        // owning table, or leave it null so the row-derived key below is used instead.
        if (context != null) {
            givenContext = context;
        } else if (cell == null || cell.owningTable == null) {
            givenContext = EMPTY;
        } else {
            givenContext = null;
        }

        this.noMiss = context == null || (context.length == 1 && "_cc:no-miss".equals(context[0]));
        this.position = position;

        String[] keys;
        if (givenContext != null) {
            keys = givenContext;
        } else {
            SheetWriter.Row row = cell.row;
            StringBuilder scratch = sharedStringsWriter.scratch;
            // cache a context key derived from the row identity
            if (row.spanCache == null) {
                scratch.setLength(0);
                scratch.append("_ci:");
                scratch.append("e:");
                scratch.append(Math.abs(row.hashCode()));
                row.spanCache = new String[]{scratch.toString()};
            }
            keys = row.spanCache;
        }
        contextKeys = keys;
        fullPath = XmlUtils.concatArrays(tag.args, contextKeys);
        // The check needs at least two context keys, so both inspected elements come from
        // contextKeys rather than from tag.args.
        if (contextKeys.length > 1) {
            hasContextTag = "_ci:ctx".equals(fullPath[fullPath.length - 2]);
            contextName = hasContextTag ? fullPath[fullPath.length - 1] : "";
        }
    }


    @Override public final ParsedTag current() {
        return tag;
    }

    @Override public final int index() {
        return index;
    }

    @Override public final void advance(int index) {
        this.index = index;
    }

    @Override public final boolean isReady() {
        return replaced;
    }

    /**
     * Pre-increments, so the first call returns 1, the second 2, and so on.
     */
    @Override public final int count() {
        return ++counter;
    }

    public final void addListener(Consumer<Object> listener) {
        if (listeners == null) {
            listeners = new ArrayList<>(1);
        }
        listeners.add(listener);
    }

    public final SpreadsheetTable getCellTable(){
        return cell != null && cell.owningTable != null ? cell.owningTable : null;
    }

    /**
     * Registers this binding in the queue under the new name. Example: a path {"x","_ci:e:7"}
     * becomes {"x","_ci:e:7","_ci:ctx","total"}; a later call with "sum" only overwrites the last
     * element.
     */
    public final void setContext(String context, TagQueue<TagBinding> tagQueue){
        contextName = context;
        tagQueue.addToName(context, this);

        if (hasContextTag) {
            // When the path is the same array object as the caller's context, it is cloned first
            // so the write below does not change that caller-owned array.
            if (fullPath == givenContext) {
                fullPath = fullPath.clone();
            }
            fullPath[fullPath.length - 1] = context;
        } else {
            // Arrays.copyOf allocates a new array, so arrays shared with other bindings are never
            // altered in this branch.
            fullPath = Arrays.copyOf(fullPath, fullPath.length + 2);
            fullPath[fullPath.length - 2] = "_ci:ctx";
            fullPath[fullPath.length - 1] = context;
            hasContextTag = true;
        }
    }

    /**
     * Dispatches on the binding's location. A forwarding node gets text spliced in, a cell goes
     * through replaceCellValue, and anything else goes through setNodeValue; listeners run
     * afterwards with the same value, including null.
     */
    public final void replace(Object value) {
        if (replaced) {
            throw new IllegalArgumentException("Multiple replace called on " + tag.raw);
        }
        replaced = true;

        if (element instanceof ForwardingTemplateNode) {
            ForwardingTemplateNode node = (ForwardingTemplateNode) element;
            String text = node.text;
            // Only the first occurrence of the raw tag is replaced; a null value is written as an
            // empty string. Example: "Total: {{sum}} EUR" with 12 becomes "Total: 12 EUR".
            int pos = text.indexOf(tag.raw);
            if (pos == -1) {
                throw new IllegalArgumentException("Unable to find tag " + tag.raw);
            }
            node.setTextValue(text.substring(0, pos)
                    + (value != null ? value.toString() : "")
                    + text.substring(pos + tag.raw.length()));
        } else if (cell != null) {
            writer.replaceCellValue(cell, tag.raw, value);
        } else {
            writer.setNodeValue(element, tag.raw, value);
        }

        if (listeners != null) {
            for (Consumer<Object> listener : listeners) {
                listener.accept(value);
            }
        }
    }

    /**
     * All elements are checked for null before any attribute is read or anything is written. The
     * templater-* attributes are read only when the binding has a cell and exactly one element is
     * given, and each one is removed once used so it does not reach the written XML.
     */
    public final void replaceWithXml(Element[] value, final SpreadsheetFiller filler) {
        if (replaced) {
            throw new IllegalArgumentException("Multiple replace called on " + tag.raw);
        }
        replaced = true;

        for (Element node : value) {
            if(node == null){
                throw new IllegalArgumentException("null XML value provided");
            }
        }

        if (cell != null && value.length == 1 && value[0].hasAttributes()) {
            String positionStr = value[0].getAttribute("templater-cell-style");
            if (positionStr.length() > 0) {
                value[0].removeAttribute("templater-cell-style");
                // The reference is resolved against this binding's sheet part, and the parsed
                // sheet selects which sheet state is searched.
                CellRange position = CellRange.parseQualified(filler.stringResolver, sheetPart, positionStr);
                if (position == null) {
                    throw new IllegalArgumentException("Invalid cell position provided");
                }
                SheetWriter.Row row = filler.sheetState(position.sheet).rowAt(position.startRow);
                // The index comparison rejects a row whose index differs from the requested start
                // row.
                if (row == null || row.index != position.startRow) {
                    throw new IllegalArgumentException("Invalid cell position provided. Unable to find specified row");
                }
                SheetWriter.Cell refcell = row.findCell(position.startColumn);
                if (refcell == null) {
                    throw new IllegalArgumentException("Invalid cell position provided. Unable to find specified column");
                }
                // Only the style id is copied from the referenced cell; its value stays where it
                // is.
                cell.styleId = refcell.styleId;
            }
            positionStr = value[0].getAttribute("templater-row-style");
            if (positionStr.length() > 0) {
                value[0].removeAttribute("templater-row-style");
                CellRange position = CellRange.parseQualified(filler.stringResolver, sheetPart, positionStr);
                if (position == null) {
                    throw new IllegalArgumentException("Invalid cell position provided");
                }
                SheetWriter.Row row = filler.sheetState(position.sheet).rowAt(position.startRow);
                if (row == null || row.index != position.startRow) {
                    throw new IllegalArgumentException("Invalid cell position provided. Unable to find specified row");
                }
                cell.row.styleId = row.styleId;
            }
            // Each attribute below is handed to its setter unchanged as a string.
            applyRowAttribute("templater-row-height", value[0], (srow, s) -> srow.outlineLevel = s);
            applyRowAttribute("templater-row-custom-height", value[0], (srow, s) -> srow.hidden = s);
            applyRowAttribute("templater-row-collapsed", value[0], (srow, s) -> srow.phonetic = s);
            applyRowAttribute("templater-row-custom-format", value[0], (srow, s) -> srow.collapsed = s);
            applyRowAttribute("templater-row-hidden", value[0], (srow, s) -> srow.dyDescent = s);
            applyRowAttribute("templater-row-thick-bottom", value[0], (srow, s) -> srow.thickTop = s);
            applyRowAttribute("templater-row-thick-top", value[0], (srow, s) -> srow.thickBot = s);
        }

        // A cell takes precedence over the element; with neither, XML values are rejected.
        if (cell != null) {
            writer.writeCell(tag, cell, value);
        } else if (element == null) {
            throw new UnsupportedOperationException("Invalid tag used. XML is not supported on this tag: " + tag.name);
        } else {
            writer.writeRichText(tag, element, value);
        }
    }

    /**
     * An absent or empty attribute leaves the row untouched; otherwise the raw value is handed to
     * the action on this cell's row and the attribute is removed from the node.
     */
    private void applyRowAttribute(String name, Element node, BiConsumer<SheetWriter.Row, String> action) {
        String val = node.getAttribute(name);
        if (val.length() == 0) {
            return;
        }
        action.accept(cell.row, val);
        node.removeAttribute(name);
    }

    @Override public String toString() {
        return cell == null ? "Special: " + tag.raw : cell.refString() + ": " + tag.raw;
    }

    /**
     * Needs a cell. On a forwarding node, the image is added only if the sheet already has a
     * drawing and the node is the custom image element. Otherwise the tag text is cleared from the
     * cell and a picture anchored at that cell is appended to the first drawing, which is created
     * on demand.
     */
    public final void replaceWithImage(ImageInfo value, final WorkbookSheetWriter workbookWriter) {
        if (replaced) {
            throw new IllegalArgumentException("Multiple replace called on " + tag.raw);
        }
        replaced = true;

        if (cell == null) {
            throw new IllegalArgumentException("Image is only supported on tag in a cell");
        }

        SheetWriter sheetWriter = cell.row.sheet;
        ArrayList<SheetTemplater> templaters = sheetWriter.sheetParts.tables;
        if (element instanceof ForwardingTemplateNode) {
            ForwardingTemplateNode node = (ForwardingTemplateNode) element;
            if (!templaters.isEmpty() && XmlUtils.customImageElement.equals(node.name)) {
                workbookWriter.addImage(value, node.parent2, templaters.get(0));
                node.setTextValue("");
            } else {
                throw new IllegalArgumentException("Image is only supported on tag in a cell");
            }
        } else {
            writer.replaceCellValue(cell, tag.raw, "");

            if (templaters.isEmpty()) {
                templaters.add(workbookWriter.createDrawing(sheetPart));
            }

            // The id comes from a counter on the sheet's parts and is used both as the picture's
            // cNvPr id and as the key of the drawing section.
            String imageId = Integer.toString(sheetWriter.sheetParts.nextId());
            SheetTemplater drawingTemplater = templaters.get(0);

            CellRange.CellPoint position = cell.address();
            workbookWriter.pkg.addDefault(value.extension, "image/" + value.extension);
            DocumentEntry imageEntry = workbookWriter.pkg.addPart(
                    "xl/media/image",
                    0,
                    "image/" + value.extension,
                    value.content,
                    "." + value.extension);
            // The relationship is owned by the drawing part, so the returned id resolves relative
            // to that part.
            String rid = drawingTemplater.workbook.pkg.addRelationship(
                    drawingTemplater.sheetPart.path,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
                    imageEntry);

            String placeholder = String.format(
                    "<xdr:oneCellAnchor xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" +
                            "<xdr:from>" +
                            "<xdr:col>%1$d</xdr:col>" +
                            "<xdr:colOff>0</xdr:colOff>" +
                            "<xdr:row>%2$d</xdr:row>" +
                            "<xdr:rowOff>0</xdr:rowOff>" +
                            "</xdr:from>" +
                            "<xdr:ext cx=\"%6$d\" cy=\"%7$d\" />" +
                            "<xdr:pic>" +
                            "<xdr:nvPicPr>" +
                            "<xdr:cNvPr id=\"%3$s\" name=\"%4$s\" descr=\"image\"/>" +
                            "<xdr:cNvPicPr>" +
                            "<a:picLocks noChangeAspect=\"1\"/>" +
                            "</xdr:cNvPicPr>" +
                            "</xdr:nvPicPr>" +
                            "<xdr:blipFill>" +
                            "<a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" r:embed=\"%5$s\" cstate=\"print\"/>" +
                            "<a:stretch>" +
                            "<a:fillRect/>" +
                            "</a:stretch>" +
                            "</xdr:blipFill>" +
                            "<xdr:spPr>" +
                            "<a:xfrm>" +
                            "<a:off x=\"0\" y=\"0\"/>" +
                            "<a:ext cx=\"%6$d\" cy=\"%7$d\"/>" +
                            "</a:xfrm>" +
                            "<a:prstGeom prst=\"rect\" />" +
                            "</xdr:spPr>" +
                            "</xdr:pic>" +
                            "<xdr:clientData/>" +
                            "</xdr:oneCellAnchor>",
                    position.column,
                    position.row - 1,
                    imageId,
                    imageEntry.name,
                    rid,
                    (long) (914400L * value.width / value.horizontalResolution),
                    (long) (914400L * value.height / value.verticalResolution)
            );

            XmlElement anchor = XmlElement.fromDocument(drawingTemplater.workbook.pkg.toXmlDocument(placeholder.getBytes(StandardCharsets.UTF_8)));
            XmlElement parent = drawingTemplater.sheetPart.getTree();
            // When the drawing root already declares the same xdr or a prefixes, the anchor's own
            // namespace declaration attributes are removed before it is appended.
            if ("xdr".equals(parent.prefix) && "xdr".equals(parent.findPrefix("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing"))) {
                anchor.removeAttribute(SheetTemplater.xdrNamespace);
            }
            if ("a".equals(parent.findPrefix("http://schemas.openxmlformats.org/drawingml/2006/main"))) {
                anchor.removeAttribute(SheetTemplater.aNamespace);
            }
            drawingTemplater.sheetPart.getTree().addChild(anchor);
            drawingTemplater.modified = true;

            // The section links the new anchor to a row and cell; those are created when missing
            // so the anchor moves with that cell's row.
            SheetTemplater.Section section = drawingTemplater.createSection(anchor, imageId);
            if (section != null) {
                sheetWriter.createRow(section.bounds.row, null)
                        .getOrCreateCell(section.bounds.column)
                        .addDrawingAnchor(section);
            }
        }
    }

    /**
     * Follows the same steps as replaceWithImage, but the picture references the SVG part through
     * a blip extension and can also carry a raster fallback.
     */
    public final void replaceWithSvg(Document value, final WorkbookSheetWriter workbookWriter) {
        if (replaced) {
            throw new IllegalArgumentException("Multiple replace called on " + tag.raw);
        }
        replaced = true;

        if (cell == null) {
            throw new IllegalArgumentException("SVG is only supported on tag in a cell");
        }

        SheetWriter sheetWriter = cell.row.sheet;
        ArrayList<SheetTemplater> templaters = sheetWriter.sheetParts.tables;
        if (element instanceof ForwardingTemplateNode) {
            ForwardingTemplateNode node = (ForwardingTemplateNode) element;
            if (!templaters.isEmpty() && XmlUtils.customImageElement.equals(node.name)) {
                workbookWriter.addImageFromDocument(value, node.parent2, templaters.get(0));
                node.setTextValue("");
            } else {
                throw new IllegalArgumentException("SVG is only supported on tag in a cell");
            }
        } else {
            writer.replaceCellValue(cell, tag.raw, "");

            if (templaters.isEmpty()) {
                templaters.add(workbookWriter.createDrawing(sheetPart));
            }

            String imageId = Integer.toString(sheetWriter.sheetParts.nextId());
            SheetTemplater drawingTemplater = templaters.get(0);

            CellRange.CellPoint position = cell.address();
            // optional raster fallback shown by viewers without SVG support
            ImageInfo pngImage = workbookWriter.imageReader.apply(value);
            DocumentEntry pngImageEntry = pngImage == null ? null
                    : workbookWriter.pkg.addPart(
                            "xl/media/image",
                            0,
                            "image/" + pngImage.extension,
                            pngImage.content,
                            "." + pngImage.extension);
            OpcPackage.SvgImage svgImageEntry = workbookWriter.pkg.addSvgImage("xl/media/image", value);

            DocumentEntry svgPartEntry = svgImageEntry.part;
            // These sizes are put into the anchor as they are, without the resolution conversion
            // done for raster images.
            long height = svgImageEntry.height;
            long width = svgImageEntry.width;

            String pngEmbed = "";
            if (pngImageEntry != null) {
                String rid = drawingTemplater.workbook.pkg.addRelationship(
                        drawingTemplater.sheetPart.path,
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
                        pngImageEntry
                );
                // Spliced as the eighth format argument, so an empty string leaves only the cstate
                // attribute on the blip.
                pngEmbed = " r:embed=\"" + rid + "\"";
            }
            String svgRid = drawingTemplater.workbook.pkg.addRelationship(
                    drawingTemplater.sheetPart.path,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
                    svgPartEntry
            );

            String placeholder = String.format(
                    "<xdr:oneCellAnchor xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">" +
                            "<xdr:from>" +
                            "<xdr:col>%1$d</xdr:col>" +
                            "<xdr:colOff>0</xdr:colOff>" +
                            "<xdr:row>%2$d</xdr:row>" +
                            "<xdr:rowOff>0</xdr:rowOff>" +
                            "</xdr:from>" +
                            "<xdr:ext cx=\"%6$d\" cy=\"%7$d\" />" +
                            "<xdr:pic>" +
                            "<xdr:nvPicPr>" +
                            "<xdr:cNvPr id=\"%3$s\" name=\"%4$s\" descr=\"image\"/>" +
                            "<xdr:cNvPicPr>" +
                            "<a:picLocks noChangeAspect=\"1\"/>" +
                            "</xdr:cNvPicPr>" +
                            "</xdr:nvPicPr>" +
                            "<xdr:blipFill>" +
                            "<a:blip xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" cstate=\"print\"%8$s>" +
                            "<a:extLst>" +
                            "<a:ext uri=\"{96DAC541-7B7A-43D3-8B79-37D633B846F1}\">" +
                            "<asvg:svgBlip r:embed=\"%5$s\" xmlns:asvg=\"http://schemas.microsoft.com/office/drawing/2016/SVG/main\"/>" +
                            "</a:ext>" +
                            "</a:extLst>" +
                            "</a:blip>" +
                            "<a:stretch>" +
                            "<a:fillRect/>" +
                            "</a:stretch>" +
                            "</xdr:blipFill>" +
                            "<xdr:spPr>" +
                            "<a:xfrm>" +
                            "<a:off x=\"0\" y=\"0\"/>" +
                            "<a:ext cx=\"%6$d\" cy=\"%7$d\"/>" +
                            "</a:xfrm>" +
                            "<a:prstGeom prst=\"rect\" />" +
                            "</xdr:spPr>" +
                            "</xdr:pic>" +
                            "<xdr:clientData/>" +
                            "</xdr:oneCellAnchor>",
                    position.column,
                    position.row - 1,
                    imageId,
                    svgPartEntry.name,
                    svgRid,
                    width,
                    height,
                    pngEmbed
            );

            XmlElement anchor = XmlElement.fromDocument(drawingTemplater.workbook.pkg.toXmlDocument(placeholder.getBytes(StandardCharsets.UTF_8)));
            XmlElement parent = drawingTemplater.sheetPart.getTree();
            if ("xdr".equals(parent.prefix) && "xdr".equals(parent.findPrefix("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing"))) {
                anchor.removeAttribute(SheetTemplater.xdrNamespace);
            }
            if ("a".equals(parent.findPrefix("http://schemas.openxmlformats.org/drawingml/2006/main"))) {
                anchor.removeAttribute(SheetTemplater.aNamespace);
            }
            drawingTemplater.sheetPart.getTree().addChild(anchor);
            drawingTemplater.modified = true;

            SheetTemplater.Section section = drawingTemplater.createSection(anchor, imageId);
            if (section != null) {
                sheetWriter.createRow(section.bounds.row, null)
                        .getOrCreateCell(section.bounds.column)
                        .addDrawingAnchor(section);
            }
        }
    }

    /**
     * Returns true when the tag has the whole-column argument, or when the column span overlaps a
     * cols entry whose outlineLevel is non-empty and not "0".
     */
    public final boolean isCovered(int startColumn, int endColumn){
        if(tag.hasArg("whole-column")){
            return true;
        }
        XmlElement columns = sheetPart.getTree().getChild(SpreadsheetTags.columns);
        if(columns == null){
            return false;
        }
        for(XmlElement column: columns.getChildren()){
            String min = column.getAttributeValue(SpreadsheetTags.min);
            String max = column.getAttributeValue(SpreadsheetTags.max);
            if(min.length() > 0 && max.length() > 0) {
                // The min and max attributes are one-based and are converted to the zero-based
                // columns being compared. Example: min=3 max=5 covers columns 2 to 4, so spans
                // from 4 to 7 and from 1 to 7 both match.
                int mi = XmlUtils.parseDecimal(min) - 1;
                int ma = XmlUtils.parseDecimal(max) - 1;
                if(startColumn <= ma && endColumn >= mi){
                    String level = column.getAttributeValue(SpreadsheetTags.outlineLevel);
                    if(level.length() > 0 && !"0".equals(level)) {
                        return true;
                    }
                } else if(mi > endColumn){
                    break;
                }
            }
        }
        return false;
    }
}
