/*
 * Builds the per-sheet index that ties cell comments, legacy note shapes and form-control anchors
 * to the rows a template expands, and hands out unique shape ids. The constructor reads the VML
 * drawing and the comments part, pairs each comment with its note shape by cell position, and,
 * when the part is not fresh, renumbers every shape so copies never collide. `shiftRows` clones
 * those comment/shape pairs for repeated rows, and `linkShapes` and `refreshLinks` attach controls
 * to their sections. All id allocation passes through `nextId`, which shares its block counter
 * with `WorkbookReader`. One `StringBuilder` is reused by every string-building method here and in
 * `RowEntry`.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/**
 * Each method that uses `builder` resets its length first and converts it to a string before any
 * other builder user runs, so results must never be held as the builder itself.
 */
final class SheetTableWriter {
    private static final InternedKey clientDataName = InternedKey.of("ClientData", "urn:schemas-microsoft-com:office:excel");
    private static final InternedKey rowName = InternedKey.of("Row", "urn:schemas-microsoft-com:office:excel");
    private static final InternedKey columnName = InternedKey.of("Column", "urn:schemas-microsoft-com:office:excel");
    private static final InternedKey uidName = InternedKey.of("uid", "http://schemas.microsoft.com/office/spreadsheetml/2014/revision");
    private static final InternedKey objectTypeName = InternedKey.of("ObjectType");
    private static final InternedKey shapeLayoutName = InternedKey.of("shapelayout", "urn:schemas-microsoft-com:office:office");
    private static final InternedKey idMapName = InternedKey.of("idmap", "urn:schemas-microsoft-com:office:office");
    private static final InternedKey dataName = InternedKey.of("data");
    /**
     * Shared empty result returned by `shiftRows` for an empty input, so callers must not add to
     * it.
     */
    private static ArrayList<RowEntry> emptyRows = new ArrayList<>(0);
    private final WorkbookReader workbook;
    private final DocumentEntry part;
    private final HashMap<String, DocumentEntry> partsByName;
    final StringBuilder builder;
    public final ArrayList<SheetTemplater> tables;
    /**
     * Highest shape id seen or issued so far, or -1 before any; it drives both `nextId` and the
     * workbook block counter set at the end of the constructor.
     */
    private int lastId = -1;
    final ArrayList<RowEntry> rows = new ArrayList<>(0);
    /**
     * The same list instance the workbook keeps for this part, so anchors added here are visible
     * through `WorkbookReader.getLinks`.
     */
    final ArrayList<ControlAnchor> links;
    private final XmlElement idMap;
    private final HashMap<String, XmlElement> shapesByKey = new HashMap<>();
    private final HashMap<String, SheetTemplater.Section> columnsByKey = new HashMap<>();

