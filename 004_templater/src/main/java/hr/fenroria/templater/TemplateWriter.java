/*
 * Replaces one template tag in a WordprocessingML document with a value. The constructor finds the
 * run of text elements that hold the tag and builds a scope and a name stack from the tag's parts
 * and the scope's names. render then picks a writer by the value's type. Missing values clear the
 * tag and may merge or span table cells. Images become new media parts with relationships. XML
 * elements are spliced in. URLs become hyperlink fields, and anything else becomes text. Tabular
 * values widen the tag's table column through repeatElement, and a repeater fills the rows through
 * processValue.
 */
package hr.fenroria.templater;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Each instance serves a single tag: it keeps the tag's elements, its options from match.parts,
 * and a mutable name stack and alias. The inner repeaters call back into processValue on this same
 * instance.
 */
final class TemplateWriter implements TemplateContext2 {

    /**
     * elements must be non-empty, since the owner document is taken from the first one.
     * match.startIndex is an offset into the concatenated text of all elements.
     */
    public TemplateWriter(final Match match, final ArrayList<Element> elements, final String workDir,
            final Optional<String[]> parentScope, final TemplateRenderer renderer, StringBuilder output) {
        this.options = match;
        this.mediaDir = workDir;
        this.output = output;
        // The depth starts at zero; getOffset reads it back.
        this.setDepth(0);
        // The tag's matched content becomes the prefix that every DomUtil.appendText call in this
        // class replaces.
        this.prefix = match.content;
        this.document = elements.get(0).getOwnerDocument();
        this.dirty = false;

        // Find the element in which the tag starts
        int i = -1;
        int index = 0;
        // Leaves i at the element whose text first carries the running length past startIndex.
        // Example: for texts "ab", "cd{x" and "}" with startIndex 4, the lengths run 0, 2, 6, so i
        // stops at 1, the element "cd{x".
        for (int len = 0; index < elements.size() && len <= match.startIndex; len += elements.get(index).getTextContent().length(), index++) {
            i++;
        }
        ArrayList<Element> tagElements = new ArrayList<Element>(1);

        // Collect elements until two unescaped closing characters are found
        int closingFound = 0;
        int endPos = match.tag.length() + 2;
        int openTagPos = -1;

        // The loop ends after two close characters without a backslash before them. If the
        // elements run out first, elements.get(i) throws.
        while (closingFound < 2) {
            Element element = elements.get(i);
            i++;
            String elText = element.getTextContent();
            if (tagElements.isEmpty()) {
                // Only the first collected element records where the opening prefix sits. There, a
                // close character counts only if it comes after that position; in continuation
                // elements every close character counts.
                openTagPos = elText.indexOf(match.openingPrefix);
            }
            tagElements.add(element);

            // An element shorter than the scan start is still added to the tag but is not scanned.
            if (elText.length() > endPos) {
                int elLength = elText.length();
                boolean continued = tagElements.size() > 1;
                for (; endPos < elLength; endPos++) {
                    if (elText.charAt(endPos) == match.closeChar && (continued || openTagPos >= 0 && openTagPos < endPos)) {
                        // charBefore is given all collected elements, so an escaping backslash is
                        // checked across the tag's elements collected so far.
                        if (TemplateUtil.charBefore(tagElements, endPos) != '\\') {
                            closingFound++;
                        }
                    }
                }
            }
            endPos = 0;
        }
        this.elements = tagElements;

        // A wrapped first element gives the scope its delegate plus the wrapper in a Box; a plain
        // element gets None as that argument.
        this.scope = this.elements.get(0) instanceof ElementWrapper ?
                new TemplateScope(((ElementWrapper) this.elements.get(0)).delegate,
                        parentScope, new Box<ElementWrapper>((ElementWrapper) this.elements.get(0)), renderer) :
                new TemplateScope(this.elements.get(0),
                        parentScope, (Optional) None.MODULE$, renderer);

        // The tag parts come first and the scope names after them. Example: parts {"a","b"} and
        // names {"x","y"} give {"a","b","x","y"}.
        String[] newStack = new String[match.parts.length + scope.names.length];
        for (int j = 0; j < match.parts.length; ++j) {
            newStack[j] = match.parts[j];
        }
        for (int j = 0; j < scope.names.length; ++j) {
            newStack[j + match.parts.length] = scope.names[j];
        }
        this.nameStack = newStack;
        this.hasAlias = false;
        this.alias = "";
        // An alias is present only when the stack ends with the alias marker followed by the alias
        // name. With more than one scope name, the last two entries are both scope names.
        if (scope.names.length > 1) {
            String name = nameStack[nameStack.length - 2];
            this.hasAlias = Markers.MODULE$.aliasMarker.equals(name);
            this.alias = this.hasAlias ? nameStack[nameStack.length - 1] : "";
        }

    }

    @Override
    public final int getOffset() {
        return this.level;
    }

    @Override
    public final void setDepth(int depth) {
        this.level = depth;
    }

    @Override
    public final int getCount() {
        // The count is computed by Helpers.count from this writer, not stored.
        return Helpers.count(this);
    }

    /**
     * Returns the tag's Match; hasOption reads the same object's parts.
     */
    @Override
    public final Match getScope() {
        return options;
    }

    @Override
    public final String getContent() {
        return prefix;
    }

    /**
     * Registers the alias in linked first. If the stack already ends with marker and alias, only
     * the last entry is overwritten. Otherwise the marker and alias are appended, so the stack
     * keeps the shape the constructor checks. Example: {"a"} with alias "t" becomes {"a", marker,
     * "t"}, and a later call with "u" gives {"a", marker, "u"}.
     */
    public final void setAlias(String alias, TagList<TemplateWriter> linked) {
        this.alias = alias;
        linked.register(alias, this);

        if (this.hasAlias) {
            this.nameStack[this.nameStack.length - 1] = alias;
        } else {
            ArrayOps current = NumberChecks.arrayOps((Object[]) this.nameStack);
            ArrayOps added = NumberChecks.arrayOps((Object[]) new String[]{Markers.MODULE$.aliasMarker, alias});
            this.nameStack = (String[]) current.appendAll(added, Manifests.of(ClassTags.MODULE$.forClass(String.class)));
            this.hasAlias = true;
        }
    }

