/*
 * Tracks the drawing shapes of one worksheet as template sections and rewrites their XML as rows
 * and columns move. createSection reads a shape's from-anchor, and its to-anchor when present,
 * into a Section or RepeatingRow and records it in sections. Each section collects its text
 * elements, hyperlinks and name. Later calls to setText, setAttribute, shift, shiftRows or
 * insertRow keep bounds in memory, mark the section dirty and write the anchors back in
 * flushIfDirty. Every change sets the shared modified flag, and all sections share one scratch
 * builder, so their text operations must run one at a time.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class SheetTemplater {
  static final InternedKey xdrNamespace = InternedKey.of("xmlns:xdr");
  static final InternedKey aNamespace = InternedKey.of("xmlns:a");
  private static final InternedKey spLocksName = InternedKey.of("spLocks",
      "http://schemas.openxmlformats.org/drawingml/2006/main");
  private static final InternedKey noChangeAspectName = InternedKey.of("noChangeAspect");
  private static final InternedKey hlinkClickName = InternedKey.of("hlinkClick",
      "http://schemas.openxmlformats.org/drawingml/2006/main");
  private static final InternedKey tooltipName = InternedKey.of("tooltip");
  public SheetTemplater(WorkbookReader workbook,
                 DocumentEntry sheetPart, DocumentEntry dimensionPart) {
    this.workbook = workbook;
    this.sheetPart = sheetPart;
    this.dimensionPart = dimensionPart;
  }

  final WorkbookReader workbook;
  public final DocumentEntry sheetPart;
  private final DocumentEntry dimensionPart;

  /**
   * Every section created for this sheet, including copies made by insertRow; remove drops entries
   * from it.
   */
  final ArrayList<Section> sections = new ArrayList<>();
  /**
   * Set by any section change so callers can tell the sheet XML was edited; nothing here resets
   * it.
   */
  boolean modified = false;

  /**
   * Shared buffer reused by getText, text replacement and URI encoding in all sections of this
   * sheet.
   */
  private final StringBuilder scratch = new StringBuilder();

  /**
   * One anchored shape: node is its drawing anchor element, and startNode and endNode are the
   * anchor's column and row elements.
   */
  public static class Section {
    protected final SheetTemplater owner;
    public final XmlElement node;
    public final boolean hasNotes;
    public final String shapeName;
    public final XmlElement.XmlAttribute textRun;
    public final ArrayList<HyperlinkRef> hyperlinks;

    private final ArrayList<XmlElement> children;
    private final XmlElement startNode;
    private final XmlElement endNode;

    protected ControlAnchor observer;
    protected boolean dirty = false;
    CellRange.CellPoint bounds;

    public Section(XmlElement node, XmlElement startNode, XmlElement endNode,
                   SheetTemplater owner, String newShapeName) {
      this.node = node;
      this.startNode = startNode;
      this.endNode = endNode;
      this.owner = owner;
      // Anchor rows are zero-based in the XML but one-based in bounds, so a row text of 4 gives
      // bounds.row 5. The column is kept as read, and writeBounds subtracts the 1 again.
      this.bounds = new CellRange.CellPoint(XmlUtils.parseDecimal(endNode.text) + 1, XmlUtils.parseDecimal(startNode.text));

      this.children = new ArrayList<>(1);
      node.collectDescendantsNamed(SpreadsheetTags.drawingText, this.children);
      // drop text elements whose shape carries a text link
      for (int i = 0; i < children.size(); i++) {
        XmlElement shape = XmlUtils.findFirst(children.get(i).getAncestors(), a -> SpreadsheetTags.shape.equals(a.name));
        if (shape != null && shape.getAttributeValue(SpreadsheetTags.textLink).length() > 0) {
          children.remove(i);
          // Step back so the element that moved into slot i is checked too.
          i--;
        }
      }
      // find and record hyperlinks
      ArrayList<HyperlinkRef> found = null;
      boolean hasTags = false;
      for (XmlElement linkElement: node.findDescendants(hlinkClickName)) {
        String relId = linkElement.getAttributeValue(XmlUtils.relationshipId);
        XmlElement target;
        // Links whose relationship id is empty or does not resolve among the sheet's relationships
        // are skipped and not recorded.
        if (!relId.isEmpty() && (target = owner.workbook.pkg.findRelationship(owner.sheetPart, relId)) != null) {
          if (found == null) {
            found = new ArrayList<>();
          }
          HyperlinkRef hyperlink = new HyperlinkRef(linkElement, target, owner);
          found.add(hyperlink);
          // A tag can sit in the encoded target URI or in the tooltip text; once one is found, the
          // later checks are skipped.
          hasTags = hasTags || ParsedTag.hasEncodedTag(target.getAttributeValue(OpcPackage.targetAttribute)) ||
              (hyperlink.tooltipAttr != null && ParsedTag.hasTagOpener(hyperlink.tooltipAttr.value));
        }
      }
      // Stays null rather than empty when no link resolved.
      this.hyperlinks = found;

      // Text elements are scanned only if no hyperlink has already shown a tag.
      for (int i = 0, n = children.size(); !hasTags && i < n; ++i) {
        hasTags |= ParsedTag.hasTagOpener(children.get(i).text);
      }

      XmlElement nvProps = node.findFirst(n -> SpreadsheetTags.nonVisualProps.equals(n.name));
      if (nvProps != null) {
        String name = nvProps.getAttributeValue(XmlUtils.idAttribute);
        textRun = nvProps.getAttribute(SpreadsheetTags.description);
        // Renaming applies only when the shape already has a non-empty id and a new name is given.
        // The compatibility extension's spid is rewritten only if it starts with the _x0000_s
        // prefix, so that it then carries the new name after that prefix.
        if (name.length() > 0 && newShapeName.length() > 0) {
          name = newShapeName;
          nvProps.setAttribute(XmlUtils.idAttribute, name);
          XmlElement compatExt = nvProps.findFirst(n -> SpreadsheetTags.compatExt.equals(n.name) &&
              n.getAttributeValue(SpreadsheetTags.spid).startsWith("_x0000_s"));
          if (compatExt != null) {
            compatExt.setAttribute(SpreadsheetTags.spid, "_x0000_s" + name);
          }
        }
        shapeName = name;
      } else {
        shapeName = "";
        textRun = null;
      }
      // The description attribute is checked last; hasNotes is true if a link, a text element or
      // the description holds a tag.
      String cachedText = textRun != null ? textRun.getValue2() : "";
      this.hasNotes = hasTags || ParsedTag.hasTagOpener(cachedText);
    }

    /**
     * Reads the id attribute of the first non-visual properties element, or returns an empty
     * string when there is none.
     */
    public static String getShapeName(XmlElement container) {
      XmlElement nvProps = container.findFirst(n -> SpreadsheetTags.nonVisualProps.equals(n.name));
      return nvProps != null ? nvProps.getAttributeValue(XmlUtils.idAttribute) : "";
    }

    public final ControlAnchor getObserver() { return observer; }

    final void setObserver(ControlAnchor value) { this.observer = value; }

    /**
     * Joins the texts of the collected text elements in document order; text elements of shapes
     * with a text link were dropped by the constructor.
     */
    public final String getText() {
      StringBuilder sb = owner.scratch;
      sb.setLength(0);
      for (XmlElement e: children) {
        sb.append(e.text);
      }
      return sb.toString();
    }

    /**
     * Moves bounds only in memory and marks the section dirty; the anchor XML changes at the next
     * flushIfDirty. Any observer is shifted by the same amount.
     */
    public final void shift(CellRange sheetRange, int rows, int columns) {
      dirty = true;
      bounds = new CellRange.CellPoint(bounds.row + rows, bounds.column + columns);
      if (this.observer != null) {
        observer.shiftBy(sheetRange, rows, columns);
      }
      owner.modified = true;
    }

    protected Section createSection(XmlElement parent, String shapeName) {
      XmlElement anchor = parent.getChild(SpreadsheetTags.anchorFrom);
      if (anchor == null) {
        anchor = parent.findFirst(n -> SpreadsheetTags.anchorFrom.equals(n.name));
      }
      XmlElement fromColumn = anchor.getChild(SpreadsheetTags.anchorCol);
      XmlElement fromRow = anchor.getChild(SpreadsheetTags.anchorRow);
      return new Section(parent, fromColumn, fromRow, owner, shapeName);
    }

    /**
     * Appends a new anchor element built from this node to the same parent and wraps it in a
     * section of the same kind through createSection. It then moves the section, lets the observer
     * add matching control properties and registers the section with the owner.
     */
    public final Section insertRow(String newShapeName, CellRange sheetRange,
                                   int rows, int columns) {
      // Pending bounds are written first, so the anchor values in this node are current before the
      // new element is built from it.
      flushIfDirty();
      XmlElement parent = new XmlElement(node);
      node.parent.addChild(parent);
      Section section = createSection(parent, newShapeName);
      section.shift(sheetRange, columns, rows);
      if (observer != null) {
        observer.createControlProp(sheetRange, section, rows, columns);
      }
      owner.sections.add(section);
      owner.modified = true;
      return section;
    }

    /**
     * Replaces pattern in the text runs, with null giving an empty string, and writes bounds at
     * once rather than waiting for a later flush.
     */
    public final void setText(String pattern, Object value) {
      String newValue = value != null ? value.toString() : "";
      XmlUtils.replaceInRuns(children, pattern, newValue, true, owner.scratch);
      dirty = true;
      flushIfDirty();
      owner.modified = true;
    }

    /**
     * Replaces only the first match in the description attribute. The shape must have that
     * attribute, because textRun is used here without a null check.
     */
    public final void setAttribute(String pattern, Object value) {
      String newValue = value != null ? value.toString() : "";
      textRun.setValue((Object) XmlUtils.replaceFirst(textRun.getValue2(), pattern, newValue, owner.scratch));
      dirty = true;
      flushIfDirty();
      owner.modified = true;
    }

    /**
     * Clears dirty before writing, so a second call with no new changes does nothing.
     */
    public void flushIfDirty() {
      if (dirty) {
        dirty = false;
        writeBounds();
      }
    }

    /**
     * Drops the section from the owner and detaches its anchor element from the drawing.
     */
    public final void remove() {
      owner.sections.remove(this);
      owner.modified = true;
      node.remove();
    }

    /**
     * Writes bounds back to the from-anchor, turning the one-based row into the zero-based value
     * stored in the XML.
     */
    protected void writeBounds() {
      endNode.setText(Integer.toString(bounds.row - 1));
      startNode.setText(Integer.toString(bounds.column));
    }
  }

  /**
   * A shape with both from and to anchors; range records the cells it covers, so the to-anchor can
   * follow moves and growth.
   */
  public static final class RepeatingRow extends Section {
    private final XmlElement fromMarker;
    private final XmlElement toMarker;
    private final CellRange range;

    public final boolean aspectLocked;

    public RepeatingRow(XmlElement node, XmlElement fromMarker, XmlElement toMarker,
                        SheetTemplater owner, XmlElement fromColumn, XmlElement fromRow, String newShapeName) {
      super(node, fromMarker, toMarker, owner, newShapeName);
      // fromMarker holds the to-anchor column element and toMarker the to-anchor row element,
      // passed in as fromColumn and fromRow.
      this.fromMarker = fromColumn;
      this.toMarker = fromRow;
      // The range starts at the section's bounds and ends at the raw to-anchor column and row
      // values.
      this.range = new CellRange(owner.dimensionPart, CellRange.columnName(this.bounds.column),
              this.bounds.row,
          CellRange.columnName(XmlUtils.parseDecimal(fromColumn.text)), XmlUtils.parseDecimal(fromRow.text));

      XmlElement shape = node.getChild(SpreadsheetTags.shape);
      if (shape != null) {
        // A shape whose spLocks element sets noChangeAspect to a true value is aspectLocked.
        // shiftRows then leaves it unchanged, and CellRangeIndex does not attach it to merged
        // cells.
        this.aspectLocked = shape.anyMatch(e -> spLocksName.equals(e.name) &&
            XmlUtils.isTrueValue(e.getAttributeValue(noChangeAspectName)));
      } else this.aspectLocked = false;
    }

    @Override
    protected final Section createSection(XmlElement parent, String name) {
      XmlElement anchor = parent.getChild(SpreadsheetTags.anchorFrom);
      XmlElement anchorTo = parent.getChild(SpreadsheetTags.anchorTo);
      if (anchor == null) {
        anchor = parent.findFirst(n -> SpreadsheetTags.anchorFrom.equals(n.name));
      }
      if (anchorTo == null) {
        anchorTo = parent.findFirst(n -> SpreadsheetTags.anchorTo.equals(n.name));
      }
      XmlElement fromColumn = anchor.getChild(SpreadsheetTags.anchorCol);
      XmlElement fromRow = anchor.getChild(SpreadsheetTags.anchorRow);

      XmlElement toColumn = anchorTo.getChild(SpreadsheetTags.anchorCol);
      XmlElement toRow = anchorTo.getChild(SpreadsheetTags.anchorRow);
      return new RepeatingRow(parent, fromColumn, fromRow, owner, toColumn, toRow, name);
    }

    /**
     * Brings range back in line with bounds after shifts. For example, startRow 5 with bounds.row
     * 8 calls expandRows(3); column differences go through shiftColumns.
     */
    public final CellRange syncRange() {
      if (range.startRow != bounds.row) {
        range.expandRows(bounds.row - range.startRow);
      }
      if (range.startColumn != bounds.column) {
        range.shiftColumns(bounds.column - range.startColumn);
      }
      return range;
    }

    /**
     * Does nothing for aspect-locked shapes. Otherwise the range is synced with bounds first, so
     * growing by rows extends it from the current position.
     */
    public final void shiftRows(CellRange sheetRange, int rows) {
      if (aspectLocked) {
        return;
      }
      dirty = true;
      if (observer != null) {
        observer.shiftRows(sheetRange, rows);
      }
      syncRange().grow(rows, 0);
      owner.modified = true;
    }

    @Override
    protected final void writeBounds() {
      super.writeBounds();
      // The to-anchor comes from the current start plus the range's row and column counts, so a
      // moved shape keeps its size and a grown one gets the larger extent.
      toMarker.setText(Integer.toString(bounds.row + range.rowCount() - 1));
      fromMarker.setText(Integer.toString(bounds.column + range.columnCount() - 1));
    }
  }

  /**
   * Returns null when the element has no usable from-anchor, so callers must check. A complete
   * to-anchor gives a RepeatingRow, otherwise a plain Section; either one is added to sections.
   */
  public final Section createSection(XmlElement node, String newShapeName) {
    XmlElement nodeToUse = node;
    // For alternate content, anchors are read from the first one-cell or two-cell anchor inside,
    // but the section still wraps the outer element, so removal and copies cover the whole block.
    if (SpreadsheetTags.alternateContent.equals(node.name)) {
      nodeToUse = node.findFirst(n -> (SpreadsheetTags.oneCellAnchor.equals(n.name) ||
          SpreadsheetTags .twoCellAnchor.equals(n.name)));
      if (nodeToUse == null) {
        return null;
      }
    }
    XmlElement anchor = nodeToUse.getChild(SpreadsheetTags.anchorFrom);
    if (anchor == null) {
      return null;
    }
    XmlElement anchorCol = anchor.getChild(SpreadsheetTags.anchorCol);
    XmlElement anchorRow = anchor.getChild(SpreadsheetTags.anchorRow);
    if (anchorCol == null || anchorRow == null) {
      return null;
    }
    XmlElement anchorTo = nodeToUse.getChild(SpreadsheetTags.anchorTo);
    if (anchorTo != null) {
      XmlElement anchorColTo = anchorTo.getChild(SpreadsheetTags.anchorCol);
      XmlElement anchorRowTo = anchorTo.getChild(SpreadsheetTags.anchorRow);
      if (anchorColTo != null && anchorRowTo != null) {
        RepeatingRow sec = new RepeatingRow(node, anchorCol, anchorRow, this,
            anchorColTo, anchorRowTo, newShapeName);
        sections.add(sec);
        return sec;
      }
    }
    Section sec = new Section(node, anchorCol, anchorRow, this, newShapeName);
    sections.add(sec);
    return sec;
  }

  /**
   * One clickable link on a shape: node is the hlinkClick element and linkNode the relationship
   * element it refers to.
   */
  public static final class HyperlinkRef {
    public final XmlElement node;
    private final SheetTemplater owner;
    private String relId;
    public final XmlElement linkNode;
    public final XmlElement.XmlAttribute tooltipAttr;

    public HyperlinkRef(XmlElement node, XmlElement linkNode, SheetTemplater owner) {
      this.node = node;
      // The id is read from the relationship element itself, so updateLink addresses the same
      // relationship the link resolved to.
      this.relId = linkNode != null ? linkNode.getAttributeValue(OpcPackage.idAttribute) : null;
      this.linkNode = linkNode;
      this.owner = owner;
      this.tooltipAttr = node.getAttribute(tooltipName);
    }

    /**
     * Requires the link to have a tooltip attribute; tooltipAttr is null otherwise.
     */
    public final void setTooltip(String value) {
      tooltipAttr.value = value;
    }

    /**
     * URI-encodes the value with the shared scratch buffer and stores it as the relationship
     * target.
     */
    public final void updateLink(String value) {
      String encoded = XmlUtils.encodeUri(value, owner.scratch);
      owner.workbook.pkg.setRelationshipTarget(owner.sheetPart, relId, encoded);
    }
  }
}