    public SheetTableWriter(WorkbookReader workbook, boolean freshPart, DocumentEntry part, DocumentEntry commentsPart, HashMap<String, DocumentEntry> partsByName, DocumentEntry vmlPart, ArrayList<SheetTemplater> tables) {
        this.builder = new StringBuilder();
        this.workbook = workbook;
        this.part = part;
        this.partsByName = partsByName;
        this.tables = tables;
        links = workbook.getLinks(part);
        // A non-null `keyMap` means the part is a copy and every shape gets a fresh id; it maps
        // each old numeric shape suffix to the new one so that sections and controls can find
        // their renumbered shapes.
        HashMap keyMap = freshPart ? null : new HashMap();
        if (vmlPart != null) {
            // note shapes keyed by (row << 32 | column)
            HashMap cellAnchors = new HashMap();
            XmlElement shapeLayout = vmlPart.getTree().getChild(shapeLayoutName);
            idMap = shapeLayout != null ? shapeLayout.getChild(idMapName) : null;
            // On a copied part the old idmap blocks belong to the source sheet, so the data is
            // cleared and `nextId` re-registers only the blocks this part allocates.
            if (keyMap != null && idMap != null && idMap.getAttributeValue(dataName).length() > 0) {
                idMap.setAttribute(dataName, "");
            }

            for (XmlElement clientData : vmlPart.getTree().findDescendants(clientDataName)) {
                String objectType = clientData.getAttributeValue(objectTypeName);
                XmlElement note = clientData.parent;
                if (objectType.equals("Note")) {
                    XmlElement row = clientData.getChild(rowName);
                    XmlElement column = clientData.getChild(columnName);
                    if (row != null && column != null) {
                        // The ClientData Row is zero-based (`commitPosition` writes row minus
                        // one), so the comment lookup below subtracts one from the comment's row
                        // before building the same key.
                        long rc = (long)XmlUtils.parseDecimal(row.text) << 32 | (long)XmlUtils.parseDecimal(column.text);
                        cellAnchors.put(rc, clientData);
                        if (keyMap != null) {
                            String key = keyOf(this);
                            note.setAttribute(XmlUtils.idAttribute, key);
                        }
                    }
                    continue;
                }

                // Non-note shapes are indexed by the digits after the eight-character "_x0000_s"
                // prefix, taken from `o:spid` when present and from `id` otherwise; whichever
                // attribute held the key is the one rewritten.
                String spid = note.getAttributeValue(SpreadsheetTags.officeSpid);
                String key = spid.length() > 0 ? spid : note.getAttributeValue(XmlUtils.idAttribute);
                int start = XmlUtils.parseDigitsRange(8, key, key.length());
                if (key.startsWith("_x0000_s") && start >= 0) {
                    String originalId = key.substring(8);
                    if (keyMap != null) {
                        String id = keyOf(this);
                        keyMap.put(originalId, id.substring(8));
                        note.setAttribute(spid.isEmpty() ? XmlUtils.idAttribute : SpreadsheetTags.officeSpid, id);
                    }

                    this.shapesByKey.put(originalId, note);
                }
            }

            if (commentsPart != null) {
                for (XmlElement comment : commentsPart.getTree().findDescendants(SpreadsheetTags.comment)) {
                    XmlElement.XmlAttribute refAttr;
                    CellRange.CellPoint position;
                    XmlElement note;
                    // A comment becomes a `RowEntry` only if it has a parsable `ref` and a note
                    // shape sits at that cell; for example ref row 5 looks up Row 4 in the anchor
                    // map.
                    if ((refAttr = comment.getAttribute(SpreadsheetTags.ref)) != null && (position = CellRange.parsePoint(refAttr.getValue2())) != null && (note = (XmlElement)cellAnchors.get((long)(position.row - 1) << 32 | (long)position.column)) != null) {
                        XmlElement shape = note.parent;
                        // On a fresh part the existing ids are kept, so the largest one is tracked
                        // to keep new ids above it.
                        if (freshPart) {
                            String shapeId = shape.getAttributeValue(XmlUtils.idAttribute);
                            int num = XmlUtils.parseDigitsRange(8, shapeId, shapeId.length());
                            this.trackMaxId(num);
                        }

                        this.rows.add(new RowEntry(comment, refAttr, position, shape, this));
                    }
                }
            }
        } else {
            this.idMap = null;
        }

        for (SheetTemplater table : tables) {
            for (XmlElement row : table.sheetPart.getTree().getChildren()) {
                String id = "";
                String shapeId = null;
                if (keyMap != null) {
                    // When renumbering, the section reuses the id already given to its shape, or
                    // takes a fresh one when no VML shape matched.
                    shapeId = ((SheetTemplater.Section)null).getShapeName(row);
                    id = (String)keyMap.get(shapeId);
                    if (id == null) {
                        id = Integer.toString(this.nextId());
                    }
                }

                SheetTemplater.Section column = table.createSection(row, id);
                int num;
                if ((num = XmlUtils.parseDigitsRange(0, column.shapeName, column.shapeName.length())) > 0) {
                    if (freshPart) {
                        this.trackMaxId(num);
                    }

                    // Keyed by the original shape suffix when renumbered, so `linkShapes` can
                    // still match a control whose `shapeId` holds the old value; sections whose
                    // name yields no positive number are not indexed.
                    this.columnsByKey.put(shapeId != null ? shapeId : column.shapeName, column);
                }
            }
        }

        if (this.lastId > 0) {
            // Raises the workbook counter to the block holding `lastId`; for example lastId 2050
            // gives 2, so the next block handed out is at least 3.
            workbook.idCounter = Math.max(this.lastId / 1024, workbook.idCounter);
        }

    }

    private void trackMaxId(int num) {
        if (num > this.lastId) {
            this.lastId = num;
        }

    }