    /**
     * The loop runs again only when the value is a Box, which is unwrapped and dispatched once
     * more; every other branch returns. isScope gates the table and element-array branches.
     * Without it such values fall through to the hyperlink or toString writers. Checked exceptions
     * such as SQLException leave unchecked through sneakyThrow.
     */
    final void render(final ArrayList<Element> chain, Object value, final TemplateRenderer renderer, final boolean isScope) {
        try {
            while (true) {
                boolean missing;
                // Both None and null count as a missing value.
                if (None.MODULE$.equals(value)) {
                    missing = true;
                } else if (value == null) {
                    missing = true;
                } else {
                    missing = false;
                }
                if (missing) {
                    // The tag text is cleared before any cell merge, so a merged cell never keeps
                    // the tag.
                    this.writeText(chain, "");
                    // Merging or spanning happens only when the scope has a container and one of
                    // the options is set. When both are set, merge-nulls wins. The cell used is
                    // the first ancestor accepted by TagNameMatcher.
                    if (ElementOps.isNotNull(scope.container) &&
                            (hasOption("merge-nulls") || hasOption("span-nulls"))) {
                        Optional ancestor = CollectionOps.first(Names.from((Collection) XmlNodes.ancestorElements(DomUtil.wrap((Node) this.scope.element))), new TagNameMatcher());
                        if (ancestor instanceof Box) {
                            Box box = (Box) ancestor;
                            if (hasOption("merge-nulls")) {
                                TemplateWriter.mergeWithPrevious((Element) box.value);
                            } else if (hasOption("span-nulls")) {
                                this.addRestart((Element) box.value);
                            }
                        }
                    }
                } else if (value instanceof Image) {
                    Image img = (Image) value;
                    // Both image kinds are first read into image data by DomUtil, so writeImage
                    // sees one form.
                    this.writeImage(chain, DomUtil.MODULE$.readImage(img), renderer);
                } else if (value instanceof ImageInputStream) {
                    ImageInputStream is = (ImageInputStream) value;
                    this.writeImage(chain, DomUtil.readImage(is), renderer);
                } else if (value instanceof Element) {
                    Element el = (Element) value;
                    // A single element is wrapped in a one-item array and takes the same path as
                    // an element array.
                    Element[] xmlNodes = new Element[]{el};
                    this.writeElements(chain, xmlNodes);
                } else {
                    if (value instanceof Element[] && isScope) {
                        Element[] elems = (Element[]) value;
                        this.writeElements(chain, elems);
                        return;
                    }
                    // Column names come from the result set metadata. If repeatElement declines
                    // (the tag is not in a table cell with a grid, or there are no columns), the
                    // result set's toString is written instead.
                    if (value instanceof ResultSet && isScope) {
                        final ResultSet rs = (ResultSet) value;
                        final ResultSetMetaData meta = rs.getMetaData();
                        final ArrayStream columnNames = StreamFactory.range(meta.getColumnCount()).map(new ColumnNameMapper(meta), StreamOps.MODULE$.canBuild())
                                .map(new ColumnNameExtractor(), StreamOps.MODULE$.canBuild());
                        boolean mergeNulls = ElementOps.isNotNull(scope.container) && hasOption("merge-nulls");
                        boolean spanNulls = ElementOps.isNotNull(scope.container) && hasOption("span-nulls");
                        if (repeatElement(
                                chain,
                                columnNames.length(),
                                new ResultSetRepeater(rs, renderer, columnNames, mergeNulls, spanNulls)
                        )) {
                            return;
                        }
                        this.writeText(chain, rs.toString());
                        return;
                    }
                    // Applies only to an array whose elements are themselves arrays. IndexOfMapper
                    // turns each row into an int, and the branch runs only if at most one distinct
                    // int results. Otherwise control falls through to the later checks.
                    if (value instanceof Object[] && ArrayKinds.isArrayOf(value, 2) && isScope) {
                        final Object[] itemArray = (Object[]) value;
                        // All rows must share the same shape
                        int[] distinctIndexes = (int[]) NumberChecks.wrap((int[]) NumberChecks.arrayOps(itemArray).map(new IndexOfMapper(), Manifests.of(ClassTags.MODULE$.intTag))).distinct();
                        if (distinctIndexes.length < 2) {
                            int rowCount;
                            int columnCount = 0;
                            // The column count comes from the first row. An empty array gives zero
                            // columns, so repeatElement returns false and toString is written.
                            if ((rowCount = itemArray.length) > 0) {
                                columnCount = ArrayKinds.lengthOf(itemArray[0]);
                            }
                            boolean mergeNulls = ElementOps.isNotNull(scope.container) && hasOption("merge-nulls");
                            boolean spanNulls = ElementOps.isNotNull(scope.container) && hasOption("span-nulls");
                            if (repeatElement(
                                    chain,
                                    columnCount,
                                    new ObjectArrayRepeater(itemArray, renderer, rowCount, columnCount, mergeNulls, spanNulls)
                            )) {
                                return;
                            }
                            this.writeText(chain, value.toString());
                            return;
                        }
                    }
                    // Requires a non-empty list in which NonListFilter accepts no item. The first
                    // row is then cast to List to take the column count.
                    if (value instanceof List && isScope && ((List) value).size() > 0 && !CollectionOps.any(Names.from((List) value), new NonListFilter())) {
                        final List rows = (List) value;
                        int rowCount;
                        int columnCount = 0;
                        if ((rowCount = rows.size()) > 0) {
                            columnCount = ((List) rows.get(0)).size();
                        }
                        boolean mergeNulls = ElementOps.isNotNull(scope.container) && hasOption("merge-nulls");
                        boolean spanNulls = ElementOps.isNotNull(scope.container) && hasOption("span-nulls");
                        if (repeatElement(
                                chain,
                                columnCount,
                                new ListRepeater(rows, renderer, rowCount, columnCount, mergeNulls, spanNulls)
                        )) {
                            return;
                        }
                        this.writeText(chain, value.toString());
                        return;
                    }
                    // The ItemSequence branch mirrors the List branch, taking the column count
                    // from the head row's length.
                    if (value instanceof ItemSequence && isScope && ((ItemSequence) value).nonEmpty() && !Helpers.any((ItemSequence) value, new NonTableFilter())) {
                        final ItemSequence rows = (ItemSequence) value;
                        int rowCount;
                        int columnCount = 0;
                        if ((rowCount = rows.length()) > 0) {
                            columnCount = ((ItemRow) rows.head()).length();
                        }
                        boolean mergeNulls = ElementOps.isNotNull(scope.container) && hasOption("merge-nulls");
                        boolean spanNulls = ElementOps.isNotNull(scope.container) && hasOption("span-nulls");
                        if (repeatElement(
                                chain,
                                columnCount,
                                new ArrayListRepeater(rows, renderer, rowCount, columnCount, mergeNulls, spanNulls)
                        )) {
                            return;
                        }
                        this.writeText(chain, value.toString());
                        return;
                    }
                    // A boxed value is unwrapped and the loop dispatches on its content.
                    if (value instanceof Box) {
                        value = ((Box) value).value;
                        continue;
                    }
                    // imageTable.prepare() is called before either kind of link is written.
                    if (value instanceof URL) {
                        final URL url = (URL) value;
                        renderer.imageTable.prepare();
                        this.writeHyperlink(chain, url.toString());
                    } else if (value instanceof URI) {
                        final URI uri = (URI) value;
                        renderer.imageTable.prepare();
                        this.writeHyperlink(chain, uri.toString());
                    } else {
                        // Any other value, including unmatched arrays and lists, is written
                        // through its toString.
                        this.writeText(chain, value.toString());
                    }
                }
                return;
            }
        } catch (final Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Text without CR or LF goes straight through appendText. Multi-line text goes into a single
     * wrapped node as a whole, or it is split into line-break and text elements.
     */
    private void writeText(final ArrayList<Element> chain, String text) {
        if (text.indexOf('\n') == -1 && text.indexOf('\r') == -1) {
            DomUtil.appendText(chain, prefix, text, true, output);
            return;
        }
        if (chain.size() == 1 && chain.get(0) instanceof ElementWrapper) {
            ((ElementWrapper) chain.get(0)).setNodeValue(text);
            return;
        }
        if (chain.size() > 1 || chain.get(0).getTextContent().endsWith(this.prefix)) {
            // Splits on CRLF, LF or CR. Java's split drops trailing empty strings, so "a\n" gives
            // ["a"] and "\n" gives an empty array. That is why the first line falls back to "".
            String strings[] = text.split("\r\n|[\n\r]");
            DomUtil.appendText(chain, this.prefix, strings.length > 0 ? strings[0] : "", true, output);
            Element l = chain.get(0);
            // Insert the remaining lines after the first one, each preceded by a line break
            for (int i = strings.length - 1; i > 0; i--) {
                String segment = strings[i];
                Element br = document.createElement(WordmlTags.MODULE$.lineBreak);
                Element t = document.createElement(WordmlTags.MODULE$.text);
                // xml:space="preserve" keeps the segment's leading or trailing whitespace, which
                // XML processing would otherwise be free to drop.
                if (segment.length() > 0 && (Character.isWhitespace(segment.charAt(0)) || Character.isWhitespace(segment.charAt(segment.length() - 1)))) {
                    t.setAttribute("xml:space", "preserve");
                }
                t.setTextContent(segment);
                XmlNodes.insertAfter(DomUtil.wrap((Node) l), Sequences.toList(NumberChecks.wrap((Object[]) new Element[] {br, t})));
            }
        }
    }

    /**
     * Both elements are unwrapped from ElementWrapper before comparing. Elements from different
     * documents always give false. Otherwise the result is whether
     * DomUtil.compareDocumentOrder(first tag element, node) is positive.
     */
    public final boolean isAfter(final Element node) {
        Element f = this.elements.get(0);
        if (f instanceof ElementWrapper) {
            f = ((ElementWrapper) f).delegate;
        }
        Element p = node;
        if (p instanceof ElementWrapper) {
            p = ((ElementWrapper) p).delegate;
        }
        return f.getOwnerDocument() == p.getOwnerDocument() &&
                DomUtil.compareDocumentOrder(f, p) > 0;
    }

    /**
     * The image part name is a dashless random UUID plus the format extension, so repeated images
     * get distinct parts. The part is stored under word/media, its extension is registered as an
     * image/ content type, and a relationship from the mediaDir part points at media/name.
     */
    private void writeImage(final ArrayList<Element> chain, final ImageInfo imageInfo, final TemplateRenderer renderer) {
        final byte[] data = imageInfo.data;
        final String mediaDir = this.mediaDir;
        final String extension = imageInfo.format;
        String newImagePartName = new StringBuilder().append(UUID.randomUUID().toString().replaceAll("-", "")).append(".").append(extension).toString();
        String fullPath = (new StringBuilder().append("/word/media/").append(newImagePartName).toString());
        renderer.packageReader.addContentType(extension, (new StringBuilder().append("image/").append(extension).toString()));
        renderer.packageReader.parts.add(new DocumentSource((Optional) None.MODULE$, fullPath.substring(1), data));

        //Generate the relationship and store the new image
        Document document = renderer.packageReader.getPart(mediaDir).document();
        // The new image's index is one more than the number of root children in the mediaDir part
        // that TypeAttributeFilterC accepts, counted before the new relationship is added.
        int index = XmlNodes.countChildrenMatching(DomUtil.wrap((Node) document.getDocumentElement()), new TypeAttributeFilterC()) + 1;

        Element relationshipNode = renderer.packageReader.addRelationship(mediaDir, DomUtil.MODULE$.imageRelationshipType, (new StringBuilder().append("media/").append(newImagePartName).toString()), Workbook.defaultMode());
        TemplateRenderer.ImagePart imageItem = new TemplateRenderer.ImagePart(relationshipNode.getAttribute("Id"), newImagePartName, index);

        Element insertPointElement = chain.get(0);
        //Clear the template tag
        DomUtil.appendText(chain, this.prefix, "", true, output);
        // The counter is raised before it is read, so each image on one renderer gets a fresh id.
        renderer.idCounter++;
        int id = renderer.idCounter;

        //Generate the xml
        Element imageXmlData = DomUtil.MODULE$.parse(new NumberText(TemplateUtil.MODULE$.imageXmlFormat).format(
                NumberChecks.genericWrap((Object) new Object[] {
                    Long.valueOf((long) (imageInfo.width / imageInfo.horizontalDpi * 914400.0)),
                    Long.valueOf((long) (imageInfo.height / imageInfo.verticalDpi * 914400.0)),
                    Integer.valueOf(id),
                    Integer.valueOf(imageItem.index),
                    imageItem.contentType,
                    imageItem.partName
                })).getBytes()).getDocumentElement();

        // The parsed fragment belongs to its own document, so it is imported into the target
        // document before its contents are inserted after the tag's first element.
        Node imported = this.document.importNode(imageXmlData, true);

        //Insert xml
        XmlNodes.insertAfter(DomUtil.wrap((Node) insertPointElement), XmlNodes.contents(DomUtil.wrap(imported)));
    }

    /**
     * A single wrapped element skips the walk and gets the URL as plain text. Otherwise the walk
     * stops at a paragraph, a run, or a child of the body or of a paragraph.
     */
    private void writeHyperlink(final ArrayList<Element> chain, String url) throws UnsupportedEncodingException {
        Node insertPointElement = chain.get(0);
        boolean insertAfter = chain.size() == 1 && insertPointElement instanceof ElementWrapper;
        // Walk up to the paragraph, the run or the body child holding the tag
        for (; !insertAfter && insertPointElement.getParentNode() != null; insertPointElement = insertPointElement.getParentNode()) {
            if (WordmlTags.MODULE$.paragraph.equals(insertPointElement.getNodeName()) ||
                    WordmlTags.MODULE$.run.equals(insertPointElement.getNodeName()) ||
                    WordmlTags.MODULE$.body.equals(insertPointElement.getParentNode().getNodeName()) ||
                    WordmlTags.MODULE$.paragraph.equals(insertPointElement.getParentNode().getNodeName())) {
                break;
            }
        }

        // A field is built only when the stop point is neither a paragraph nor a paragraph's child
        // and has a parent. That is a run outside a paragraph or a body child. Every other case
        // writes the URL as plain text.
        if (!insertAfter && insertPointElement.getParentNode() != null &&
                !WordmlTags.MODULE$.paragraph.equals(insertPointElement.getNodeName()) &&
                !WordmlTags.MODULE$.paragraph.equals(insertPointElement.getParentNode().getNodeName())) {
            //Clear the template tag
            DomUtil.appendText(chain, this.prefix, "", true, output);

            // The same escaped URL is both the HYPERLINK instruction target and the visible text
            // in the Hyperlink-styled run.
            String escapedUrl = escapeXml(url);
            Node hyperlink = this.document.importNode(DomUtil.MODULE$.parse(new StringTemplate(NumberChecks.wrap((Object[]) new String[] {
                    "\n<w:fldSimple w:instr=\" HYPERLINK ",
                    " \">\n\t<w:r>\n\t\t<w:rPr><w:rStyle w:val=\"Hyperlink\"/></w:rPr>\n\t\t<w:t>",
                    "</w:t>\n\t</w:r>\n</w:fldSimple>"
            })).format(NumberChecks.genericWrap((Object) new Object[] {escapedUrl, escapedUrl})).getBytes("UTF-8"))
                    .getDocumentElement(), true);

            // A stop point that is not a run receives the field as its last child; a run gets the
            // field as its next sibling.
            if (!WordmlTags.MODULE$.run.equals(insertPointElement.getNodeName())) {
                insertPointElement.appendChild(hyperlink);
                return;
            }
            XmlNodes.insertAfter(DomUtil.wrap(insertPointElement), (Element) hyperlink);
            return;
        }
        this.writeText(chain, url);
    }

    /**
     * & is replaced first so that the entities added afterwards are not escaped again. Example:
     * a&b<c becomes a&amp;b&lt;c.
     */
    private static String escapeXml(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The tag is cleared even when the array is empty, and then nothing else happens. The options
     * are checked in order remove-old-xml, replace-xml, merge-xml, with plain insertion as the
     * default.
     */
    private void writeElements(final ArrayList<Element> chain, final Element[] elements) {
        DomUtil.appendText(chain, this.prefix, "", true, output);

        if (elements.length > 0) {
            LazyStringSetHolder target = LazyStringSetHolder.create(chain.get(0));
            String targetNodeName = elements[0].getNodeName();

            // Walk up to an element of the same type or to a body child
            while (((Node) target.value).getParentNode() != null &&
                    (!((Node) target.value).getNodeName().equals(targetNodeName)) &&
                    (!WordmlTags.MODULE$.body.equals(((Node) target.value).getParentNode().getNodeName()))
                ) {
                target.value = ((Node) target.value).getParentNode();
            }

            // If no ancestor has the element's name, the stop point is still accepted when it has
            // a parent and the name is in allowedChildren; otherwise an exception is thrown.
            boolean correctTypeDetected = ((Node) target.value).getNodeName().equals(targetNodeName);

            if (!correctTypeDetected) {
                if (((Node) target.value).getParentNode() != null &&
                        NumberChecks.arrayOps((Object[]) TemplateUtil.MODULE$.allowedChildren).contains(targetNodeName)) {
                    correctTypeDetected = true;
                }
            }

            if (!correctTypeDetected) {
                throw new RuntimeException(new StringTemplate(NumberChecks.wrap((Object[]) new String[] {
                        "Invalid xml provided. Unable to detect ",
                        " element nor it's allowed as a body child"
                })).format(NumberChecks.genericWrap((Object) new Object[] {targetNodeName})));
            }

            boolean replaceAll = this.hasOption("remove-old-xml");
            boolean replaceChildren = this.hasOption("replace-xml");
            boolean mergeChildren = this.hasOption("merge-xml");

            // The new elements are inserted after the target before it is removed, since
            // insertElements positions them relative to it.
            if (replaceAll) {
                insertElements(elements, target);
                ((Node) target.value).getParentNode().removeChild((Node) target.value);
            } else if (replaceChildren) {
                if (elements.length != 1) {
                    throw new RuntimeException(new StringTemplate(NumberChecks.wrap((Object[]) new String[] {
                            "replace-xml can be used only on a single XML input. Inputs found: ",
                            ""
                    })).format(NumberChecks.genericWrap((Object) new Object[] {Integer.valueOf(elements.length)})));
                }
                // Only child elements are moved. The target's own attributes stay, and the input's
                // children are imported before being appended.
                Stream2.forEach(Names.from(XmlNodes.childElements(DomUtil.wrap((Node) target.value))), new ChildNodeRemover((Node) target.value));
                Stream2.forEach(Names.from(XmlNodes.childElements(DomUtil.wrap((Node) elements[0]))), new ChildAppender(target));
            } else if (mergeChildren) {
                if (elements.length != 1) {
                    throw new RuntimeException(new StringTemplate(NumberChecks.wrap((Object[]) new String[] {
                            "merge-xml can be used only on a single XML input. Inputs found: ",
                            ""
                    })).format(NumberChecks.genericWrap((Object) new Object[] {Integer.valueOf(elements.length)})));
                }
                // Attributes and children are merged into the target as in mergeAttributes; the
                // target is not replaced.
                TemplateWriter.this.mergeAttributes(XmlNodes.toElement(DomUtil.wrap((Node) target.value)), elements[0]);
            } else {
                insertElements(elements, target);
            }
        }
    }

    /**
     * Imports each visited element deeply into the template document and appends it to the
     * holder's current node.
     */
    final class ChildAppender extends AbstractFunction implements Mapper {

        private final LazyStringSetHolder target;

        ChildAppender(LazyStringSetHolder target) {
            this.target = target;
        }

        @Override
        public final Object apply(Object v1) {
            Element element = (Element) v1;
            return ((Node) this.target.value).appendChild(TemplateWriter.this.document.importNode(element, true));
        }
    }

    /**
     * Source attributes overwrite same-named target attributes. Each child element merges into the
     * target's first child of the same name, or is imported and appended if there is none.
     * Example: <a x=1><b/></a> merged with <a y=2><b z=3/><c/></a> gives <a x=1 y=2><b
     * z=3/><c/></a>. Two same-named source children both merge into that one target child.
     */
    private void mergeAttributes(final Element targetElement, final Element element) {
        final NamedNodeMap attributes = element.getAttributes();
        if (attributes != null) {
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attr = attributes.item(j);
                targetElement.setAttribute(attr.getNodeName(), attr.getNodeValue());
            }
        }
        final ArrayList workingChildren = XmlNodes.childElements(DomUtil.wrap((Node) element));
        for (int i = 0; i < workingChildren.size(); i++) {
            final Element newChild = (Element) workingChildren.get(i);
            Element target = XmlNodes.firstChildNamed(DomUtil.wrap((Node) targetElement), newChild.getNodeName());
            if (ElementOps.isNotNull(target)) {
                mergeAttributes(ElementOps.wrap(target), newChild);
            } else {
                targetElement.appendChild(this.document.importNode(newChild, true));
            }
        }
    }

    /**
     * Folds a cell into its previous sibling of the same name and removes it, returning true. It
     * returns false with no change when there is no such sibling or either cell lacks a properties
     * element.
     */
    private static boolean mergeWithPrevious(final Element fragment) {
        Element parentElement = XmlNodes.previousElementSibling(DomUtil.wrap((Node) fragment));
        if (!ElementOps.isNotNull(parentElement) || !ElementOps.wrap(parentElement).getNodeName().equals(fragment.getNodeName())) {
            //Sibling does not exist or its name does not match
            return false;
        }

        Element parentProperties = XmlNodes.firstChildNamed(DomUtil.wrap((Node) ElementOps.wrap(parentElement)), WordmlTags.MODULE$.cellProperties);
        Element childProperties = XmlNodes.firstChildNamed(DomUtil.wrap((Node) fragment), WordmlTags.MODULE$.cellProperties);
        //Both cells need properties to be merged
        if (!ElementOps.isNotNull(parentProperties) || !ElementOps.isNotNull(childProperties)) {
            return false;
        }
        Element parentProps = ElementOps.wrap(parentProperties);
        Element childProps = ElementOps.wrap(childProperties);
        Element parentLength = XmlNodes.firstChildNamed(DomUtil.wrap((Node) parentProps), WordmlTags.MODULE$.cellWidth);
        Element childLength = XmlNodes.firstChildNamed(DomUtil.wrap((Node) childProps), WordmlTags.MODULE$.cellWidth);
        // Widths are added only when both cells carry a width element. Example: 2000 and 1500 give
        // 3500.
        if (ElementOps.isNotNull(parentLength) && ElementOps.isNotNull(childLength)) {
            Element clnParentLength = ElementOps.wrap(parentLength);
            Element clnChildLength = ElementOps.wrap(childLength);
            int parentWidth = DomUtil.parseInt(clnParentLength.getAttribute(WordmlTags.MODULE$.width));
            int childWidth = DomUtil.parseInt(clnChildLength.getAttribute(WordmlTags.MODULE$.width));
            clnParentLength.setAttribute(WordmlTags.MODULE$.width, Integer.valueOf(parentWidth + childWidth).toString());
        }

        Element childGridSpanElement = XmlNodes.firstChildNamed(DomUtil.wrap((Node) childProps), WordmlTags.MODULE$.gridSpan);
        // A cell without a gridSpan spans one column.
        int nSpan = 1;
        if (ElementOps.isNotNull(childGridSpanElement)) {
            nSpan = DomUtil.parseInt(ElementOps.wrap(childGridSpanElement).getAttribute(WordmlTags.MODULE$.value));
        }
        Element parentGridSpanElement = XmlNodes.firstChildNamed(DomUtil.wrap((Node) parentProps), WordmlTags.MODULE$.gridSpan);
        if (ElementOps.isNotNull(parentGridSpanElement)) {
            Element parenGridSpan = ElementOps.wrap(parentGridSpanElement);
            parenGridSpan.setAttribute(WordmlTags.MODULE$.value,
                    Integer.valueOf(DomUtil.parseInt(ElementOps.wrap(parentGridSpanElement).getAttribute(WordmlTags.MODULE$.value)) + nSpan).toString());
        } else {
            Element childGridSpan = fragment.getOwnerDocument().createElement(WordmlTags.MODULE$.gridSpan);
            childGridSpan.setAttribute(WordmlTags.MODULE$.value,
                    Integer.valueOf(nSpan + 1).toString());
            parentProps.appendChild(childGridSpan);
        }

        //Remove the merged cell
        fragment.getParentNode().removeChild(fragment);
        return true;
    }

    /**
     * The next sibling is taken before any change, because a merge removes the fragment; callers
     * step through cells with the returned element. In ObjectArrayRepeater the third and fourth
     * arguments carry the merge-nulls and span-nulls flags, and the fifth is true for the first
     * column.
     */
    public final Element processValue(final Element fragment, final TemplateRenderer renderer, final boolean insideHtml,
            final boolean removeEmptyRow, final boolean firstInScope,
            final Object value) {
        Element next = ElementOps.unwrap(XmlNodes.nextElementSibling(DomUtil.wrap((Node) fragment)));
        // A present value is rendered into the fragment's text children with isScope false, so
        // nested tables or element arrays are written as text.
        if (value != null && !value.equals(None.MODULE$)) {
            this.render(DomUtil.MODULE$.childrenNamed(fragment, WordmlTags.MODULE$.text), value, renderer, false);
            return next;
        }
        if (removeEmptyRow) {
            TemplateWriter.this.addRestart(fragment);
        }
        // The first cell of a scope is never merged, because it has nothing before it in that
        // scope to join.
        if (insideHtml && !firstInScope && TemplateWriter.mergeWithPrevious(fragment)) {
            return next;
        }
        TemplateWriter.this.render(DomUtil.MODULE$.childrenNamed(fragment, WordmlTags.MODULE$.text), value, renderer, false);
        return next;
    }

    /**
     * Marks the cell for vertical merging. Cells without a properties element are left alone. The
     * cell's index among same-named siblings picks the matching cell in the previous row.
     */
    private void addRestart(final Element fragment) {
        Element frowProperties = XmlNodes.firstChildNamed(DomUtil.wrap((Node) fragment), WordmlTags.MODULE$.cellProperties);
        if (!ElementOps.isNotNull(frowProperties)) {
            return;
        }
        int index = XmlNodes.childElementsNamed(DomUtil.wrap((Node) XmlNodes.toElement(DomUtil.wrap(fragment.getParentNode()))), fragment.getNodeName()).indexOf(fragment);
        boolean prependToCurrent = false;
        Element previousRow = XmlNodes.previousElementSibling(DomUtil.wrap(fragment.getParentNode()));
        // With no previous row of the same name, this cell starts the merge itself.
        if (ElementOps.isNull(previousRow) || !ElementOps.wrap(previousRow).getNodeName().equals(fragment.getParentNode().getNodeName())) {
            prependToCurrent = true;
        }
        if (!prependToCurrent) {
            ArrayList prevRows = XmlNodes.childElementsNamed(DomUtil.wrap((Node) ElementOps.wrap(previousRow)), fragment.getNodeName());
            if (index < prevRows.size()) {
                Element prevRow = (Element) prevRows.get(index);
                Element prevRowProperties = XmlNodes.firstChildNamed(DomUtil.wrap((Node) prevRow), WordmlTags.MODULE$.cellProperties);
                if (ElementOps.isNotNull(prevRowProperties)) {
                    Element prevRowRestart = XmlNodes.firstChildNamed(DomUtil.wrap((Node) ElementOps.wrap(prevRowProperties)), WordmlTags.MODULE$.verticalMerge);
                    // An existing vMerge in the previous row's cell is left as it is; only a
                    // missing one is added as restart.
                    if (ElementOps.isNull(prevRowRestart)) {
                        prevRowRestart = document.createElement(WordmlTags.MODULE$.verticalMerge);
                        prevRowRestart.setAttribute(WordmlTags.MODULE$.value, "restart");
                        ElementOps.wrap(prevRowProperties).appendChild(prevRowRestart);
                    }
                }
            }
        }
        Element columnRestart = XmlNodes.firstChildNamed(DomUtil.wrap((Node) ElementOps.wrap(frowProperties)), WordmlTags.MODULE$.verticalMerge);
        // A new vMerge without a value attribute continues the merge from the row above. Only the
        // first row gets restart, and an existing vMerge is kept.
        if (ElementOps.isNull(columnRestart)) {
            columnRestart = document.createElement(WordmlTags.MODULE$.verticalMerge);

            if (prependToCurrent) {
                columnRestart.setAttribute(WordmlTags.MODULE$.value, "restart");
            }
            ElementOps.wrap(frowProperties).appendChild(columnRestart);
        }
    }

    /**
     * Returns false, changing nothing, when the first chain element is not inside a cell and row,
     * when maxCount is not positive, or when the table or its grid is missing. On success the
     * cell's column holds maxCount equal columns, and fce is called with the cell, the row and the
     * cell index.
     */
    private static boolean repeatElement(final ArrayList<Element> chain, final int maxCount, final IndexedAction<Element, Element, Object, UnitValue> fce) {
        Element cellElement = DomUtil.findAncestor((Node) chain.get(0), WordmlTags.MODULE$.cell);
        Element rowElement = DomUtil.findAncestor((Node) chain.get(0), WordmlTags.MODULE$.row);
        if (ElementOps.isNotNull(cellElement) && ElementOps.isNotNull(rowElement) && maxCount > 0) {
            Element tableElement = DomUtil.findAncestor((Node) rowElement, WordmlTags.MODULE$.table);
            if (!ElementOps.isNotNull(tableElement)) {
                return false;
            }
            Optional grid = Stream2.first(Names.from(XmlNodes.childElementsNamed(tableElement, WordmlTags.MODULE$.grid)));
            if (!(grid instanceof Box)) {
                return false;
            }
            int index = XmlNodes.childElementsNamed(rowElement, WordmlTags.MODULE$.cell).indexOf(cellElement);
            // The grid column is taken at the cell's position in the row; an index past the grid's
            // columns throws.
            Element tblGridCol = (Element) XmlNodes.childElements(DomUtil.wrap((Node) ((Box) grid).value)).get(index);
            try {
                // Split the column width evenly among the repeated columns
                int w = (int) (new NumberText(tblGridCol.getAttribute(WordmlTags.MODULE$.width)).asDouble() / maxCount);
                tblGridCol.setAttribute(WordmlTags.MODULE$.width, Integer.valueOf(w).toString());
                // Every clone is inserted right after the original, so maxCount - 1 copies follow
                // it. All copies are identical, so their order does not matter.
                IntRange gridClones = Range.range(1, maxCount);
                IntAction gridCloner = new ElementRepeater(tblGridCol);
                if (!gridClones.isEmpty) {
                    int i = gridClones.start;
                    while (true) {
                        gridCloner.accept(i);
                        if (i == gridClones.last) {
                            break;
                        }
                        i += gridClones.step;
                    }
                }
                // The cell width is set before the cell is cloned, so every copy already carries
                // the reduced width.
                Element rowProperties = XmlNodes.childNamed(cellElement, WordmlTags.MODULE$.cellProperties);
                XmlNodes.childNamed(DomUtil.wrap((Node) rowProperties), WordmlTags.MODULE$.cellWidth)
                        .setAttribute(WordmlTags.MODULE$.width, Integer.valueOf(w).toString());
                IntRange cellClones = Range.range(1, maxCount);
                IntAction cellCloner = new ElementRepeater2(cellElement);
                if (!cellClones.isEmpty) {
                    int i = cellClones.start;
                    while (true) {
                        cellCloner.accept(i);
                        if (i == cellClones.last) {
                            break;
                        }
                        i += cellClones.step;
                    }
                }
                fce.apply(cellElement, rowElement, index);
                return true;
            } catch (final Throwable ex) {
                throw sneakyThrow(ex);
            }
        }
        return false;
    }

    /**
     * The int passed in is ignored; each call inserts one more deep copy of the grid column right
     * after it.
     */
    private static final class ElementRepeater extends AbstractIntAction implements Mapper {

        ElementRepeater(final Element element) {
            this.element = element;
        }

        @Override
        public final void accept(final int v1) {
            XmlNodes.insertAfter(DomUtil.wrap((Node) this.element), XmlNodes.toElement(DomUtil.wrap(this.element.cloneNode(true))));
        }

        @Override
        public final Object apply(final Object v1) {
            this.accept(BoxesRunTime.unboxToInt(v1));
            return UnitValue.INSTANCE;
        }

        private final Element element;
    }

    /**
     * Same cloning as ElementRepeater, used for the table cell.
     */
    private static final class ElementRepeater2 extends AbstractIntAction implements Mapper {

        ElementRepeater2(final Element element) {
            this.element = element;
        }

        @Override
        public final void accept(final int v1) {
            XmlNodes.insertAfter(DomUtil.wrap((Node) this.element), XmlNodes.toElement(DomUtil.wrap(this.element.cloneNode(true))));
        }

        @Override
        public final Object apply(final Object v1) {
            this.accept(BoxesRunTime.unboxToInt(v1));
            return UnitValue.INSTANCE;
        }

        private final Element element;
    }

    /**
     * Options are matched exactly and case-sensitively against the non-null entries of the tag's
     * parts; the search stops at the first match.
     */
    public final boolean hasOption(final String option) {
        boolean succes = false;
        for (int i = 0; !succes && i < options.parts.length; i++) {
            succes = options.parts[i] != null && options.parts[i].equals(option);
        }
        return succes;
    }

    /**
     * Works backwards so that inserting each imported copy right after the target keeps array
     * order. Example: [A,B,C] inserts C, then B, then A, giving target, A, B, C.
     */
    private final void insertElements(final Element[] elements, final LazyStringSetHolder target) {
        for (int i = elements.length; i > 0; --i) {
            final Element element = elements[i - 1];
            XmlNodes.insertAfter(DomUtil.wrap((Node) target.value), ((Element) this.document.importNode(element, true)));
        }
    }

    /**
     * Clones the row once per extra item, or removes it when there are no items. Then, for each
     * item row in turn, it fills that row's cells from the cloned column onward.
     */
    final class ObjectArrayRepeater extends AbstractMapper implements Mapper {

        ObjectArrayRepeater(final Object[] items, final TemplateRenderer renderer,
                final int rowCount, final int columnCount, final boolean mergeNulls, final boolean spanNulls) {
            this.items = items;
            this.renderer = renderer;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            this.mergeNulls = mergeNulls;
            this.spanNulls = spanNulls;
        }

        @Override
        public final Object apply(final Object v1, final Object v2, final Object v3) {
            final Element rowElement = (Element) v2;
            final int index = BoxesRunTime.unboxToInt(v3);

            // One row per item
            IntRange clones = Range.range(1, this.rowCount);
            IntAction cloner = new ElementCloner3(rowElement);
            if (!clones.isEmpty) {
                int i = clones.start;
                while (true) {
                    cloner.accept(i);
                    if (i == clones.last) {
                        break;
                    }
                    i += clones.step;
                }
            }
            if (this.rowCount == 0) {
                rowElement.getParentNode().removeChild(rowElement);
            }
            Element row = rowElement;
            for (int i = 0; i < this.rowCount; i++) {
                Element cell = (Element) XmlNodes.childElementsNamed(row, WordmlTags.MODULE$.cell).get(index);
                for (int j = 0; j < this.columnCount; j++) {
                    // processValue returns the next sibling cell, so each column's value lands one
                    // cell further right.
                    cell = TemplateWriter.this.processValue(
                            cell, renderer, mergeNulls, spanNulls, j == 0, ArrayKinds.elementAt(items[i], j)
                        );
                }
                // Clones were inserted directly after the template row, so the next sibling is the
                // next item's row.
                row = XmlNodes.nextElementSibling(row);
            }
            return UnitValue.INSTANCE;
        }

        private final Object[] items;
        private final TemplateRenderer renderer;
        private final int rowCount;
        private final int columnCount;
        private final boolean mergeNulls;
        private final boolean spanNulls;
    }

    /**
     * Builds the rows like ObjectArrayRepeater. Filling each row index is left to RowRepeater,
     * which receives this writer and a holder that starts at the template row.
     */
    final class ListRepeater extends AbstractMapper implements Mapper {

        ListRepeater(final List items, final TemplateRenderer renderer,
                final int rowCount, final int columnCount, final boolean mergeNulls, final boolean spanNulls) {
            this.items = items;
            this.renderer = renderer;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            this.mergeNulls = mergeNulls;
            this.spanNulls = spanNulls;
        }

        @Override
        public final Object apply(final Object v1, final Object v2, final Object v3) {
            final Element sample = (Element) v2;
            final int index = BoxesRunTime.unboxToInt(v3);

            // One row per item
            IntRange clones = Range.range(1, this.rowCount);
            IntAction cloner = new ElementCloner(sample);
            if (!clones.isEmpty) {
                int i = clones.start;
                while (true) {
                    cloner.accept(i);
                    if (i == clones.last) {
                        break;
                    }
                    i += clones.step;
                }
            }
            if (this.rowCount == 0) {
                sample.getParentNode().removeChild(sample);
            }

            LazyStringSetHolder field = LazyStringSetHolder.create(sample);

            IntRange rows = Range.range(0, this.rowCount);
            IntAction repeater = new RowRepeater(TemplateWriter.this, items, renderer, columnCount, mergeNulls, spanNulls, index, field);
            if (!rows.isEmpty) {
                int i = rows.start;
                while (true) {
                    repeater.accept(i);
                    if (i == rows.last) {
                        break;
                    }
                    i += rows.step;
                }
            }
            return UnitValue.INSTANCE;
        }

        private final List items;
        private final TemplateRenderer renderer;
        private final int rowCount;
        private final int columnCount;
        private final boolean mergeNulls;
        private final boolean spanNulls;
    }

    /**
     * Mirrors ListRepeater for an ItemSequence, with TableRepeater filling each row index.
     */
    final class ArrayListRepeater extends AbstractMapper implements Mapper {

        ArrayListRepeater(final ItemSequence items, final TemplateRenderer renderer,
                final int rowCount, final int columnCount, final boolean mergeNulls, final boolean spanNulls) {
            this.items = items;
            this.renderer = renderer;
            this.rowCount = rowCount;
            this.columnCount = columnCount;
            this.mergeNulls = mergeNulls;
            this.spanNulls = spanNulls;
        }

        @Override
        public final Object apply(final Object v1, final Object v2, final Object v3) {
            final Element sample = (Element) v2;
            final int index = BoxesRunTime.unboxToInt(v3);

            // One row per item
            IntRange clones = Range.range(1, this.rowCount);
            IntAction cloner = new ElementCloner2(sample);
            if (!clones.isEmpty) {
                int i = clones.start;
                while (true) {
                    cloner.accept(i);
                    if (i == clones.last) {
                        break;
                    }
                    i += clones.step;
                }
            }
            if (this.rowCount == 0) {
                sample.getParentNode().removeChild(sample);
            }

            LazyStringSetHolder field = LazyStringSetHolder.create(sample);

            IntRange rows = Range.range(0, this.rowCount);
            IntAction repeater = new TableRepeater(TemplateWriter.this, items, renderer, columnCount, mergeNulls, spanNulls, index, field);
            if (!rows.isEmpty) {
                int i = rows.start;
                while (true) {
                    repeater.accept(i);
                    if (i == rows.last) {
                        break;
                    }
                    i += rows.step;
                }
            }
            return UnitValue.INSTANCE;
        }

        private final ItemSequence items;
        private final TemplateRenderer renderer;
        private final int rowCount;
        private final int columnCount;
        private final boolean mergeNulls;
        private final boolean spanNulls;
    }

    /**
     * The row count is unknown ahead of time, so rows are added while the cursor advances. The
     * result set is read forward exactly once.
     */
    final class ResultSetRepeater extends AbstractMapper implements Mapper {

        ResultSetRepeater(final ResultSet rs, final TemplateRenderer renderer, final ArrayStream columns,
                final boolean mergeNulls, final boolean spanNulls) {
            this.resultSet = rs;
            this.renderer = renderer;
            this.columns = columns;
            this.mergeNulls = mergeNulls;
            this.spanNulls = spanNulls;
        }

        private final ResultSet resultSet;
        private final TemplateRenderer renderer;
        private final ArrayStream columns;
        private final boolean mergeNulls;
        private final boolean spanNulls;

        @Override
        public final Object apply(final Object v1, final Object v2, final Object v3) {
            final Element sample = (Element) v1;
            final Element init = (Element) v2;
            final int index = BoxesRunTime.unboxToInt(v3);

            try {
                Element row = init;
                // The clean copy is taken before any filling, so every new row starts from the
                // unfilled template.
                final Element template = (Element) init.cloneNode(true);

                // Keep the template row as a header and fill a copy of it
                boolean removeEmptyRow = NumberChecks.arrayOps((Object[]) nameStack).exists(new HeaderMatcher());
                if (removeEmptyRow) {
                    row = XmlNodes.toElement(DomUtil.wrap(init.cloneNode(true)));
                    XmlNodes.insertAfter(DomUtil.wrap((Node) init), row);
                }
                while (this.resultSet.next()) {
                    // Each row's fill starts at the cell at the tag's column index. The binder
                    // walks the columns with this holder and the first-column flag.
                    LazyStringSetHolder field = LazyStringSetHolder.create((Element) XmlNodes.childElementsNamed(DomUtil.wrap((Node) row), WordmlTags.MODULE$.cell).get(index));
                    BooleanHolder first = BooleanHolder.create(true);
                    this.columns.forEach(
                        new ResultSetColumnBinder(TemplateWriter.this, this.resultSet, this.renderer, this.mergeNulls, this.spanNulls, field, first)
                    );
                    Element nextRow = XmlNodes.toElement(DomUtil.wrap(template.cloneNode(true)));
                    XmlNodes.insertAfter(DomUtil.wrap((Node) row), nextRow);
                    row = nextRow;
                }

                // The loop always leaves one unfilled row after the last data row, which is
                // removed here. With an empty result this removes the only data row.
                row.getParentNode().removeChild(row);

                if (removeEmptyRow) {
                    LazyStringSetHolder header = LazyStringSetHolder.create(sample);
                    // The header cells are written by TableBuilder, starting from the tag's own
                    // cell.
                    this.columns.forEach(new TableBuilder(TemplateWriter.this, header));
                }

                return UnitValue.INSTANCE;
            } catch (final SQLException ex) {
                throw sneakyThrow(ex);
            }
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable, checked ones included, is thrown
     * without being declared. The return type lets callers write throw sneakyThrow(ex); it never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The tag's match; its parts are the option list that hasOption searches.
     */
    final Match options;
    /**
     * Name of the package part that receives image relationships and whose root children are
     * counted for image indexes.
     */
    final String mediaDir;
    /**
     * Passed to every DomUtil.appendText call along with the prefix.
     */
    public final StringBuilder output;
    final String prefix;
    /**
     * Owner document of the tag's first element. New nodes are created in it and foreign nodes are
     * imported into it.
     */
    final Document document;

    boolean dirty;
    /**
     * Only the elements spanned by the tag, as collected in the constructor.
     */
    final ArrayList<Element> elements;
    final TemplateScope scope;
    /**
     * Tag parts followed by scope names; setAlias may overwrite its last entry or lengthen it.
     */
    String[] nameStack;

    boolean hasAlias;

    String alias;
    /**
     * Depth value behind getOffset and setDepth.
     */
    private int level;

}
