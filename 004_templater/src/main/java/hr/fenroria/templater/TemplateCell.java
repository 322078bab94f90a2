/*
 * Binds one template tag found in a document part to its DOM element and carries out the single
 * replacement of that tag. The constructor resolves the enclosing cell reference and uses it to
 * look up the covering table and the cache builders. It also records the element's position and
 * builds path from the match's segments plus the row context's sqref parts. Replacement happens
 * through one call to setValue, setElements or setPicture, guarded by replaced. setValue also
 * renames a table header column whose placeholder the tag filled. pushPathSegment extends path
 * when the tag is nested under a row-level tag.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TemplateCell implements TemplateContext2 {
    public final Match context;
    final Element element;
    public final DocumentSource part;
    private final SheetWriter renderer;
    public final String sheetName;
    public final RowContext cellInfo;
    final StreamFactory<CellRange.IndexedCell> positionAttr;
    /**
     * Set at the start of setValue, setElements or setPicture, and a second call to any of them
     * throws IllegalArgumentException. Because it is set before the work is done, a call that
     * fails still blocks later calls.
     */
    private boolean replaced;
    private int index;
    /**
     * The tag under which this cell sits in path, or empty when path holds no row context.
     */
    public String parentName;
    public String[] path;
    /**
     * True when path ends with the marker followed by a tag name; pushPathSegment then overwrites
     * that tag instead of appending.
     */
    boolean hasRowContext;

    @Override
    public final int getOffset() {
        return this.index;
    }

    @Override
    public final void setDepth(final int value) {
        this.index = value;
    }

    @Override
    public final int getCount() {
        return TraitDefaults.count(this);
    }

    @Override
    public final Match getScope() {
        return this.context;
    }

    @Override
    public final String getContent() {
        return this.sheetName;
    }

    /**
     * For an ElementWrapper the delegate itself is examined; otherwise the element's parent node
     * is used. A cell element yields its reference attribute, such as "B4", and any other node
     * yields its node name. A null parent throws MatchError. The constructor uses the result as
     * the key for its table and cache builder lookups.
     */
    public final String getParentReference() {
        Node parent = ((this.element instanceof ElementWrapper) ? ((ElementWrapper)this.element).delegate : this.element.getParentNode());
        if (parent instanceof Element) {
            final String nodeName = parent.getNodeName();
            if (nodeName != null && nodeName.equals(XmlNames.MODULE$.cellTag)) return ((Element) parent).getAttribute("r");
        }
        if (parent != null) return parent.getNodeName();
        else throw new MatchError(parent);
    }

    /**
     * Linear search of the match's path segments that stops at the first equal segment; it returns
     * false for an empty array.
     */
    public final boolean isTagIn(final String noneName) {
        boolean result = false;
        final String[] pathSegments = this.context.pathSegments;
        int index = 0;
        while (!result && index < pathSegments.length) {
            result = noneName.equals(pathSegments[index]);
            index++;
        }
        return result;
    }

    /**
     * For example, path [a, b] becomes [a, b, marker, t1]; a later call with t2 only replaces the
     * last slot, giving [a, b, marker, t2].
     */
    public final void pushPathSegment(final String tag, final TagList<TemplateCell> tagList) {
        this.parentName = tag;
        tagList.add(tag, this);
        if (this.hasRowContext) {
            this.path[this.path.length-1] = tag;
        }
        else {
            final String[] extended = new String[this.path.length + 2];
            System.arraycopy(this.path, 0, extended, 0, this.path.length);
            extended[this.path.length] = Markers.MODULE$.marker;
            extended[this.path.length + 1] = tag;
            this.path = extended;
            this.hasRowContext = true;
        }
    }

    /**
     * A wrapped element takes the value's string form as its node value, with null written as
     * empty text; a plain element goes through the renderer instead.
     */
    public final void setValue(final Object newValue) {
        if (this.replaced) throw new IllegalArgumentException("Multiple replace call on " + this.sheetName);
        this.replaced = true;
        if (this.element instanceof ElementWrapper) ((ElementWrapper)this.element).setNodeValue(newValue == null ? "" : newValue.toString());
        else this.renderer.setCellValue(this.element, this.sheetName, newValue);
        // a tag in the table header row renames the matching table column
        if (this.cellInfo.sheetRef.isDefined() && this.cellInfo.sheetRef.get().hasHeaderRow) {
            final TableTemplate table = this.cellInfo.sheetRef.get();
            final String key = this.context.name;
            // Only a cell whose row number equals the table range's sheet value counts as the
            // header. For example, the placeholder "{{title}}" filled with "Sales" renames that
            // column to "Sales" and drops it from placeholders. A new value that itself holds a
            // tag marker is re-registered under the new name.
            if (!table.placeholders.isEmpty() && table.placeholders.containsKey(key)
                    && this.cellInfo.sheetRef.get().range.sheet == this.cellInfo.getRowNumber()) {
                final TableTemplate header = this.cellInfo.sheetRef.get();
                final String name = newValue == null ? "" : newValue.toString();
                final Element column = header.placeholders.remove(key);
                if (column != null) {
                    column.setAttribute("name", name);
                    if (name.contains("[[") || name.contains("{{") || name.contains("<<")) header.placeholders.put(name, column);
                }
            }
        }
    }

    public final void setElements(final Element[] value) {
        if (this.replaced) throw new IllegalArgumentException("Multiple replace call on " + this.sheetName);
        this.replaced = true;
        this.renderer.addRichContent(this.element, value);
    }

    public final void setPicture(final PictureValue picture, final PictureWriter writer) {
        if (this.replaced) throw new IllegalArgumentException("Multiple replace call on " + this.sheetName);
        this.replaced = true;
        // The picture anchors to the enclosing cell element, found among the ancestors; that
        // cell's reference is parsed into a row and a column.
        final Element cell = DomUtil.ancestor(this.element, XmlNames.MODULE$.cellTag);
        if (cell == null) {
            throw new IllegalArgumentException("Not in cell !?");
        }
        final String reference = cell.getAttribute("r");
        final Option position = ParentMatcher.MODULE$.parseCell(reference);
        if (!position.isEmpty()) {
            final CellRange.IndexedCell cellPosition = (CellRange.IndexedCell) position.get();
            this.renderer.setCellValue(this.element, this.sheetName, "");
            // The cell text is cleared before the image is added. For a width of 192 at 96 dpi the
            // extent is 2 inches, or 1828800 EMU. The row is passed one lower than parsed, and the
            // column is passed unchanged.
            final PictureWriter.Result result = writer.addPicture(picture.content, this.part, picture.format);
            // sizes are converted to EMU (914400 per inch)
            final Element anchor = DomUtil.MODULE$.parse(String.format(TemplateCells.MODULE$.pictureAnchorFormat,
                    Integer.valueOf(cellPosition.column),
                    Integer.valueOf(cellPosition.row - 1), Integer.valueOf(result.id), result.name, result.relationshipId,
                    Long.valueOf((long) (picture.width / picture.horizontalDpi * 914400.0)),
                    Long.valueOf((long) (picture.height / picture.verticalDpi * 914400.0))).getBytes()).getDocumentElement();
            // The anchor was parsed into its own document, so it must be imported into the drawing
            // document before it can be appended there.
            final Node node = result.drawing.document().importNode(anchor, true);
            result.drawing.document().getDocumentElement().appendChild(node);
            return;
        }
        throw new IllegalArgumentException("Can't find position " + reference);
    }

    public TemplateCell(final Match context,
                        final Element element,
                        final DocumentSource part,
                        final SheetWriter renderer,
                        final Option<String[]> enclosingSqrefParts,
                        final Function1<String, Option<TableTemplate>> sheetRef,
                        final Function1<String, CacheRefBuilder[]> cacheBuilders,
                        final Option<CellRange> enumScope) {
        this.context = context;
        this.element = element;
        this.part = part;
        this.renderer = renderer;
        this.setDepth(0);
        this.sheetName = context.name;
        this.replaced = false;
        final Element node = ((element instanceof ElementWrapper) ? ((ElementWrapper)element).delegate : element);
        final String parent = this.getParentReference();
        // The table and cache builders are looked up by the parent reference, such as the cell
        // name.
        this.cellInfo = new RowContext(node, sheetRef.apply(parent), cacheBuilders.apply(parent), enclosingSqrefParts, enumScope);
        // Each cache builder records the match owner only when no enclosing sqref parts were
        // given.
        if (enclosingSqrefParts.isEmpty()) {
            for (final CacheRefBuilder entry: this.cellInfo.cacheBuilders) {
                entry.references.add(context.owner);
            }
        }
        StreamFactory position;
        if (element instanceof LocatedElement) {
            position = ((LocatedElement) element).position;
        } else {
            // reference attribute of the enclosing cell
            final class ParentReference extends AbstractFunction0<Attr> implements Serializable {
                @Override
                public Attr apply() {
                    return XmlNodes.asElement(
                        DomUtil.asNode(TemplateCell.this.element.getParentNode())
                    ).getAttributeNode(XmlNames.MODULE$.refAttr);
                }
            }
            // The parent's reference attribute is handed to positionOf as a function rather than
            // read here.
            position = TemplateCells.MODULE$.positionOf(element, new ParentReference());
        }
        this.positionAttr = position;
        final String[] segments = context.pathSegments;
        final String[] sqrefParts = this.cellInfo.sqrefParts;
        final String[] combined = new String[segments.length + sqrefParts.length];
        for (int i = 0; i < segments.length; i++) {
            combined[i] = segments[i];
        }
        for (int i = 0; i < sqrefParts.length; i++) {
            combined[i + segments.length] = sqrefParts[i];
        }
        this.path = combined;
        this.hasRowContext = false;
        this.parentName = "";
        // With at least two sqref parts, a second-to-last entry equal to the marker means the path
        // already ends in a row context. In that case its last entry becomes parentName.
        if (this.cellInfo.sqrefParts.length > 1) {
            final String val = this.path[this.path.length-2];
            final String val_ = Markers.MODULE$.marker;
            if (val == null ? val_ == null : val.equals(val_)) this.hasRowContext = true;
            else this.hasRowContext = false;
            this.parentName = (this.hasRowContext ? this.path[this.path.length-1] : "");
        }
    }
}
