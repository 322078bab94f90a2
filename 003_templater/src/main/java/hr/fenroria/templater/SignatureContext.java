/*
 * Links drawing anchors in a document to position entries in a signature part that sit on the same
 * cell, wrapping each match in a PositionListener. The constructor indexes the signature's entries
 * by a packed x/y key, then walks the document's anchors and pairs each one whose anchor cell
 * gives a matching key. cloneEntries copies the drawing and target nodes of given listeners,
 * shifts the copies, gives them fresh ids and marks the contexts modified. The names used for
 * these lookups are built in a static initializer.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

final class SignatureContext {

    /**
     * Every listener created by the constructor or by cloneEntries, in creation order.
     */
    final ArrayList<PositionListener> entries;
    /**
     * Set to true by cloneEntries; no code here resets it.
     */
    boolean modified;
    final StringBuilder buffer;

    /**
     * Shared instance returned for empty input, so anything added to it would show up in later
     * results.
     */
    private static ArrayList<PositionListener> emptyList;

    static final QualifiedName listSelector;
    static final QualifiedName xName;
    static final QualifiedName yName;
    private static final QualifiedName idAttribute;

    public SignatureContext(Namespace document, Namespace signature) {
        entries = new ArrayList<>();
        buffer = new StringBuilder();

        HashMap<Long, TemplateNode> positionNodesByXY = new HashMap<>();
        for (TemplateNode positionEntry : signature.getRoot().findAll(listSelector)) {
            TemplateNode xAttr = positionEntry.findChild(xName);
            TemplateNode yAttr = positionEntry.findChild(yName);
            // Entries missing either coordinate child are skipped.
            if (xAttr == null || yAttr == null) continue;

            // Packs x into the high 32 bits and y into the low 32. For example, x=3 and y=5 give
            // 12884901893. An entry with the same key replaces an earlier one.
            long coordinateKey = ((long) NodeIds.parseNumber(xAttr.text) << 32) | NodeIds.parseNumber(yAttr.text);
            positionNodesByXY.put(coordinateKey, positionEntry);
        }

        for (TemplateNode drawing : document.getRoot().findAll(Keys.ANCHOR)) {
            TemplateNode drawingAnchor = drawing;
            Attribute positionAttr = drawingAnchor.getAttribute(Keys.ANCHOR_CELL);
            if (positionAttr == null) continue;

            Reference anchorCell = CellRange.parseCellOrNull(positionAttr.getValue());
            if (anchorCell == null) continue;

            // Same packing, with the cell's x reduced by one. For example, a cell at x=4, y=7
            // matches a signature entry with x=3, y=7.
            long coordinateKey = ((long)(anchorCell.x - 1) << 32) | anchorCell.y;
            TemplateNode signatureAnchor = positionNodesByXY.get(coordinateKey);
            // Anchors with no matching signature entry get no listener.
            if (signatureAnchor == null) continue;

            entries.add(new PositionListener(drawingAnchor,
                    positionAttr,
                    anchorCell,
                    signatureAnchor.parent,
                    this));
        }
    }

    public final ArrayList<PositionListener> cloneEntries(ArrayList<PositionListener> positionListeners, int dx, int dy) {
        // Empty input returns the shared list and leaves the tree and the modified flag untouched.
        if (positionListeners.isEmpty()) {
            return emptyList;
        }
        ArrayList<PositionListener> clonedEntries = new ArrayList<>(positionListeners.size());
        for (PositionListener listener : positionListeners) {
            PositionListener sourceListener = listener;
            // The source is refreshed before its nodes are copied, so the copy reflects the state
            // after that call.
            sourceListener.refresh();

            TemplateNode newDrawingNode = new TemplateNode(sourceListener.anchor);
            // The copy is appended to the source's own parent, so it becomes that parent's last
            // child.
            sourceListener.anchor.parent.appendChild(newDrawingNode);

            TemplateNode newCanvasNode = new TemplateNode(sourceListener.target);
            sourceListener.target.parent.appendChild(newCanvasNode);

            // The clone reads the anchor-cell attribute from the copied node, so moving it edits
            // the copy rather than the source.
            PositionListener clonedListener = new PositionListener(
                    newDrawingNode,
                    newDrawingNode.getAttribute(Keys.ANCHOR_CELL),
                    sourceListener.cell,
                    newCanvasNode,
                    sourceListener.context
            );
            // Arguments go dy first, then dx.
            clonedListener.moveBy(dy, dx);

            // A copied drawing that carries the id attribute gets a fresh upper-case random UUID,
            // so it does not repeat the source's id.
            Attribute idAttribute = newDrawingNode.getAttribute(SignatureContext.idAttribute);
            if (idAttribute != null) {
                String uniqueId = "" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "";
                idAttribute.setValue(uniqueId);
            }

            // The source's context may be a different SignatureContext from this one; both end up
            // marked modified.
            sourceListener.context.modified = true;

            clonedEntries.add(clonedListener);
            // Clones are also recorded in this context's entries, even when their source belongs
            // to another context.
            entries.add(clonedListener);
        }
        modified = true;
        return clonedEntries;
    }

    // Names are stored XOR-masked in two blocks; every chunk after the first is prefixed by its length.
    private static String decode(String chunk) {
        // Each character is XORed with a mask chosen by its index modulo 7, and positions 0 and 6
        // share a mask. The result is interned.
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 22;
                    break;
                case 4:
                    mask = 80;
                    break;
                case 5:
                    mask = 119;
                    break;
                default:
                    mask = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    static {
        // Decodes chunks from two encoded blocks in turn. The first chunk's length is the initial
        // chunkLength, and each later length is read from the character after the previous chunk.
        String[] strings = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int chunkLength = '&';
        int offset = -1;
        boolean lastBlock = false;
        while (true) {
            // Steps past the length character, or from -1 to 0 for a block's first chunk.
            offset++;
            strings[count++] = decode(encoded.substring(offset, offset + chunkLength));
            offset += chunkLength;
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // When the first block ends, all cursor state is reset for the second block, and the
            // loop stops when that block ends.
            lastBlock = true;
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '&';
            offset = -1;
        }
        // Each name is built from a local name and a namespace taken from the decoded strings; x
        // and y share the namespace string at index 5.
        listSelector = QualifiedName.of(strings[1], strings[0]);
        xName = QualifiedName.of(strings[6], strings[5]);
        yName = QualifiedName.of(strings[3], strings[5]);
        idAttribute = QualifiedName.of(strings[4], strings[2]);
        emptyList = new ArrayList<>(0);
    }
}
