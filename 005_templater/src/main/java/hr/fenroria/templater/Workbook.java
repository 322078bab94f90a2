/*
 * Wraps a spreadsheet package's workbook part and answers sheet questions for the rest of the
 * templater: sheet entries, names, indexes and the worksheet part behind a name. The constructor
 * locates the workbook document, removes the calculation-chain relationship and groups defined
 * names by sheet part. Sheets, pivot caches and the relationships root are then loaded lazily,
 * each under one bit of initFlags. Lookups chain through the small matcher and error function
 * objects: a sheet entry's relationship id leads to a relationship Target, whose file name leads
 * to a package part. Per-part maps for defined names, pivot formulas, charts and hyperlink targets
 * are filled on demand and shared with callers.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Function0;
import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Predef$;
import scala.Some;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.util.matching.Regex;

final class Workbook {
  final OpcPackage pkg;
  final Regex sheetPattern;
  final Option<DocumentSource> workbookPart;
  final Option<Document> workbookDocument;
  final IdGenerator idGenerator;
  private Option<Element> sheets;
  private Option<Element> pivotCaches;
  /**
   * Defined names grouped by the sheet part they refer to, keyed by name; filled in the
   * constructor and replaced per part by moveDefinedNames.
   */
  final HashMap<DocumentSource, HashMap<String, TemplateField>> definedNames;
  /**
   * Pivot formula cells per part; a part's list is created empty on its first getPivotTables call.
   */
  private final HashMap<DocumentSource, ArrayList<FormulaCell>> pivotTables;
  final HashMap<DocumentSource, ArrayList<CellRange>> charts;
  /**
   * Per part, a map from relationship Id to hyperlink Target, holding tagged targets found by
   * findRelationTarget plus the ids added by duplicateTableRows.
   */
  final HashMap<DocumentSource, HashMap<String, String>> relationTargets;
  final StringBuilder builder;
  private Element workbookElement;
  /**
   * Bit 1 marks sheets loaded, bit 2 pivotCaches and bit 4 workbookElement. It is volatile, so a
   * thread whose unlocked read sees a bit set also sees the field written before it.
   */
  private volatile byte initFlags;

  /**
   * Runs its load at most once, while bit 1 is clear: takes the first sheets element of the
   * workbook document, or None when there is no document. The document must hold one, since
   * list.get(0) throws on an empty list.
   */
  private Option findSheets() {
    Workbook self = this;
    synchronized(this) {

      // Checked again under the lock, so two threads that both missed the flag load only once.
      if((byte)(initFlags & 1) == 0) {
        Option res;
        Option documentOpt;
        if((documentOpt = this.workbookDocument).isEmpty()) {
          res = (Option)None$.MODULE$;
        } else {
          Document document = (Document)documentOpt.get();
          ArrayList list = new ArrayList(1);
          DocxXmlUtils.INSTANCE.collectByName(document.getDocumentElement(), ElementNames.INSTANCE.sheets, list);
          res = new Some((Element)list.get(0));
        }

        this.sheets = res;
        this.initFlags |= 1;
      }

      return this.sheets;
    }
  }

  /**
   * Same once-only pattern as findSheets, under bit 2, for the pivotCaches element.
   */
  private Option findPivotCaches() {
    Workbook self = this;
    synchronized(this) {

      if((byte)(initFlags & 2) == 0) {
        Option res;
        Option documentOpt;
        if((documentOpt = this.workbookDocument).isEmpty()) {
          res = (Option)None$.MODULE$;
        } else {
          Document document = (Document)documentOpt.get();
          ArrayList list = new ArrayList(1);
          DocxXmlUtils.INSTANCE.collectByName(document.getDocumentElement(), "pivotCaches", list);
          res = new Some((Element)list.get(0));
        }

        this.pivotCaches = res;
        this.initFlags |= 2;
      }

      return this.pivotCaches;
    }
  }

  final Option<Element> getSheetsIfPresent() {
    // Fast path without locking once bit 1 is set.
    return (byte)(this.initFlags & 1) == 0?this.findSheets():this.sheets;
  }

  final Element requireSheets() {
    Option optSheets;
    if(!(optSheets = this.getSheetsIfPresent()).isEmpty()) {
      return (Element)optSheets.get();
    } else {
      throw new IllegalArgumentException("Workbook doesn\'t have sheets!?");
    }
  }

  final Element requirePivotCaches() {
    Workbook self = this;
    Option opt;
    if(!(opt = (byte)(this.initFlags & 2) == 0?this.findPivotCaches():this.pivotCaches).isEmpty()) {
      return (Element)opt.get();
    } else {
      throw new IllegalArgumentException("Workbook doesn\'t have pivots!?");
    }
  }

  /**
   * The index is the zero-based position among the sheets element's children; ArrayList.get throws
   * when it is out of range.
   */
  public final Element getSheet(int index) {
    return (Element)XmlElements.childElements(DocxXmlUtils.asNode((Node)this.requireSheets())).get(index);
  }

  public final String getSheetName(int index) {
    Element sheet;
    String origAttr;
    // A non-empty templater_orig_name attribute wins over name. DOM getAttribute returns an empty
    // string, not null, for a missing attribute, so sheets without it fall through to name.
    return (origAttr = (sheet = this.getSheet(index)).getAttribute("templater_orig_name")) != null && !origAttr.isEmpty()?origAttr:sheet.getAttribute("name");
  }

  /**
   * Returns the tagged hyperlink target for a relationship id in a part, caching per part. On the
   * first call for a part it scans the relationships returned by pkg.findPart for the part's name.
   * It keeps only hyperlink entries whose Target contains [[ or {{, raw or percent-encoded in
   * either case. Later calls only read the cache. A map that duplicateTableRows already created
   * for the part is used as is, without a scan.
   */
  public final Option<String> findRelationTarget(String id, DocumentSource part) {
    HashMap targets;
    if((targets = (HashMap)this.relationTargets.get(part)) == null) {
      targets = new HashMap();
      this.relationTargets.put(part, targets);
      Option relsOpt;
      if((relsOpt = this.pkg.findPart(part.name)) instanceof Some) {
        Some rels = (Some)relsOpt;
        ArrayList list = DocxXmlUtils.INSTANCE.collectElements(((DocumentSource)rels.x()).getRootElement());
        int i = 0;

        while(i < list.size()) {
          Element e = (Element)list.get(i);
          ++i;
          String type = e.getAttribute("Type");
          String hyperlinkType = DocxXmlUtils.INSTANCE.hyperlinkRelType;
          if(type == null ? hyperlinkType == null : type.equals(hyperlinkType)) {
            String target = e.getAttribute("Target");
            // only hyperlinks whose target holds a tag, plain or URL-encoded
            if(target.contains("%5b%5b") || target.contains("%5B%5B") || target.contains("%7b%7b") || target.contains("%7B%7B") || target.contains("[[") || target.contains("{{")) {
              targets.put(e.getAttribute("Id"), target);
            }
          }
        }
      }
    }

    // Option$.apply turns an id missing from the map into None.
    String found = (String)targets.get(id);
    return Option$.MODULE$.apply(found);
  }

  /**
   * Copies one relationship-bearing element once per rendered segment and clones the matching
   * relationship alongside each copy. Each copy gets a fresh relationship id and a ref moved down
   * by ofs rows per copy. Nothing happens when the element has no relationship id attribute or the
   * package has no such relationship.
   */
  public final void duplicateTableRows(NodeValue<Element> parent2, DocumentSource part, int ofs, Rendering.RenderedBlock[] segments) {
    Element el;
    String attr;
    if((attr = (el = parent2.value2).getAttribute(DocxXmlUtils.INSTANCE.relIdAttribute)).length() > 0) {
      HashMap targets;
      if((targets = (HashMap)this.relationTargets.get(part)) == null) {
        targets = new HashMap();
        this.relationTargets.put(part, targets);
      } else {
        BoxedUnit id1 = BoxedUnit.UNIT;
      }

      Option relOpt;
      if((relOpt = this.pkg.findRelationship(part, attr)) instanceof Some) {
        Some relationship = (Some)relOpt;
        String refAttr = ((ObservedElement)parent2).element.getAttribute(ElementNames.INSTANCE.refAttr);
        // The element's ref is first set from the observed element's ref attribute, which is also
        // the base every copy is offset from.
        el.setAttribute("ref", refAttr);
        SheetRange.IndexedCell parentIx = CellRefs.INSTANCE.parseCell(refAttr);
        String parentColumn = CellRefs.INSTANCE.columnOfRef(parentIx.column);
        Node parentNode = el.getParentNode();

        for(int i = 0; i < segments.length; ++i) {
          Rendering.RenderedBlock rel = segments[i];
          // each copy gets its own relationship id
          String newRelId = new StringBuilder().append("RHL").append(UUID.randomUUID().toString().replace("-", "").substring(4, 28)).toString();
          Element copy = (Element)el.cloneNode(true);
          copy.setAttribute(DocxXmlUtils.INSTANCE.relIdAttribute, newRelId);
          // The row grows by ofs per copy: with base row 5 and ofs 2, segments 0, 1 and 2 get rows
          // 7, 9 and 11 in the base column.
          copy.setAttribute("ref", new StringBuilder().append(parentColumn).append(BoxesRunTime.boxToInteger(parentIx.row + (i + 1) * ofs)).toString());
          parentNode.appendChild(copy);
          Element t = (Element)((Node)relationship.x()).cloneNode(true);
          t.setAttribute("Id", newRelId);
          ((Node)relationship.x()).getParentNode().appendChild(t);
          // Recorded in the per-part cache, so findRelationTarget resolves the new id to the
          // original Target.
          targets.put(newRelId, ((Element)relationship.x()).getAttribute("Target"));
          // Each segment receives its own copy in its rowElements.
          rel.rowElements.add(copy);
        }
      }
    }

  }

  public final HashMap<String, TemplateField> getDefinedNames(DocumentSource part) {
    HashMap map;
    // A part with no entry gets the same shared default map object, which is not stored in
    // definedNames.
    return (HashMap)((map = (HashMap)this.definedNames.get(part)) == null?WorkbookDefaults.INSTANCE.emptyDefinedNames:map);
  }

  /**
   * Creates and stores an empty list on first request, so callers can append pivot formula cells
   * that renameSheet and clearPivotFlags later visit.
   */
  public final ArrayList<FormulaCell> getPivotTables(DocumentSource part) {
    ArrayList list;
    if((list = (ArrayList)this.pivotTables.get(part)) == null) {
      list = new ArrayList();
      this.pivotTables.put(part, list);
    } else {
      BoxedUnit id = BoxedUnit.UNIT;
    }

    return list;
  }

  /**
   * Same create-and-store behaviour as getPivotTables, for the chart ranges of a part.
   */
  public final ArrayList<CellRange> getCharts(DocumentSource part) {
    ArrayList list;
    if((list = (ArrayList)this.charts.get(part)) == null) {
      list = new ArrayList();
      this.charts.put(part, list);
    } else {
      BoxedUnit id = BoxedUnit.UNIT;
    }

    return list;
  }

  /**
   * Copies every defined name of from onto to, under fresh temporary names. Each range is
   * re-parsed against to. An existing element is cloned, stripped of localSheetId and given to's
   * quoted sheet name plus the range. A field without an element is instead created from the
   * range. cellFixLookup receives each old name mapped to its new name. The map for to is
   * replaced, not merged, and the map for from is left unchanged.
   */
  public final void moveDefinedNames(DocumentSource from, DocumentSource to, HashMap<String, String> cellFixLookup) {
    HashMap<String, TemplateField> fromLookup = this.getDefinedNames(from);
    String newName = this.getSheetNameOfPart(to.name);
    HashMap<String, TemplateField> toLookup = new HashMap<>(fromLookup.size());

    for(Map.Entry<String, TemplateField> entry : fromLookup.entrySet()) {
      TemplateField oldDfn = entry.getValue();
      String tempName = this.idGenerator.nextTempRangeName();
      SheetRange toRange = CellRefs.INSTANCE.parseAnyRange(to, oldDfn.range.text());
      Element oldElement = oldDfn.element;
      TemplateField newDfn;
      if(ElementUtil.isNotNull(oldElement)) {
        Element origEl = Utils.cloneWithName(ElementUtil.toElement(oldElement), tempName);
        // Dropping localSheetId makes the name workbook-scoped in SpreadsheetML; the sheet is
        // named in the formula text instead.
        origEl.removeAttribute("localSheetId");
        origEl.setTextContent(new StringBuilder().append(CellRefs.INSTANCE.quoteIfNeeded(newName)).append(toRange.toSheetReference()).toString());
        newDfn = new TemplateField(origEl, to, oldDfn.names);
      } else {
        newDfn = Utils.createField(toRange, tempName);
      }

      toLookup.put(newDfn.name, newDfn);
      cellFixLookup.put(entry.getKey(), newDfn.name);
    }

    this.definedNames.put(to, toLookup);
  }

  /**
   * Fast path for bit 4; otherwise findWorkbook loads the element once under the lock.
   */
  final Element getWorkbook() {
    return (byte)(this.initFlags & 4) == 0?this.findWorkbook():this.workbookElement;
  }

  /**
   * Loads the root of the part whose name equals RelationshipPaths.forPart of xl/workbook.xml. Its
   * children are matched by Target and Id elsewhere, so they act as relationship entries.
   * MissingWorkbookError throws when no part matches.
   */
  private Element findWorkbook() {
    Workbook self = this;
    synchronized(this) {

      if((byte)(this.initFlags & 4) == 0) {
        Option found = this.pkg.parts.find(new WorkbookPartMatcher());
        Function0 fallback = new MissingWorkbookError();
        this.workbookElement = ((DocumentSource)(!found.isEmpty() ? found.get() : fallback.apply())).getRootElement();
        this.initFlags |= 4;
      }

      return this.workbookElement;
    }
  }

  public final String getSheetNameOfPart(String part) {
    Element sheet = this.findSheetElement(part);
    return sheet.getAttribute("name");
  }

  /**
   * Two-step lookup. The part path's file name finds the relationship whose Target has that file
   * name. That relationship's Id then finds the sheets child carrying the same relationship id.
   * Each step throws IllegalArgumentException through its error object when nothing matches.
   */
  public final Element findSheetElement(String part) {
    String fileName = DocxXmlUtils.fileName(part);
    String relId = ElementUtil.orElse(XmlElements.findChild(DocxXmlUtils.asNode((Node)this.getWorkbook()), new TargetFileMatcher(fileName)), new MissingSheetFileError(fileName)).getAttribute("Id");
    return ElementUtil.orElse(XmlElements.findChild(DocxXmlUtils.asNode((Node)this.requireSheets()), new SheetRelIdMatcher(relId)), new MissingRelIdError(relId));
  }

  public final ArrayList<String> getSheetNames() {
    return ListOps.mapList(TextUtils.asArrayList(XmlElements.childElements(DocxXmlUtils.asNode((Node)this.requireSheets()))), new SheetNameExtractor());
  }

  /**
   * Both sides are lowercased, so the match ignores case; the result may be absent, which the
   * constructor checks with ElementUtil.isNotNull.
   */
  private Element findSheetElementByName(String name) {
    String checkName = name.toLowerCase();
    return XmlElements.findChild(DocxXmlUtils.asNode((Node)this.requireSheets()), new LowerCaseNameMatcher(checkName));
  }

  /**
   * Resolves a sheet name, ignoring case, to its worksheet part. It goes from the sheet entry to
   * the relationship whose Id equals the entry's relationship id, then to xl/worksheets/ plus the
   * Target's file name. A missing sheet or relationship throws, while a missing part gives None.
   */
  public final Option<DocumentSource> findSheetPart(String name) {
    Element sheet = ElementUtil.orElse(this.findSheetElementByName(name), new MissingSheetError(name));
    String target = ElementUtil.orElse(XmlElements.findChild(DocxXmlUtils.asNode((Node)this.getWorkbook()), new SheetRelationshipMatcher(sheet)), new MissingRelationshipError(name)).getAttribute("Target");
    String sheetPath = (new StringBuilder()).append("xl/worksheets/").append(DocxXmlUtils.fileName(target)).toString();
    return this.pkg.parts.find(new PartNameMatcher(sheetPath));
  }

  /**
   * Zero-based position of the first sheets child whose name equals sheetName exactly, case
   * included. Throws IllegalArgumentException when there is no such child or no sheets element.
   */
  public final int getSheetIndex(final String sheetName) {
    Option sheets;
    if(!(sheets = this.getSheetsIfPresent()).isEmpty()) {
      ArrayList sheetList = XmlElements.childElements((Element)sheets.get());
      Option found;
      if(!(found = CollectionOps.findFirst(TextUtils.asCollection((Collection)sheetList), new SheetNameMatcher(sheetName))).isEmpty()) {
        return sheetList.indexOf(found.get());
      } else {
        throw new IllegalArgumentException((new StringBuilder()).append("Can\'t find sheet named ").append(sheetName).toString());
      }
    } else {
      throw new IllegalArgumentException("Workbook doesn\'t have sheets!?");
    }
  }

  /**
   * Shifts curName by the same offset that separates the two parts' sheets. With old at index 1,
   * new at 3 and current at 2, it returns the name at 3 - 1 + 2 = 4. An index outside the sheet
   * list throws from ArrayList.get.
   */
  public final String shiftSheetName(String curName, String oldSheetName, String newSheetName) {
    int oldIndex = this.getSheetIndex(this.getSheetNameOfPart(oldSheetName));
    int newIndex = this.getSheetIndex(this.getSheetNameOfPart(newSheetName));
    int curIndex = this.getSheetIndex(curName);
    return (String)this.getSheetNames().get(newIndex - oldIndex + curIndex);
  }

  public final void renameSheet(String oldName, String tmpName) {
    // Apostrophes inside sheet names are doubled in formula references, so Q1's Data is searched
    // as Q1''s Data.
    final String search = oldName.indexOf('\'') != -1?oldName.replace("'", "''"):oldName;
    // Every pivot formula in any part that contains the escaped name gets writeFormula(true).
    CollectionOps.forEachItem(TextUtils.asCollection(this.pivotTables.values()), new PivotFormulaMarker(search));
    Option sheetPart;
    if(!(sheetPart = this.findSheetPart(tmpName)).isEmpty()) {
      // Every defined name of the sheet part found by tmpName gets sheet index 0.
      for(Map.Entry<String, TemplateField> df : this.getDefinedNames((DocumentSource)sheetPart.get()).entrySet()) {
        df.getValue().updateSheetIndex(0);
      }

    } else {
      throw new IllegalArgumentException(new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Unable to find sheet ", ""}))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{tmpName})));
    }
  }

  /**
   * Calls writeFormula(false) on every stored pivot formula cell of every part.
   */
  public final void clearPivotFlags() {
    CollectionOps.forEachItem(TextUtils.asCollection(this.pivotTables.values()), new PivotFlagClearer());
  }

  /**
   * Construction order matters: the workbook part and document come first, then the
   * calculation-chain relationship is removed. The maps are created before the defined-name pass
   * writes into them.
   */
  public Workbook(OpcPackage pkg, Regex sheetPattern) {
    this.pkg = pkg;
    this.sheetPattern = sheetPattern;
    // First part whose content type is the regular or macro-enabled workbook main type. When
    // neither exists it is None, and no defined names are read.
    this.workbookPart = pkg.findPartsByContentTypes((scala.collection.immutable.Set)Predef$.MODULE$.Set().apply((Seq)Predef$.MODULE$.wrapRefArray((Object[])(new String[]{ContentTypes.INSTANCE.sheetMainType, ContentTypes.INSTANCE.macroEnabledMainType}))), (Option)None$.MODULE$).headOption();
    this.workbookDocument = (Option)(!this.workbookPart.isEmpty()?new Some(((DocumentSource)this.workbookPart.get()).getDocument()):None$.MODULE$);
    this.idGenerator = new IdGenerator(pkg);
    Option relsOpt;
    // The workbook part's relationships, as returned by pkg.findPart for its name.
    if(this.workbookPart.isDefined() && (relsOpt = pkg.findPart(((DocumentSource)this.workbookPart.get()).name)) instanceof Some) {
      Some rels = (Some)relsOpt;
      Node root = ((DocumentSource)rels.x()).getDocument().getDocumentElement();
      // remove the calculation chain relationship of the workbook
      Element calcChain = null;

      for(Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
        // Stops at the first calcChain relationship, so only that one is removed.
        if(!ElementUtil.isNull(calcChain)) {
          break;
        }
        if(child instanceof Element) {
          Element candidate = (Element)child;
          String type = candidate.getAttribute("Type");
          if(type != null && type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/calcChain")) {
            calcChain = candidate;
          }
        }
      }

      if(ElementUtil.isNotNull(calcChain)) {
        Node parentNode = calcChain.getParentNode();
        parentNode.removeChild(calcChain);
      }
    }

    this.definedNames = new HashMap();
    this.pivotTables = new HashMap();
    this.charts = new HashMap();
    this.relationTargets = new HashMap();
    if(this.workbookDocument.isDefined()) {
      Option namesOpt;
      // Only the first definedNames element is read.
      if((namesOpt = ListOps.firstOption(TextUtils.asArrayList(DocxXmlUtils.INSTANCE.findElementsByName(((Document)this.workbookDocument.get()).getDocumentElement(), ElementNames.INSTANCE.definedNames)))) instanceof Some) {
        Some names = (Some)namesOpt;
        for(Element element : XmlElements.childElements((Node)names.x())) {
          Option sheetName;
          // Names whose text yields no sheet name through Utils.unquoteName are skipped, as are
          // names for sheets that don't exist. Checking findSheetElementByName first keeps
          // findSheetPart from throwing MissingSheetError.
          if((sheetName = Utils.unquoteName(element.getTextContent())).isDefined()) {
            Option sheetPart;
            if(ElementUtil.isNotNull(this.findSheetElementByName((String)sheetName.get())) && (sheetPart = this.findSheetPart((String)sheetName.get())) instanceof Some) {
              Some part = (Some)sheetPart;
              TemplateField df1 = new TemplateField(element, (DocumentSource)part.x(), new HashSet<String>());
              HashMap map;
              if((map = this.definedNames.get(part.x())) == null) {
                map = new HashMap();
                this.definedNames.put((DocumentSource)part.x(), map);
              } else {
                BoxedUnit unit = BoxedUnit.UNIT;
              }

              map.put(df1.name, df1);
              this.idGenerator.rangeNames.add(df1.name);
            }
          }
        }
      }
    }

    this.builder = new StringBuilder();
  }
}