    /**
     * Returns the next shape id; for example lastId 2047 becomes 2048, which starts a new block,
     * so with a workbook block of 3 the id returned is 3 × 1024 + 1 = 3073 and 3 is appended to
     * the idmap data.
     */
    public final int nextId() {
        ++this.lastId;
        // shape ids come in blocks of 1024; each new block is registered in the idmap data
        if ((this.lastId & 1023) == 0) {
            int extId = this.workbook.nextId();
            if (this.idMap != null) {
                String data = this.idMap.getAttributeValue(dataName);
                this.builder.setLength(0);
                if (!data.isEmpty()) {
                    this.builder.append(data).append(',');
                }

                this.builder.append(extId);
                this.idMap.setAttribute(dataName, this.builder.toString());
            }

            this.lastId = (extId << 10) + 1;
        }

        return this.lastId;
    }

    private String nextShapeKey() {
        // `nextId` may itself use the builder when it crosses a block, so it must run before the
        // builder is reset here.
        int id = this.nextId();
        this.builder.setLength(0);
        this.builder.append("_x0000_s");
        this.builder.append(id);
        return this.builder.toString();
    }

    /**
     * A single table returns its own live section list rather than a copy; several tables are
     * merged into a new list.
     */
    public final Collection<SheetTemplater.Section> getAllColumns() {
        if (this.tables.isEmpty()) {
            return Collections.emptyList();
        } else if (this.tables.size() == 1) {
            return this.tables.get(0).sections;
        } else {
            ArrayList<SheetTemplater.Section> list = new ArrayList<>();

            for (SheetTemplater table : this.tables) {
                list.addAll(table.sections);
            }

            return list;
        }
    }

    /**
     * Makes a shifted copy of each entry: the pending position of the original is written out
     * first, the comment and shape elements are cloned and appended to their parents, and the
     * clone's shape gets a new id from the entry's owner. The `rows` and `cols` offsets are passed
     * to `RowEntry.shift`, and every copy is also recorded in this writer's `rows`.
     */
    public final ArrayList<RowEntry> shiftRows(ArrayList<RowEntry> list, int rows, int cols) {
        if (list.isEmpty()) {
            return emptyRows;
        } else {
            ArrayList<RowEntry> list1 = new ArrayList<>(list.size());

            for (RowEntry entry : list) {
                entry.commitPosition();
                XmlElement newRow = new XmlElement(entry.row);
                entry.row.parent.addChild(newRow);
                XmlElement newShape = new XmlElement(entry.shape);
                if (newShape.getAttributeValue(SpreadsheetTags.officeSpid).length() > 0) {
                    newShape.setAttribute(SpreadsheetTags.officeSpid, keyOf(entry.owner));
                } else if (newShape.getAttributeValue(XmlUtils.idAttribute).startsWith("_x0000_s")) {
                    newShape.setAttribute(XmlUtils.idAttribute, keyOf(entry.owner));
                }

                entry.shape.parent.addChild(newShape);
                // The clone's own `ref` attribute is passed in, so the shift below updates only
                // the copy and leaves the original comment in place.
                RowEntry entry1 = new RowEntry(newRow, newRow.getAttribute(SpreadsheetTags.ref), entry.position, newShape, entry.owner);
                entry1.shift(cols, rows);
                XmlElement.XmlAttribute uid;
                if ((uid = newRow.getAttribute(uidName)) != null) {
                    // Each copy gets a new braced upper-case UUID so that no two comments share a
                    // revision uid.
                    uid.setValue((Object)('{' + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + '}'));
                }

                this.rows.add(entry1);
                list1.add(entry1);
            }

            return list1;
        }
    }

    /**
     * Only controls nested two levels under an alternate-content element are linked; a control
     * also needs a resolvable relationship part and a `shapeId` that is known both as a shape and
     * as a section.
     */
    public final void linkShapes(XmlElement node) {
        if (!this.tables.isEmpty() && !this.partsByName.isEmpty()) {
            for (XmlElement control : node.findDescendants(SpreadsheetTags.control)) {
                XmlElement grandParent = control.parent != null ? control.parent.parent : null;
                if (grandParent != null && SpreadsheetTags.alternateContent.equals(grandParent.name)) {
                    String relId = control.getAttributeValue(XmlUtils.relationshipId);
                    DocumentEntry controlPart;
                    String shapeId;
                    XmlElement shape;
                    SheetTemplater.Section column;
                    if ((controlPart = this.partsByName.get(relId)) != null
                            && (shape = (shapeId = control.getAttributeValue(SpreadsheetTags.shapeId)).isEmpty() ? null : this.shapesByKey.get(shapeId)) != null
                            && (column = this.columnsByKey.get(shapeId)) != null) {
                        // After renumbering, the section name differs from the old id, so the
                        // control is pointed at the new shape id.
                        if (!column.shapeName.equals(shapeId)) {
                            control.setAttribute(SpreadsheetTags.shapeId, column.shapeName);
                        }

                        ControlAnchor link = new ControlAnchor(this.workbook, controlPart, this.part, grandParent, shape, column, this.builder);
                        this.links.add(link);
                    }
                }
            }
        }
    }

