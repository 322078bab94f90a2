/*
 * Tokenizes a formula-like template text into parts, some of which carry cell-range references,
 * and keeps those references in step as rows or columns are inserted and as the template is copied
 * to other blocks. The public constructor parses the text with matchKeywords, folds the node's
 * mode, range and label attributes into fields, and collects the reference parts into children.
 * derive builds a shifted copy for another block that shares the owner, name mapper, key and
 * scratch builder. The bind methods shift or expand ownRef and children in place and set modified,
 * while render, renderAt and renderWithMaps build text from the parts without touching the node.
 * commit writes the range and the rendered body back to the node, so it reflects only the bind
 * calls made before it. Fixed strings come from decodeString, which decodes and caches entries of
 * a table filled by the static initializer.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;

final class TemplateRenderer {
    /**
     * Node whose mode, range and label attributes the constructor reads and may remove, and whose
     * range attribute and text commit rewrites; a derived copy uses its block's elseMarker
     * instead.
     */
    private final TemplateNode node;
    public final String text;
    /**
     * Tag the text came from, or null; it supplies the region for renderAt, the key that commit
     * clears and the description used in parse error messages.
     */
    private final TemplateTag source;
    /**
     * Turns a sheet prefix into the sheet name written before qualified references and named in
     * error messages.
     */
    private final Function<String, String> nameMapper;
    public final Namespace owner;
    /**
     * Scratch buffer also used by every renderer derived from this one and by the constructor's
     * tokenizer; each render method clears it first and returns a new String, so its content lasts
     * only until the next such call.
     */
    final StringBuilder builder;
    /**
     * Tokens of text in order: parts with a ref are the cell references that binding moves, and
     * parts flagged dynamic are the ones renderWithMaps and derive may substitute.
     */
    final ArrayList<BindingParameter> parts;
    /**
     * True when the node's mode attribute equals one fixed value; the range attribute is then
     * parsed into ownRef instead of being stripped, and bindLeftNode and bindRightNode do not
     * expand ownRef.
     */
    private boolean keepReference;
    /**
     * Tells commit whether the node must be rewritten; set by the constructors and by any bind or
     * replaceToken call that changes something, and commit does not reset it.
     */
    boolean modified;
    /**
     * Parsed range attribute of the node, present only when keepReference holds; bind methods
     * shift or expand it in place and commit writes it back.
     */
    private final CellRange ownRef;
    /**
     * True only when a kept ownRef starts at the source tag's position as its column and at the
     * source owner's parent as its row; false with no source or no kept range.
     */
    public final boolean matchesSource;
    public final String label;
    /**
     * References of the ref-carrying parts in part order; in the public constructor these are the
     * same objects held in parts, so shifting an entry here also changes what renderBody writes.
     */
    public final CellRange[] children;
    public final boolean hasChildren;
    /**
     * True when some part without a ref is flagged dynamic; parts that carry a ref are not counted
     * here, unlike in hasMarkedPart.
     */
    private boolean hasDynamicParts;
    /**
     * Name compared with dynamic parts in the derived constructor to pick an xrefMap value; null
     * after the public constructor and copied by derive, and while null no part matches because
     * String.equals(null) is false.
     */
    String key;

    /**
     * Seven shared keyword tokens; matchKeyword returns these same instances, so one object can
     * sit in the parts of many renderers.
     */
    private static final BindingParameter[] keywords;
    /**
     * One shared token for each ASCII code from 0 to 127, indexed by the character and used for
     * single-character punctuation and operators.
     */
    private static final BindingParameter[] charTokens;
    /**
     * Shared empty array used as children when there are no references and as the type argument to
     * toArray.
     */
    private static final CellRange[] noRefs;
    /**
     * Encoded entries filled by the static initializer; decodeString reads them by slot.
     */
    private static final String[] strings;
    /**
     * Decoded forms, filled lazily by decodeString, one slot for each entry of strings.
     */
    private static final String[] decodedStrings;

    static {
        // Fills the 17-slot table from length-prefixed segments of two blobs, XORing every
        // character, then builds the keyword and character token tables that depend on it.
        final String[] table = new String[17];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        // The first segment of each blob has a fixed length, 4 here and 2 in the second blob;
        // every later segment is preceded by one character holding its length.
        int segmentLength = 4;
        // Starts at -1 because the loop increments position before reading, and that same
        // increment steps over each length character.
        int position = -1;
        boolean lastBlob = false;
        // each blob holds length-prefixed encoded segments
        while (true) {
            position++;
            final char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            int k = 0;
            do {
                final int mask;
                // The mask cycles every seven characters, so character 7 of a segment gets the
                // same mask as character 0.
                switch (k % 7) {
                    case 0:
                        mask = 74;
                        break;
                    case 1:
                        mask = 34;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    case 4:
                        mask = 23;
                        break;
                    case 5:
                        mask = 53;
                        break;
                    default:
                        mask = 103;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
                k++;
            } while (k < chars.length);
            // Each decoded segment fills the next slot, so the segment count must not exceed the
            // 17 slots allocated above.
            table[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < blobLength) {
                // The character at position is taken as the next segment's length; the position++
                // at the top of the loop then skips it.
                segmentLength = blob.charAt(position);
                continue;
            }
            // After the second blob is used up the loop ends; after the first it restarts on the
            // second blob with position -1 and a first segment of length 2.
            if (lastBlob) {
                break;
            }
            lastBlob = true;
            blob = "";
            blobLength = "".length();
            segmentLength = 2;
            position = -1;
        }
        strings = table;
        // Cache parallel to strings, empty until decodeString first asks for a slot.
        decodedStrings = new String[17];
        // The keyword names come from decodeString, so strings must be assigned before this point.
        keywords = new BindingParameter[] {
            BindingParameter.fromText(decodeString(6241, -11505), new StringBuilder()),
            BindingParameter.fromText(decodeString(6249, 22809), new StringBuilder()),
            BindingParameter.fromText(decodeString(6253, 32408), new StringBuilder()),
            BindingParameter.fromText(decodeString(6243, 19037), new StringBuilder()),
            BindingParameter.fromText(decodeString(6266, -24390), new StringBuilder()),
            BindingParameter.fromText(decodeString(6240, -16547), new StringBuilder()),
            BindingParameter.fromText(decodeString(6250, 25687), new StringBuilder())
        };
        // Each of the 128 ASCII characters gets a token whose two text arguments are that
        // character.
        charTokens = new BindingParameter[128];
        for (int i = 0; i < 128; i++) {
            final char c = (char) i;
            charTokens[i] = new BindingParameter(Character.toString(c), Character.toString(c), true, null, false);
        }
        noRefs = new CellRange[0];
    }

    /**
     * Returns the parent's mode attribute, or null when there is no parent or the attribute is
     * empty, so an empty string never comes back from here.
     */
    private static String getNonEmptyName(TemplateNode node) {
        final String name = node.parent != null ? node.parent.attribute(Keys.mode) : "";
        return name.length() > 0 ? name : null;
    }

    /**
     * Tokenizes text, folds the node's mode, range and label attributes into fields and gathers
     * the reference parts. Attributes it consumes are removed from the node here, so just
     * constructing a renderer changes the node.
     */
    public TemplateRenderer(TemplateNode node, String text, TemplateTag source, Function<String, Namespace> namespaceLookup, Function<String, String> nameMapper, Namespace owner, RenderConfig renderConfig, StringBuilder builder) {
        this.key = null;
        this.node = node;
        this.text = text;
        this.source = source;
        this.nameMapper = nameMapper;
        this.owner = owner;
        this.builder = builder;
        // Any failure while tokenizing is rethrown as IllegalArgumentException whose message
        // carries the mapped sheet name, the source description when there is a source, the
        // original message and the text; the cause is attached only when the original was not
        // already an IllegalArgumentException.
        try {
            this.parts = matchKeywords(text, namespaceLookup, owner, renderConfig, builder);
        } catch (Exception e) {
            final String name = this.nameMapper.apply(owner.prefix);
            final String message;
            if (source != null) {
                message = decodeString(6251, 11149) + name + decodeString(6242, -2632) + source.describe() + decodeString(6247, 22420) + e.getMessage() + decodeString(6255, 28900) + text;
            } else {
                message = decodeString(6252, 14022) + name + decodeString(6245, 11499) + e.getMessage() + decodeString(6254, 2212) + text;
            }
            throw e instanceof IllegalArgumentException ? new IllegalArgumentException(message) : new IllegalArgumentException(message, e);
        }
        final String type = node.attribute(Keys.mode);
        // A mode equal to one fixed value makes the label attribute be read below; a mode equal to
        // another makes the range reference be kept.
        final boolean readsLabel = decodeString(6248, -5245).equals(type);
        this.keepReference = decodeString(6246, -1246).equals(type);
        final String source2 = node.attribute(Keys.range);
        // A non-empty range is parsed into ownRef when kept; otherwise both the range and mode
        // attributes are deleted from the node and ownRef stays null.
        if (source2 != null && source2.length() > 0) {
            if (this.keepReference) {
                this.ownRef = CellRange.parseQualifiedRange(namespaceLookup, owner, source2);
            } else {
                this.ownRef = null;
                node.removeAttribute(Keys.range);
                node.removeAttribute(Keys.mode);
            }
        } else {
            this.ownRef = null;
        }
        this.matchesSource = (this.keepReference && this.ownRef != null && source != null && this.ownRef.startColumn == source.position) && this.ownRef.startRow == source.owner.parent;
        if (readsLabel) {
            final String labelText = node.attribute(Keys.label);
            // A non-empty label is moved from the attribute into the label field, and that alone
            // makes modified true below, so commit rewrites the node.
            if (!labelText.isEmpty()) {
                node.removeAttribute(Keys.label);
                this.label = labelText;
            } else {
                this.label = null;
            }
        } else {
            this.label = null;
        }
        final ArrayList<CellRange> list = new ArrayList<>(1);
        boolean hasDynamic = false;
        // A part with a ref goes into children and is not checked for the dynamic flag.
        for (int i = 0; i < this.parts.size(); ++i) {
            final BindingParameter p = this.parts.get(i);
            if (p.ref != null) {
                list.add(p.ref);
            } else if (p.dynamic) {
                hasDynamic = true;
            }
        }
        // With references present, toArray given the zero-length noRefs allocates a new array of
        // exactly the list's size.
        this.children = list.isEmpty() ? TemplateRenderer.noRefs : list.toArray(TemplateRenderer.noRefs);
        this.hasChildren = (this.children.length > 0);
        this.hasDynamicParts = hasDynamic;
        // Starts true when the source's key is the empty string or a label was taken, so commit
        // rewrites the node even if no bind call changes anything.
        this.modified = (
            ((source != null && "".equals(source.key)) || (source == null && "".equals(getNonEmptyName(node))))
                || (this.label != null)
        );
    }

    /**
     * Builds the copy returned by derive. It takes the block as source and its elseMarker as node,
     * shares owner, name mapper, builder and key with innerRenderer, and moves each reference that
     * lies on region's sheet and touches region by moveDown rows, or by moveRight columns when
     * moveRight is non-zero.
     */
    private TemplateRenderer(TemplateTag block, TemplateRenderer innerRenderer, CellRange region, int moveRight, int moveDown, HashMap<String, String> xrefMap) {
        this.key = null;
        this.node = block.elseMarker;
        this.source = block;
        this.owner = innerRenderer.owner;
        this.nameMapper = innerRenderer.nameMapper;
        this.builder = innerRenderer.builder;
        this.key = innerRenderer.key;
        this.hasDynamicParts = innerRenderer.hasDynamicParts;
        this.hasChildren = innerRenderer.hasChildren;
        // The list is copied when its parts may be replaced below; otherwise both renderers hold
        // one list, so a later replaceToken on either also changes the other.
        final ArrayList<BindingParameter> parts = (this.hasChildren || this.hasDynamicParts) ? new ArrayList<>(innerRenderer.parts) : innerRenderer.parts;
        this.parts = parts;
        this.keepReference = innerRenderer.keepReference;
        this.matchesSource = innerRenderer.matchesSource;
        this.ownRef = ((innerRenderer.ownRef != null) ? innerRenderer.ownRef.offsetRows(0) : null);
        this.label = innerRenderer.label;
        boolean modified = innerRenderer.modified;
        final Namespace sheet = region.sheet;
        // A new children array is filled by the loop in part order when there are references;
        // without them the inner renderer's empty array is reused.
        this.children = this.hasChildren ? new CellRange[innerRenderer.children.length] : innerRenderer.children;
        // without a horizontal move the references are shifted down, otherwise to the right
        final boolean vertical = moveRight == 0;
        // Example: moveRight 0 and moveDown 3 with a region at rows 10 to 12; a same-sheet ref
        // crossing row 11 that does not span whole columns is shifted down 3 rows, while one that
        // spans whole columns or lies on another sheet stays where it is.
        for (int i = 0, j = 0; i < this.parts.size(); i++) {
            final BindingParameter part = this.parts.get(i);
            CellRange ref = part.ref;
            if (ref != null) {
                ref = ref.offsetRows(0);
                this.children[j++] = ref;
                this.parts.set(i, BindingParameter.withRef(part, ref));
            }
            // The shift is applied in place to ref after it was stored in children, so children
            // holds the moved range.
            if ((ref != null && ref.sheet == sheet && !(vertical ? ref.wholeColumns : ref.wholeRows) && (ref.containsRange(region) || ref.intersects(region)))) {
                this.parts.set(i, BindingParameter.withRef(part, ref));
                if (vertical) {
                    ref.shiftRows(moveDown);
                } else {
                    ref.shiftColumns(moveRight);
                }
                modified = true;
            } else if (part.dynamic && part.name.equals(this.key) && xrefMap != null && xrefMap.size() > 0) {
                // A dynamic part named by key is replaced by a token built from the xrefMap value,
                // which marks the copy modified; a null or empty map skips this.
                final String value = xrefMap.get(this.key);
                this.parts.set(i, new BindingParameter(value, BindingParameter.renderValue(value, this.builder), part.literal, null, true));
                modified = true;
            }
        }
        this.text = innerRenderer.text;
        this.modified = modified;
    }

    /**
     * Entry point for copying this renderer to another block; the private constructor decides
     * which references move and how far.
     */
    public final TemplateRenderer derive(TemplateTag block, CellRange region, int moveRight, int moveDown, HashMap<String, String> xrefMap) {
        return new TemplateRenderer(block, this, region, moveRight, moveDown, xrefMap);
    }

    /**
     * Null when there is no source tag; renderAt then returns the empty string.
     */
    public final Reference getSourceRegion() {
        return (this.source != null) ? this.source.createRef() :  null;
    }

    public final boolean hasKey() {
        return this.key != null;
    }

    /**
     * Unlike hasDynamicParts, this also counts dynamic parts that carry a ref.
     */
    public final boolean hasMarkedPart() {
        for (int i = 0; i < this.parts.size(); i++) {
            if (this.parts.get(i).dynamic) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds text for context. Refs on context's sheet that span whole rows are written as they
     * now stand, refs touching context are written through appendShiftedAlt with moveRight, refs
     * with an absolute row end keep their original text, and the rest are written as they now
     * stand; refs on other sheets and plain tokens keep their text.
     */
    public final String render(CellRange context, int moveRight) {
        final StringBuilder b = this.builder;
        b.setLength(0);
        final Namespace sheet = context.sheet;
        for (int i = 0; i < this.parts.size(); i++) {
            final BindingParameter p = this.parts.get(i);
            if (p.ref != null && p.ref.sheet == sheet) {
                final CellRange ref = p.ref;
                // The whole-rows test comes first, so a whole-row ref that touches context is not
                // shifted.
                if (ref.wholeRows) {
                    p.ref.appendTo(b);
                } else if (ref.containsRange(context) || ref.intersects(context)) {
                    p.ref.appendShiftedAlt(moveRight, b);
                } else if (ref.startRowAbsolute || ref.endRowAbsolute) {
                    b.append(p.text);
                } else {
                    p.ref.appendTo(b);
                }
            } else {
                b.append(p.text);
            }
        }
        return b.toString();
    }

    /**
     * Renders the text as if moved elsewhere: the first argument is offset against the source
     * region's row and the second against its column, and relative references are shifted by those
     * differences. Returns text unchanged when there are no references and the empty string when
     * there is no source.
     */
    public final String renderAt(int moveRight, int moveDown) {
        if (!this.hasChildren) {
            return this.text;
        }
        final Reference parentRegion = this.getSourceRegion();
        if (parentRegion == null) {
            return "";
        }
        // Example: a source at row 5, column 2 with arguments 8 and 2 gives rowShift 3 and
        // colShift 0, so relative refs are written three rows lower and refs with an absolute row
        // end keep their original text.
        final int rowShift = moveRight - parentRegion.row;
        final int colShift = moveDown - parentRegion.column;
        final StringBuilder b = this.builder;
        b.setLength(0);
        for (int i = 0; i < this.parts.size(); i++) {
            final BindingParameter p = this.parts.get(i);
            final CellRange ref = p.ref;
            if (ref != null) {
                // With both shifts zero each ref is written in its current state.
                if (colShift == 0) {
                    if (rowShift == 0) {
                        ref.appendTo(b);
                    } else if (ref.startRowAbsolute || ref.endRowAbsolute) {
                        b.append(p.text);
                    } else {
                        ref.appendShifted(rowShift, b);
                    }
                } else if (rowShift == 0) {
                    if (ref.startColumnAbsolute || ref.endColumnAbsolute) {
                        b.append(p.text);
                    } else {
                        ref.appendShiftedAlt(colShift, b);
                    }
                } else {
                    // When both shifts are non-zero the columns are offset first unless a column
                    // end is absolute, then the row shift is applied unless a row end is absolute;
                    // an absolute row here writes the range, not the original text.
                    final CellRange range = (ref.startColumnAbsolute || ref.endColumnAbsolute) ? ref : ref.offsetColumns(colShift);
                    if (ref.startRowAbsolute || ref.endRowAbsolute) {
                        range.appendTo(b);
                    } else {
                        range.appendShifted(rowShift, b);
                    }
                }
            } else {
                b.append(p.text);
            }
        }
        return b.toString();
    }

    /**
     * Handles shift rows inserted at target: ownRef and children for which isBelow(target) holds
     * are moved by shiftRows(shift), those that instead intersect target go through
     * expandByLimit(shift, 0), and any change sets modified.
     */
    public final void bindNode(CellRange target, int shift) {
        if (this.ownRef != null) {
            if (this.ownRef.isBelow(target)) {
                this.ownRef.shiftRows(shift);
                this.modified = true;
            } else if (this.ownRef.intersects(target)) {
                this.ownRef.expandByLimit(shift, 0);
                this.modified = true;
            }
        }
        for (final CellRange sub : this.children) {
            if (sub.isBelow(target)) {
                sub.shiftRows(shift);
                this.modified = true;
            } else if (sub.intersects(target)) {
                sub.expandByLimit(shift, 0);
                this.modified = true;
            }
        }
    }

    /**
     * The expansion half of bindNode only: intersecting ranges are expanded and nothing is
     * shifted.
     */
    public final void propagateBind(CellRange target, int shift) {
        if (this.ownRef != null && this.ownRef.intersects(target)) {
            this.ownRef.expandByLimit(shift, 0);
            this.modified = true;
        }
        for (final CellRange sub : this.children) {
            if (sub.intersects(target)) {
                sub.expandByLimit(shift, 0);
                this.modified = true;
            }
        }
    }

    /**
     * Row variant for the left side: ownRef shifts when below target and expands on overlap unless
     * keepReference is set, while children only shift and are never expanded.
     */
    public final void bindLeftNode(CellRange target, int shift) {
        if (this.ownRef != null) {
            if (this.ownRef.isBelow(target)) {
                this.ownRef.shiftRows(shift);
                this.modified = true;
            } else if (!this.keepReference && this.ownRef.intersects(target)) {
                this.ownRef.expandByLimit(shift, 0);
                this.modified = true;
            }
        }
        for (final CellRange sub : this.children) {
            if (sub.isBelow(target)) {
                sub.shiftRows(shift);
                this.modified = true;
            }
        }
    }

    /**
     * Column counterpart of bindLeftNode, using isRightOf and shiftColumns and passing the shift
     * as expandByLimit's second argument.
     */
    public final void bindRightNode(CellRange target, int shift) {
        if (this.ownRef != null) {
            if (this.ownRef.isRightOf(target)) {
                this.ownRef.shiftColumns(shift);
                this.modified = true;
            } else if (!this.keepReference && this.ownRef.intersects(target)) {
                this.ownRef.expandByLimit(0, shift);
                this.modified = true;
            }
        }
        for (final CellRange sub : this.children) {
            if (sub.isRightOf(target)) {
                sub.shiftColumns(shift);
                this.modified = true;
            }
        }
    }

    /**
     * True when region is on the owner sheet and contains the source tag; false when there is no
     * source.
     */
    public final boolean matchesOwner(CellRange region) {
        return region.sheet == this.owner && this.source != null && region.containsRef(this.source);
    }

    /**
     * Tests rows only: true if some child on region's sheet that does not span whole columns ends
     * at or below region's first row. Example: a child ending at row 4 counts for a region
     * starting at row 4 but not for one starting at row 5, whatever the columns.
     */
    public final boolean intersectsChildren(CellRange region) {
        final Namespace sheet = region.sheet;
        for (final CellRange sub : this.children) {
            if (sub.sheet == sheet && !sub.wholeColumns && sub.endRow >= region.startRow) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column variant of bindNode: unlike bindRightNode it expands both ownRef and children on
     * overlap and ignores keepReference.
     */
    public final void bindTrailing(CellRange target, int shift) {
        if (this.ownRef != null) {
            if (this.ownRef.isRightOf(target)) {
                this.ownRef.shiftColumns(shift);
                this.modified = true;
            } else if (this.ownRef.intersects(target)) {
                this.ownRef.expandByLimit(0, shift);
                this.modified = true;
            }
        }
        for (final CellRange sub : this.children) {
            if (sub.isRightOf(target)) {
                sub.shiftColumns(shift);
                this.modified = true;
            } else if (sub.intersects(target)) {
                sub.expandByLimit(0, shift);
                this.modified = true;
            }
        }
    }

    /**
     * Dynamic parts take their value from templateMap, then lookupMap, else keep their text; refs
     * to other sheets are qualified with the quoted, mapped sheet name; same-sheet refs and plain
     * tokens keep their original text, so shifts made by bind calls do not show here.
     */
    public final String renderWithMaps(HashMap<String, String> prefixMap, HashMap<String, String> templateMap, HashMap<String, String> lookupMap) {
        final StringBuilder b = this.builder;
        b.setLength(0);
        for (final BindingParameter p : this.parts) {
            // The dynamic test comes first, so a dynamic part that also carries a ref is never
            // qualified with a sheet name.
            if (p.dynamic) {
                if (templateMap.containsKey(p.name)) {
                    b.append(templateMap.get(p.name));
                } else if (lookupMap.containsKey(p.name)) {
                    b.append(lookupMap.get(p.name));
                } else {
                    b.append(p.text);
                }
            } else if (p.ref != null) {
                final CellRange ref = p.ref;
                if (ref.sheet != this.owner) {
                    String prefix = prefixMap.get(ref.sheet.prefix);
                    // A prefix missing from prefixMap is used unchanged before nameMapper is
                    // applied.
                    if (prefix == null) {
                        prefix = ref.sheet.prefix;
                    }
                    b.append(CellRange.quoteName(this.nameMapper.apply(prefix)));
                    b.append('!');
                    ref.appendTo(b);
                } else {
                    b.append(p.text);
                }
            } else {
                b.append(p.text);
            }
        }
        return b.toString();
    }

    /**
     * Replaces every non-reference part whose text equals token with a token built from newToken,
     * marks the renderer modified and returns whether any part matched; reference parts are never
     * compared.
     */
    public final boolean replaceToken(String token, String newToken, StringBuilder sb) {
        int replaced = 0;
        for (int i = 0; i < this.parts.size(); i++) {
            final BindingParameter p = this.parts.get(i);
            if (p.ref == null) {
                if (p.text.equals(token)) {
                    ++replaced;
                    this.parts.set(i, BindingParameter.fromText(newToken, sb));
                    this.modified = true;
                }
            }
        }
        return replaced > 0;
    }

    /**
     * Writes every ref from its current, possibly shifted state, prefixed by the quoted mapped
     * sheet name when it lies on another sheet; this is the text commit stores in the node.
     */
    private String renderBody() {
        final StringBuilder b = this.builder;
        b.setLength(0);
        for (final BindingParameter p : this.parts) {
            if (p.ref != null) {
                if (p.ref.sheet != this.owner) {
                    final String name = this.nameMapper.apply(p.ref.sheet.prefix);
                    b.append(CellRange.quoteName(name));
                    b.append('!');
                }
                p.ref.appendTo(b);
            } else {
                b.append(p.text);
            }
        }
        return b.toString();
    }

    /**
     * Writes back when forced or modified: the current ownRef goes into the range attribute and
     * renderBody into the node's text. A second call writes again, since modified stays set.
     */
    public final void commit(boolean force) {
        if (force || this.modified) {
            // Clearing an empty key to null means renderers built later for this source no longer
            // start out modified because of it.
            if (this.source != null && "".equals(this.source.key)) {
                this.source.key = null;
            }
            if (this.ownRef != null) {
                final StringBuilder b = this.builder;
                b.setLength(0);
                this.ownRef.appendTo(b);
                this.node.setPrefixedAttribute(Keys.range, b.toString());
            }
            this.node.setText(this.renderBody());
        }
    }

    /**
     * Compares the whole builder exactly and case-sensitively with each keyword name; a prefix
     * does not match, so the # state keeps collecting until a full keyword is present.
     */
    private static BindingParameter matchKeyword(StringBuilder sb) {
        for (final BindingParameter k : TemplateRenderer.keywords) {
            final String str = k.name;
            boolean found = str.length() == sb.length();
            // The update compares character i before advancing, and the loop stops at the first
            // mismatch.
            for (int i = 0; found && i < str.length(); found = (str.charAt(i) == sb.charAt(i)), ++i) {}
            if (found) {
                return k;
            }
        }
        return null;
    }

    /**
     * Accepts an optional leading minus, digits, an optional fraction and an optional exponent
     * with an optional sign, and returns true only when the whole builder is consumed. Examples:
     * 5, -5, 1. and 12.5e+3 pass; 1e fails because nothing follows the e, and a lone minus fails.
     */
    public static boolean isNumber(StringBuilder sb) {
        // By operator precedence this is either a leading digit or a leading minus followed by at
        // least one more character; in both cases the digit loop starts at index 1.
        final boolean number = sb.length() > 0 && sb.charAt(0) >= '0' && sb.charAt(0) <= '9' || (sb.length() > 1 && sb.charAt(0) == '-');
        if (!number) {
            return false;
        }
        int i = 1;
        char last = ' ';
        while (i < sb.length()) {
            last = sb.charAt(i);
            if (last == '.' || last == 'e' || last == 'E') {
                break;
            }
            if (last < '0' || last > '9') {
                return false;
            }
            ++i;
        }
        if (last == '.') {
            ++i;
            while (i < sb.length()) {
                last = sb.charAt(i);
                if (last == 'e' || last == 'E') {
                    break;
                }
                if (last < '0' || last > '9') {
                    return false;
                }
                ++i;
            }
        }
        // The exponent is read only when at least one character follows the e or E.
        if ((last == 'e' || last == 'E') && sb.length() > i + 1) {
            ++i;
            final char sign = sb.charAt(i);
            if (sign == '+' || sign == '-') {
                ++i;
            }
            while (i < sb.length()) {
                final char c = sb.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
                ++i;
            }
        }
        // Any stop that leaves characters unread returns false here.
        return i == sb.length();
    }

    /**
     * Splits text with a small state machine: double-quoted strings, single-quoted text, bracketed
     * names and #-keywords are collected whole, and outside them each separator or operator ends
     * the pending word and becomes a token of its own. The pending word goes to fromBuilder, which
     * gets the namespace lookup, before separators, operators, whitespace and at the end, but to
     * fromText before (, {, # and a quote. A + or - after a word ending in e or E that forms a
     * number once a digit is appended stays in the word, so 1.5e-3 is one token.
     */
    private static ArrayList<BindingParameter> matchKeywords(String text, Function<String, Namespace> namespaceLookup, Namespace localSheet, RenderConfig renderConfig, StringBuilder tempBuilder) {
        final int slen = text.length();
        // Capacity guess of about one token for every four characters.
        final ArrayList<BindingParameter> result = new ArrayList<>(slen / 4 + 1);
        boolean inString = false;
        boolean inPrimaryQuote = false;
        boolean inNamedRef = false;
        boolean inHash = false;
        tempBuilder.setLength(0);
        for (int i = 0; i < slen; ++i) {
            if (inString) {
                final char c = text.charAt(i);
                tempBuilder.append(c);
                // A doubled quote inside a string is kept as an escaped quote and scanning
                // continues; a single one ends the string and emits it as one token.
                if (c == '\"') {
                    boolean endOfString = true;
                    if (i + 2 <= slen) {
                        final char next = text.charAt(i + 1);
                        if (next == '\"') {
                            endOfString = false;
                            ++i;
                        }
                    }
                    if (endOfString) {
                        inString = false;
                        result.add(BindingParameter.fromText(tempBuilder.toString(), tempBuilder));
                    }
                }
            } else if (inPrimaryQuote) {
                final char c = text.charAt(i);
                tempBuilder.append(c);
                // Single-quoted text follows the same doubling rule, but closing it emits nothing,
                // so the quoted text stays in the builder and joins the word that follows.
                if (c == '\'') {
                    boolean endOfString = true;
                    if (i + 2 <= slen) {
                        final char next = text.charAt(i + 1);
                        if (next == '\'') {
                            endOfString = false;
                            ++i;
                        }
                    }
                    if (endOfString) {
                        inPrimaryQuote = false;
                    }
                }
            } else if (inNamedRef) {
                final char c2 = text.charAt(i);
                tempBuilder.append(c2);
                // Inside brackets a single quote takes the next character literally, so an escaped
                // ] does not close the name; the first unescaped ] emits the whole bracketed text.
                if (c2 == '\'' && i + 1 < slen) {
                    ++i;
                    tempBuilder.append(text.charAt(i));
                } else {
                    inNamedRef = (c2 != ']');
                    if (!inNamedRef) {
                        result.add(BindingParameter.fromText(tempBuilder.toString(), tempBuilder));
                    }
                }
            } else if (inHash) {
                // Characters after # are collected until the builder equals a keyword exactly; the
                // shared keyword token is then emitted and the builder cleared.
                tempBuilder.append(text.charAt(i));
                final BindingParameter brk;
                if ((brk = matchKeyword(tempBuilder)) != null) {
                    inHash = false;
                    result.add(brk);
                    tempBuilder.setLength(0);
                }
            } else if ((text.charAt(i) == '+' || text.charAt(i) == '-') && tempBuilder.length() > 1
                    && (tempBuilder.charAt(tempBuilder.length() - 1) == 'e' || tempBuilder.charAt(tempBuilder.length() - 1) == 'E') && isNumber(new StringBuilder(tempBuilder).append('0'))) {
                // the sign of an exponent stays in the number's token
                tempBuilder.append(text.charAt(i));
            } else {
                // Both flags are set from the current character each time this branch runs, which
                // also leaves them false for every other character.
                inString = (text.charAt(i) == '\"');
                inPrimaryQuote = (text.charAt(i) == '\'');
                if ((inString || inPrimaryQuote)) {
                    // With pending text, the opening quote is appended to it and the combined text
                    // is emitted through fromText.
                    if (tempBuilder.length() > 0) {
                        tempBuilder.append((char)text.charAt(i));
                        result.add(BindingParameter.fromText(tempBuilder.toString(), tempBuilder));
                    }
                    else {
                        tempBuilder.append((char)text.charAt(i));
                    }
                } else if (text.charAt(i) == '[') {
                    // Pending text is emitted through fromBuilder before the bracketed name starts
                    // collecting.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
                    }
                    final char c2 = '[';
                    inNamedRef = true;
                    tempBuilder.append(c2);
                } else if (text.charAt(i) == '#') {
                    // Pending text before # goes through fromText, then the # starts a keyword in
                    // the builder.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromText(tempBuilder.toString(), tempBuilder));
                    }
                    final char c2 = '#';
                    inHash = true;
                    tempBuilder.append(c2);
                } else if (text.charAt(i) == '{') {
                    // Pending text before { goes through fromText, and { becomes a shared
                    // character token.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromText(tempBuilder.toString(), tempBuilder));
                    }
                    final char c2 = '{';
                    result.add(TemplateRenderer.charTokens[c2]);
                } else if (text.charAt(i) == ';' || text.charAt(i) == '}') {
                    // Semicolons and closing braces flush the pending word through fromBuilder and
                    // become shared character tokens.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
                    }
                    final char c2 = (char)text.charAt(i);
                    result.add(TemplateRenderer.charTokens[c2]);
                } else if (Character.isWhitespace((char)text.charAt(i))) {
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
                    }
                    // The whole whitespace run becomes one token; i ends on the run's last
                    // character so the loop's increment lands on the next non-space. Example: in
                    // A1  +B2 the spaces at indexes 2 and 3 form one token and scanning resumes at
                    // index 4.
                    final int start = i;
                    ++i;
                    while (i < slen && Character.isWhitespace(text.charAt(i))) {
                        ++i;
                    }
                    --i;
                    result.add(BindingParameter.fromText(text.substring(start, i + 1), tempBuilder));
                } else if (i + 2 <= slen && ((text.charAt(i) == '<' && text.charAt(i + 1) == '=') || (text.charAt(i) == '<' && text.charAt(i + 1) == '>') || (text.charAt(i) == '>' && text.charAt(i + 1) == '='))) {
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
                    }
                    result.add(BindingParameter.fromText(text.substring(i, i + 2), tempBuilder));
                    tempBuilder.setLength(0);
                    // skip the second character of the operator
                    ++i;
                } else if (decodeString(6244, -4690).indexOf(text.charAt(i)) != -1) {
                    // Characters found in one fixed decoded string end the pending word and become
                    // shared character tokens.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
                    }
                    result.add(TemplateRenderer.charTokens[(char)text.charAt(i)]);
                } else if (text.charAt(i) == '(') {
                    // Pending text before ( goes through fromText, so it is emitted without the
                    // namespace lookup.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromText(tempBuilder.toString(), tempBuilder));
                    }
                    final char c2 = '(';
                    result.add(TemplateRenderer.charTokens[c2]);
                } else if (text.charAt(i) == ',' || text.charAt(i) == ')') {
                    // Commas and closing parentheses flush the pending word through fromBuilder
                    // and become shared character tokens.
                    if (tempBuilder.length() > 0) {
                        result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
                    }
                    result.add(TemplateRenderer.charTokens[text.charAt(i)]);
                } else {
                    // Any other character extends the pending word.
                    tempBuilder.append(text.charAt(i));
                }
            }
        }
        // A word still pending at the end is flushed through fromBuilder; an unclosed string,
        // quote, bracket or # leaves its text in the builder and is flushed the same way.
        if (tempBuilder.length() > 0) {
            result.add(BindingParameter.fromBuilder(tempBuilder, namespaceLookup, localSheet, renderConfig));
        }
        return result;
    }

    /**
     * Returns the decoded string for the slot selected by id, decoding it on first use and caching
     * the interned result.
     */
    private static String decodeString(final int id, final int mask) {
        // The id is XORed with 0x186A and kept to 16 bits; the seventeen ids used in this class
        // map one to one onto slots 0 to 16, for example 6250 to slot 0 and 6266 to slot 16. The
        // cache is keyed by slot alone, so a later call with another mask gets the first call's
        // result.
        final int index = (id ^ 0x186A) & 0xFFFF;
        if (decodedStrings[index] == null) {
            final char[] chars = strings[index].toCharArray();
            int seed;
            // A 256-entry substitution chosen by the low byte of the first encoded character gives
            // the seed subtracted from both key bytes.
            switch (chars[0] & 0xFF) {
                case 0: seed = 72; break;
                case 1: seed = 235; break;
                case 2: seed = 221; break;
                case 3: seed = 184; break;
                case 4: seed = 216; break;
                case 5: seed = 233; break;
                case 6: seed = 71; break;
                case 7: seed = 244; break;
                case 8: seed = 200; break;
                case 9: seed = 83; break;
                case 10: seed = 213; break;
                case 11: seed = 73; break;
                case 12: seed = 15; break;
                case 13: seed = 2; break;
                case 14: seed = 89; break;
                case 15: seed = 219; break;
                case 16: seed = 153; break;
                case 17: seed = 126; break;
                case 18: seed = 59; break;
                case 19: seed = 31; break;
                case 20: seed = 66; break;
                case 21: seed = 142; break;
                case 22: seed = 199; break;
                case 23: seed = 98; break;
                case 24: seed = 13; break;
                case 25: seed = 112; break;
                case 26: seed = 143; break;
                case 27: seed = 130; break;
                case 28: seed = 33; break;
                case 29: seed = 109; break;
                case 30: seed = 210; break;
                case 31: seed = 242; break;
                case 32: seed = 8; break;
                case 33: seed = 209; break;
                case 34: seed = 186; break;
                case 35: seed = 68; break;
                case 36: seed = 27; break;
                case 37: seed = 205; break;
                case 38: seed = 208; break;
                case 39: seed = 21; break;
                case 40: seed = 170; break;
                case 41: seed = 111; break;
                case 42: seed = 137; break;
                case 43: seed = 236; break;
                case 44: seed = 46; break;
                case 45: seed = 38; break;
                case 46: seed = 234; break;
                case 47: seed = 28; break;
                case 48: seed = 0; break;
                case 49: seed = 1; break;
                case 50: seed = 94; break;
                case 51: seed = 212; break;
                case 52: seed = 217; break;
                case 53: seed = 101; break;
                case 54: seed = 29; break;
                case 55: seed = 122; break;
                case 56: seed = 60; break;
                case 57: seed = 104; break;
                case 58: seed = 151; break;
                case 59: seed = 231; break;
                case 60: seed = 17; break;
                case 61: seed = 152; break;
                case 62: seed = 74; break;
                case 63: seed = 6; break;
                case 64: seed = 117; break;
                case 65: seed = 110; break;
                case 66: seed = 180; break;
                case 67: seed = 54; break;
                case 68: seed = 23; break;
                case 69: seed = 220; break;
                case 70: seed = 138; break;
                case 71: seed = 55; break;
                case 72: seed = 87; break;
                case 73: seed = 250; break;
                case 74: seed = 44; break;
                case 75: seed = 106; break;
                case 76: seed = 11; break;
                case 77: seed = 75; break;
                case 78: seed = 161; break;
                case 79: seed = 103; break;
                case 80: seed = 24; break;
                case 81: seed = 144; break;
                case 82: seed = 252; break;
                case 83: seed = 61; break;
                case 84: seed = 181; break;
                case 85: seed = 92; break;
                case 86: seed = 19; break;
                case 87: seed = 198; break;
                case 88: seed = 4; break;
                case 89: seed = 45; break;
                case 90: seed = 211; break;
                case 91: seed = 193; break;
                case 92: seed = 95; break;
                case 93: seed = 35; break;
                case 94: seed = 50; break;
                case 95: seed = 163; break;
                case 96: seed = 63; break;
                case 97: seed = 125; break;
                case 98: seed = 115; break;
                case 99: seed = 253; break;
                case 100: seed = 162; break;
                case 101: seed = 227; break;
                case 102: seed = 82; break;
                case 103: seed = 249; break;
                case 104: seed = 107; break;
                case 105: seed = 174; break;
                case 106: seed = 228; break;
                case 107: seed = 58; break;
                case 108: seed = 69; break;
                case 109: seed = 190; break;
                case 110: seed = 102; break;
                case 111: seed = 37; break;
                case 112: seed = 225; break;
                case 113: seed = 70; break;
                case 114: seed = 30; break;
                case 115: seed = 146; break;
                case 116: seed = 255; break;
                case 117: seed = 140; break;
                case 118: seed = 139; break;
                case 119: seed = 223; break;
                case 120: seed = 214; break;
                case 121: seed = 189; break;
                case 122: seed = 18; break;
                case 123: seed = 100; break;
                case 124: seed = 22; break;
                case 125: seed = 195; break;
                case 126: seed = 206; break;
                case 127: seed = 62; break;
                case 128: seed = 179; break;
                case 129: seed = 53; break;
                case 130: seed = 64; break;
                case 131: seed = 155; break;
                case 132: seed = 154; break;
                case 133: seed = 168; break;
                case 134: seed = 240; break;
                case 135: seed = 108; break;
                case 136: seed = 105; break;
                case 137: seed = 32; break;
                case 138: seed = 49; break;
                case 139: seed = 78; break;
                case 140: seed = 118; break;
                case 141: seed = 41; break;
                case 142: seed = 52; break;
                case 143: seed = 116; break;
                case 144: seed = 237; break;
                case 145: seed = 7; break;
                case 146: seed = 34; break;
                case 147: seed = 201; break;
                case 148: seed = 169; break;
                case 149: seed = 114; break;
                case 150: seed = 215; break;
                case 151: seed = 247; break;
                case 152: seed = 57; break;
                case 153: seed = 39; break;
                case 154: seed = 202; break;
                case 155: seed = 226; break;
                case 156: seed = 113; break;
                case 157: seed = 187; break;
                case 158: seed = 36; break;
                case 159: seed = 132; break;
                case 160: seed = 222; break;
                case 161: seed = 120; break;
                case 162: seed = 166; break;
                case 163: seed = 188; break;
                case 164: seed = 65; break;
                case 165: seed = 81; break;
                case 166: seed = 156; break;
                case 167: seed = 127; break;
                case 168: seed = 128; break;
                case 169: seed = 165; break;
                case 170: seed = 51; break;
                case 171: seed = 16; break;
                case 172: seed = 243; break;
                case 173: seed = 172; break;
                case 174: seed = 26; break;
                case 175: seed = 10; break;
                case 176: seed = 56; break;
                case 177: seed = 136; break;
                case 178: seed = 93; break;
                case 179: seed = 96; break;
                case 180: seed = 25; break;
                case 181: seed = 245; break;
                case 182: seed = 133; break;
                case 183: seed = 160; break;
                case 184: seed = 141; break;
                case 185: seed = 67; break;
                case 186: seed = 232; break;
                case 187: seed = 40; break;
                case 188: seed = 173; break;
                case 189: seed = 20; break;
                case 190: seed = 194; break;
                case 191: seed = 254; break;
                case 192: seed = 218; break;
                case 193: seed = 12; break;
                case 194: seed = 80; break;
                case 195: seed = 14; break;
                case 196: seed = 207; break;
                case 197: seed = 119; break;
                case 198: seed = 171; break;
                case 199: seed = 229; break;
                case 200: seed = 145; break;
                case 201: seed = 135; break;
                case 202: seed = 183; break;
                case 203: seed = 196; break;
                case 204: seed = 239; break;
                case 205: seed = 43; break;
                case 206: seed = 241; break;
                case 207: seed = 129; break;
                case 208: seed = 158; break;
                case 209: seed = 77; break;
                case 210: seed = 224; break;
                case 211: seed = 203; break;
                case 212: seed = 204; break;
                case 213: seed = 42; break;
                case 214: seed = 84; break;
                case 215: seed = 150; break;
                case 216: seed = 178; break;
                case 217: seed = 88; break;
                case 218: seed = 124; break;
                case 219: seed = 230; break;
                case 220: seed = 5; break;
                case 221: seed = 238; break;
                case 222: seed = 76; break;
                case 223: seed = 91; break;
                case 224: seed = 248; break;
                case 225: seed = 148; break;
                case 226: seed = 147; break;
                case 227: seed = 48; break;
                case 228: seed = 164; break;
                case 229: seed = 185; break;
                case 230: seed = 149; break;
                case 231: seed = 176; break;
                case 232: seed = 47; break;
                case 233: seed = 192; break;
                case 234: seed = 86; break;
                case 235: seed = 246; break;
                case 236: seed = 123; break;
                case 237: seed = 97; break;
                case 238: seed = 85; break;
                case 239: seed = 175; break;
                case 240: seed = 197; break;
                case 241: seed = 99; break;
                case 242: seed = 251; break;
                case 243: seed = 167; break;
                case 244: seed = 134; break;
                case 245: seed = 9; break;
                case 246: seed = 79; break;
                case 247: seed = 121; break;
                case 248: seed = 182; break;
                case 249: seed = 131; break;
                case 250: seed = 191; break;
                case 251: seed = 177; break;
                case 252: seed = 3; break;
                case 253: seed = 159; break;
                case 254: seed = 157; break;
                default: seed = 90; break;
            }
            // Even positions start from the mask's low byte minus the seed, odd positions from its
            // second byte minus the seed, each wrapped into 0 to 255; a negative mask contributes
            // the low 16 bits of its two's complement.
            int evenKey = (mask & 0xFF) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mask & 0xFFFF) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // After each character the key for that parity is rotated right three bits
                    // within a byte and XORed with the decoded character, so each output character
                    // depends on all earlier ones of the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xFF;
                }
            }
            // Interning gives repeated lookups and equals comparisons against these strings one
            // shared instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