    /**
     * Appends the observers of the given sections and registers only the entries added in this
     * call with the cells, from index `oldSize` onward. When the list was empty on entry, nothing
     * is added or registered, even if sections have observers.
     */
    public final void refreshLinks(ArrayList<SheetTemplater.Section> columns, SheetWriter sheet, Function<DocumentEntry, SheetWriter> sheets) {
        int oldSize = this.links.size();
        if (oldSize != 0) {
            for (SheetTemplater.Section column : columns) {
                if (column.getObserver() != null) {
                    this.links.add(column.getObserver());
                }
            }

            for(int i = oldSize; i < this.links.size(); ++i) {
                ControlAnchor link = this.links.get(i);
                link.registerWithCells(sheet, sheets);
            }

        }
    }

    private static String keyOf(SheetTableWriter sheet) {
        return sheet.nextShapeKey();
    }

    /**
     * Pairs one comment element with its note shape and keeps the comment's cell position. Moves
     * are recorded by `shift` and written to the XML only by `commitPosition`.
     */
    public static final class RowEntry {
        private static final InternedKey textName = InternedKey.of("t", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        public final XmlElement row;
        public final XmlElement shape;
        private final XmlElement.XmlAttribute refAttr;
        final SheetTableWriter owner;
        CellRange.CellPoint position;
        /**
         * Position last written to the XML, used to tell whether the ClientData row and column
         * texts need updating.
         */
        private int lastRow;
        private int lastCol;
        boolean moved = false;
        /**
         * The comment's text runs, collected once at construction; `getText` concatenates them.
         */
        public final ArrayList<XmlElement> cellNodes;
        /**
         * True when any text run contains a tag opener, meaning the comment holds template tags to
         * be processed.
         */
        public final boolean hasFormula;

        public RowEntry(XmlElement row, XmlElement.XmlAttribute refAttr, CellRange.CellPoint position, XmlElement shape, SheetTableWriter owner) {
            this.row = row;
            this.refAttr = refAttr;
            this.shape = shape;
            this.owner = owner;
            this.position = position;
            this.lastRow = position.row;
            this.lastCol = position.column;
            this.cellNodes = row.findDescendants(textName);
            boolean hasFormulas = false;
            Iterator<XmlElement> iterator = this.cellNodes.iterator();

            // stops at the first text node that contains a tag
            while (iterator.hasNext() && !(hasFormulas = ParsedTag.hasTagOpener(iterator.next().text))) {
            }

            this.hasFormula = hasFormulas;
        }

        public final String getText() {
            StringBuilder builder = this.owner.builder;
            builder.setLength(0);

            for (XmlElement cell : this.cellNodes) {
                builder.append(cell.text);
            }

            return builder.toString();
        }

        /**
         * Only records the move; nothing in the XML changes until `commitPosition` is called.
         */
        public final void shift(int cols, int rows) {
            this.moved = true;
            this.position = new CellRange.CellPoint(this.position.row + cols, this.position.column + rows);
        }

        /**
         * Writes a pending move: the `ref` becomes column name plus row, and the shape's
         * ClientData Row (written as row minus one) and Column are rewritten only when they differ
         * from the last committed position. It does nothing when no shift is pending.
         */
        public final void commitPosition() {
            if (this.moved) {
                this.moved = false;
                StringBuilder builder = this.owner.builder;
                builder.setLength(0);
                builder.append(CellRange.columnName(this.position.column));
                builder.append(this.position.row);
                this.refAttr.setValue((Object)builder.toString());
                int dr = this.position.row - this.lastRow;
                int dc = this.position.column - this.lastCol;
                XmlElement clientData;
                if ((clientData = this.shape.getChild(SheetTableWriter.clientDataName)) != null) {
                    XmlElement row = clientData.getChild(SheetTableWriter.rowName);
                    XmlElement col = clientData.getChild(SheetTableWriter.columnName);
                    if (dr != 0 && row != null) {
                        row.setText(Integer.toString(this.position.row - 1));
                    }

                    if (dc != 0 && col != null) {
                        col.setText(Integer.toString(this.position.column));
                    }
                }

                this.lastRow = this.position.row;
                this.lastCol = this.position.column;
            }

        }
    }
}
