/*
 * Opens a spreadsheet package from a stream, prepares it for templating and writes it back out.
 * The constructor loads the Workbook, removes any calculation chain part, builds the
 * WorkbookProcessor model and resolves the worksheet parts into imagePaths. addImage,
 * buildRenderPlan and resolveTarget then edit the shared package and its relationship documents in
 * place. save should come last: it clears the model's dirty flags, asks for a full recalculation
 * on load, rewrites modified table reference text and writes the package into a stream from the
 * factory. DrawingTuple and ImagePart are value pairs whose equality also requires the same owning
 * context.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TemplateContext {
  /**
   * Called once per save to get the stream the package is written to, and that same stream is
   * returned to the caller.
   */
  private final StreamFactory<OutputStream> streamFactory;

  final Workbook pkg;
  final HashMap<DocumentSource, Object> partCache;
  public final WorkbookProcessor model;
  /**
   * Worksheet parts found by content type, each mapped to the sheet the model finds under its
   * canonical name; filled once in the constructor.
   */
  final ImmutableList<DocumentSource> imagePaths;

  /**
   * Looks parts up by content type; the argument is a content type string, such as the calc chain
   * type passed in the constructor.
   */
  public final Sequence<DocumentSource> findPart(final String relType) {
    return pkg.findByContentType(relType);
  }

  /**
   * Filters parts with a content-type predicate and passes an empty option as the transformer
   * argument.
   */
  private Sequence<DocumentSource> findParts(final Predicate<String> predicate) {
    return pkg.filterByContentType(
        predicate, (Optional<Transformer2<DocumentSource, Object>>) (Optional) None.MODULE$);
  }

  /**
   * Stores the image bytes as a new media part, makes sure the given sheet part has a drawing, and
   * adds a drawing-to-image relationship. Example: ext "png" registers the default content type
   * "image/png" and a part named "xl/media/" plus 32 hex digits plus ".png". The leading slash is
   * stripped for the part name but kept in the relationship target.
   */
  public final ImagePart addImage(final byte[] image, final DocumentSource part, final String ext) {
    // A random UUID with its dashes removed gives 32 hex characters, so repeated calls get
    // distinct file names.
    String name =
        new TextBuilder()
            .append(UUID.randomUUID().toString().replaceAll("-", ""))
            .append(".")
            .append(ext)
            .toString();
    String path = new TextBuilder().append("/xl/media/").append(name).toString();

    pkg.addDefaultContentType(ext, new TextBuilder().append("image/").append(ext).toString());
    pkg.parts.append(new DocumentSource((Optional) None.MODULE$, path.substring(1), image));

    // Relationships of the sheet part; they resolve an existing drawing id and are later scanned
    // to count image relationships.
    Document imageRelXml = pkg.getRelationships(part.systemId).getDocument();
    // Either reuse <drawing r:id="..."> from <sheetN> or else insert new <drawing>
    DrawingTuple drawing;

    Element drawingElement =
        XmlNodes.firstChildNamed(
            part.getDocument().getDocumentElement(), XmlNames.MODULE$.drawingTag);

    if (!ElementOps.isNull(drawingElement)) {
      // if drawing exists, it has r:id
      String relationshipId =
          drawingElement.getAttribute(DomUtil.MODULE$.relationshipIdAttribute);
      String sheetPath = part.systemId;

      Node relsRoot = imageRelXml.getDocumentElement();
      DrawingRelIdMatcher idMatcher = new DrawingRelIdMatcher(relationshipId);
      Element relElement = null;
      // Linear scan for the first element child whose Id equals the drawing's r:id; the break
      // stops the scan once a match is held.
      for (Node node = relsRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (!ElementOps.isNull(relElement)) break;
        if (node instanceof Element) {
          Element candidate = (Element) node;
          String candidateId = candidate.getAttribute("Id");
          String expectedId = idMatcher.id;
          if (candidateId == null ? expectedId == null : candidateId.equals(expectedId)) {
            relElement = candidate;
          }
        }
      }
      MissingRelationMessage missingRelation = new MissingRelationMessage(relationshipId);
      if (relElement == null) {
        throw new IllegalArgumentException(
            new TextBuilder().append("Can't find relation ").append(missingRelation.id).toString());
      }

      // The Target is relative to the sheet, so it is resolved against the sheet path before it is
      // matched with package part names. A missing relation or a missing target part raises
      // IllegalArgumentException.
      String target = DomUtil.resolveRelativePath(sheetPath, relElement.getAttribute("Target"));
      Optional drawingPartOpt = pkg.parts.find(new TargetMatcher(target));
      MissingTargetFailure missingTarget = new MissingTargetFailure(target);
      if (drawingPartOpt.isEmpty()) {
        throw new IllegalArgumentException(
            new TextBuilder().append("Can't find target ").append(missingTarget.target).toString());
      }

      drawing = new DrawingTuple((DocumentSource) drawingPartOpt.get(), relationshipId);
    } else {
      // No drawing yet: a new drawing part is created from the built-in template and stored under
      // drawings with the drawing content type. The sheet links to it through a new relationship,
      // and that relationship's generated Id becomes the r:id of the drawing element.
      Document d = DomUtil.MODULE$.parseDocument(Templates.MODULE$.drawingTemplate.getBytes());

      DocumentSource drawingPart =
          pkg.createPart(
              "drawings",
              "drawing",
              ContentTypes.MODULE$.drawingContentType,
              d,
              ".xml");
      String drawingRelId =
          pkg
              .addRelationship(
                  part.systemId,
                  DomUtil.MODULE$.drawingRelType,
                  new TextBuilder().append("/").append(drawingPart.systemId).toString(),
                  Workbook.defaultTargetMode())
              .getAttribute("Id");

      Document sheetDoc = part.getDocument();
      Element rootEl = sheetDoc.getDocumentElement();

      Element tablePartsElement =
          XmlNodes.firstChildNamed(
              DomUtil.identityNode((Node) rootEl), XmlNames.MODULE$.tablePartsTag);
      Element extLst =
          XmlNodes.firstChildNamed(DomUtil.identityNode((Node) rootEl), XmlNames.MODULE$.extLstTag);
      Element legacyDrawing =
          XmlNodes.firstChildNamed(DomUtil.identityNode((Node) rootEl), "legacyDrawing");

      Element el = sheetDoc.createElement("drawing");
      el.setAttribute(DomUtil.MODULE$.relationshipIdAttribute, drawingRelId);
      // The drawing element goes before legacyDrawing, otherwise before tableParts, otherwise
      // before extLst, otherwise at the end. This keeps the worksheet element order, where all
      // of those elements follow drawing.
      if (ElementOps.isNotNull(legacyDrawing)) {
        rootEl.insertBefore(el, ElementOps.wrap(legacyDrawing));
      } else if (ElementOps.isNotNull(tablePartsElement)) {
        rootEl.insertBefore(el, ElementOps.wrap(tablePartsElement));
      } else if (ElementOps.isNotNull(extLst)) {
        rootEl.insertBefore(el, ElementOps.wrap(extLst));
      } else {
        rootEl.appendChild(el);
      }

      drawing = new DrawingTuple(drawingPart, drawingRelId);
    }

    // Count the image relationships already present
    int imageIndex = 0;
    {
      // Only direct element children with the image relationship Type are counted, and the count
      // plus one becomes the returned index; for example, two existing image relationships give
      // index 3.
      Node node = imageRelXml.getDocumentElement().getFirstChild();
      while (node != null) {
        if (node instanceof Element) {
          Element el = (Element) node;
          String type = el.getAttribute("Type");
          String imageRelType = DomUtil.MODULE$.imageRelType;
          if (type == null ? imageRelType == null : type.equals(imageRelType)) {
            imageIndex++;
          }
        }
        node = node.getNextSibling();
      }
    }

    // The image relationship is added to the drawing part, not to the sheet. Its target is built
    // from the same generated name as the stored media part.
    Element rel =
        pkg.addRelationship(
            drawing.part.systemId,
            DomUtil.MODULE$.imageRelType,
            new TextBuilder().append("/xl/media/").append(name).toString(),
            Workbook.defaultTargetMode());
    // The path field of the result holds only the generated file name, without the /xl/media/
    // prefix.
    return new ImagePart(drawing.part, rel.getAttribute("Id"), name, imageIndex + 1);
  }

  /**
   * Builds rendering work for the given sheet parts. paths must be non-empty, because its first
   * part selects the sheet element used for sheetSet. RelationVisitor first fills symbols from
   * every part using mapRels. Each pass then duplicates all parts, links originals to copies,
   * updates references, and rewrites shared and cell text with the renamed symbols. Example: count
   * 2 runs three passes, with i = 0, 1, 2; if the range is empty, tasks is returned with no pass
   * run.
   */
  public final Plan<TemplateContext.SheetTables> buildRenderPlan(
      int count,
      DocumentSource[] paths,
      final Transformer2<DocumentSource, ArrayList<String>> mapRels) {
    final ByteBuilder tasks = (ByteBuilder) ByteBuilderFactory.MODULE$.from(EmptyList.MODULE$);

    ImmutableList insideParts = new WrappedArray.OfRef<>((Object[]) paths).toList();
    LazyStringSetHolder sheetSet =
        LazyStringSetHolder.create(
            model.findSheetElement(((DocumentSource) SeqOps.head((SeqLike) insideParts)).systemId));

    ByteBuilder symbols = new ByteBuilder<>();
    new WrappedArray.OfRef<>((Object[]) paths)
        .forEach(
            new RelationVisitor(
                this, mapRels, symbols));

    // Maps a sheet part path to its part through the model; this assumes the model knows the path.
    final class PartLookup extends AbstractFunction implements Mapper {
      @Override
      public final Object apply(Object value) {
        String partPath = (String) value;
        return (DocumentSource) TemplateContext.this.model.getSheetPart(partPath).get();
      }
    }
    PartLookup getSheetPart = new PartLookup();

    ArrayList selectedPrefixes = new ArrayList<>();

    // rendering runs over the inclusive range 0..count
    IntRange range = RangeFactory.inclusive(0, count);
    SheetProcessor sheetHandler =
        new SheetProcessor(
            this,
            tasks,
            insideParts,
            sheetSet,
            symbols,
            getSheetPart,
            selectedPrefixes);

    if (!range.isEmpty) {
      int i = range.start;
      while (true) {
        // These are created fresh on each pass, so copies and shared formula indexes from one pass
        // never carry into the next.
        ByteBuilder sharedCopies = (ByteBuilder) ByteBuilderFactory.MODULE$.from(EmptyList.MODULE$);

        HashMap sharedFormulaIndexOrig = new HashMap<>();
        HashMap sharedFormulaIndexCopy = new HashMap<>();
        // Applied to every original part in list order; it shares sharedCopies and both formula
        // index maps with the later steps of this pass.
        SheetDuplicator pathMapping =
            new SheetDuplicator(
                sheetHandler, sharedCopies, sharedFormulaIndexOrig, sharedFormulaIndexCopy);

        for (ImmutableList pathsT = insideParts; !pathsT.isEmpty(); pathsT = (ImmutableList) pathsT.tail()) {
          pathMapping.apply((DocumentSource) pathsT.head());
        }

        HashMap partRelation = new HashMap<>();
        // partRelation is built from the sharedCopies entries and drives both the reference
        // updates and the final cell rewrite.
        sharedCopies.forEach(new EntryCollector(partRelation));

        // References are updated over the originals followed by the copies, so both sides are
        // handled against the same partRelation.
        ImmutableList allParts =
            (ImmutableList)
                insideParts.concat(
                    (Traversal) sharedCopies, (BuilderFactory) ListFactory.MODULE$.builderFactory());
        {
          ReferenceUpdater referenceUpdater =
              new ReferenceUpdater(sheetHandler, partRelation);

          for (ImmutableList tasksT = allParts;
              !tasksT.isEmpty();
              tasksT = (ImmutableList) tasksT.tail()) {
            referenceUpdater.update((Pair) tasksT.head());
          }
        }

        HashMap nameUpdates = new HashMap<>();
        {
          // nameUpdates is built from symbols and partRelation before either text rewriter runs,
          // because both rewriters receive it.
          symbols.forEach(new NameMapper(partRelation, nameUpdates));
        }

        {
          SharedTextRewriter sharedTextRewriter =
              new SharedTextRewriter(
                  sheetHandler,
                  sharedFormulaIndexOrig,
                  sharedFormulaIndexCopy,
                  nameUpdates);
          sharedCopies.forEach(sharedTextRewriter);
        }

        {
          CellTextRewriter cellTextRewriter =
              new CellTextRewriter(
                  sheetHandler,
                  sharedFormulaIndexOrig,
                  sharedFormulaIndexCopy,
                  nameUpdates);
          Iteration.forEach(
              CollectionConverters.asIterable(partRelation.values()),
              cellTextRewriter);
        }

        // Exits once the inclusive last value has been processed; the check comes before the step
        // so i never passes it.
        if (i == range.last) {
          return tasks;
        }
        i += range.step;
      }
    }
    return tasks;
  }

  /**
   * Finds the part a relationship element points at by appending the file name taken from its
   * Target to base. If no part has that name, it falls back to a MissingPartFailure built from
   * srcSystemId and the computed name.
   */
  public final DocumentSource resolveTarget(
      String base, Element el, String srcSystemId) {
    String target =
        new TextBuilder()
            .append(base)
            .append(DomUtil.fileName(el.getAttribute("Target")))
            .toString();
    Optional maybeDocument =
        pkg.parts
            .find(
                new KeyEqualsPredicate(target));
    StreamFactory orElse = new MissingPartFailure(srcSystemId, target);
    return (DocumentSource) (!maybeDocument.isEmpty() ? maybeDocument.get() : orElse.apply());
  }

  public final OutputStream save() {
    this.model.clearDirtyFlags();
    WorkbookProcessor model = this.model;
    Optional<Document> workbookDocument = model.workbookDocument;
    // fullCalcOnLoad is set only when calcPr exists and lacks the attribute, so a value already
    // present in the workbook is kept.
    if (workbookDocument.isDefined()) {
      Document d = workbookDocument.get();
      Element calcPrNode =
          XmlNodes.firstChildNamed(
              DomUtil.identityNode((Node) d.getDocumentElement()),
              "calcPr");
      if (ElementOps.isNotNull(calcPrNode)
          && !ElementOps.wrap(calcPrNode).hasAttribute("fullCalcOnLoad"))
        ElementOps.wrap(calcPrNode)
            .setAttribute("fullCalcOnLoad", "1");
    }

    // For each sheet with tracked table cache references, the formatted canonical sheet name is
    // computed once and prefixed to the range text of each modified reference.
    for (Map.Entry tableSheet : model.sheetTables.entrySet()) {
      String sheetName =
          ImageLoader.MODULE$.formatSheetName(
              model.getCanonicalSheetName(((DocumentSource) tableSheet.getKey()).systemId));
      for (CacheRefBuilder ref :
          (Collection<CacheRefBuilder>) ((HashMap) tableSheet.getValue()).values()) {
        if (ref.modified && ElementOps.isNotNull(ref.element)) {
          ElementOps.wrap(ref.element)
              .setTextContent(
                  new TextBuilder().append(sheetName).append(ref.range.toReference()).toString());
        }
        // The modified flag is cleared for every reference, including those without an element, so
        // a later save rewrites only what changed since then.
        ref.modified = false;
      }
    }

    // Each call takes a new stream from the factory; the package is written into it and it is
    // returned without being closed here.
    OutputStream out = (OutputStream) streamFactory.apply();
    pkg.save(out);
    return out;
  }

  public TemplateContext(
      InputStream in, StreamFactory<OutputStream> streamFactory, TemplateOptions options) {
    this.streamFactory = streamFactory;
    pkg = new Workbook(in);
    partCache = new HashMap<>();

    // Any calculation chain part is removed before the model is built; save then asks for a full
    // recalculation on load instead.
    Optional calcChain = findPart(ContentTypes.MODULE$.calcChainContentType).firstOption();
    if (calcChain instanceof Box) {
      DocumentSource part = (DocumentSource) ((Box) calcChain).value;
      pkg.removePart(part);
    }

    model = new WorkbookProcessor(pkg, options);

    final class ImageResolver extends AbstractFunction implements Mapper {
      @Override
      public final Object apply(Object value) {
        DocumentSource sheet = (DocumentSource) value;
        return TemplateContext.this.model.findSheetByCanonicalName(
            TemplateContext.this.model.getCanonicalSheetName(sheet.systemId));
      }
    }

    SetFactory setFactory = CollectionHelpers.MODULE$.setFactory;
    // Collects worksheet parts by content type and resolves each one, through its canonical name,
    // to the model's sheet.
    imagePaths =
        (ImmutableList)
            SeqOps.map(
                findParts(
                        (Predicate)
                            setFactory.of(
                                CollectionHelpers.wrapArray(
                                    (Object[]) new String[] {ContentTypes.MODULE$.worksheetContentType})))
                    .toList(),
                new ImageResolver(),
                Builders.ListBuilder.MODULE$);
  }

  /**
   * Per-sheet collections of table infos and related parts, gathered during rendering and tied to
   * one sheet part.
   */
  public final class SheetTables {
    final DocumentSource part;
    final ArrayList<TableTemplate.TableInfo> tableRefs =
        new ArrayList<>();
    final GrowableCollection<DocumentSource> cellRefs =
        (GrowableCollection<DocumentSource>)
            GrowableCollectionFactory.MODULE$.from(EmptyList.MODULE$);
    final GrowableCollection<DocumentSource> sharedRefs =
        (GrowableCollection<DocumentSource>)
            GrowableCollectionFactory.MODULE$.from(EmptyList.MODULE$);
    final ArrayList<DocumentSource> tables = new ArrayList<>();
    final ArrayList<DocumentSource> drawings = new ArrayList<>();
    final GrowableCollection<DocumentSource> ranges =
        (GrowableCollection<DocumentSource>)
            GrowableCollectionFactory.MODULE$.from(EmptyList.MODULE$);
    final GrowableCollection<DocumentSource> formulas =
        (GrowableCollection<DocumentSource>)
            GrowableCollectionFactory.MODULE$.from(EmptyList.MODULE$);

    public SheetTables(DocumentSource part) {
      this.part = part;
    }
  }

  /**
   * Pairs a drawing part with the r:id the sheet uses to reach it; equality compares both fields
   * and the owning context.
   */
  public final class DrawingTuple implements Tuple, Mapper {
    final DocumentSource part;
    private final String relId;
    private TemplateContext owner;

    @Override
    public String productPrefix() {
      return "DrawingTuple";
    }

    @Override
    public int productArity() {
      return 2;
    }

    /**
     * Positional access for the tuple interface: 0 is the part, 1 is the relId, and any other
     * index throws with the index as the message.
     */
    @Override
    public Object productElement(int n) {
      switch (n) {
        case 0:
          return this.part;
        case 1:
          return this.relId;
        default:
          throw new IndexOutOfBoundsException(Integer.valueOf(n).toString());
      }
    }

    @Override
    public Cursor<Object> productIterator() {
      return ProductRuntime.iterator(this);
    }

    @Override
    public boolean canEqual(Object other) {
      return other instanceof DrawingTuple;
    }

    @Override
    public int hashCode() {
      return ProductRuntime.hash(this);
    }

    @Override
    public String toString() {
      return ProductRuntime.render(this);
    }

    /**
     * Two instances from different TemplateContext objects are never equal, even when their fields
     * match.
     */
    @Override
    public boolean equals(Object other) {
      if (this != other) {
        boolean sameOwner;
        if (other instanceof DrawingTuple && ((DrawingTuple) other).owner == owner)
          sameOwner = true;
        else sameOwner = false;
        if (sameOwner) {
          DrawingTuple that = (DrawingTuple) other;
          boolean same;
          if (this.part == null ? that.part == null : this.part.equals(that.part)) {
            same =
                (this.relId == null ? that.relId == null : this.relId.equals(that.relId))
                    && that.canEqual(this);
          } else {
            same = false;
          }
          if (same) return true;
        }

        return false;
      }

      return true;
    }

    public DrawingTuple(DocumentSource part, String relId) {
      this.part = part;
      this.relId = relId;

      this.owner = TemplateContext.this;
    }
  }

  /**
   * Result of addImage: the drawing part, the image relationship Id, the generated file name and
   * the one-based image index.
   */
  public final class ImagePart implements Tuple, Mapper {
    final DocumentSource part;
    final String relId;
    final String path;
    final int index;
    private TemplateContext owner;

    @Override
    public String productPrefix() {
      return "ImagePart";
    }

    @Override
    public int productArity() {
      return 4;
    }

    @Override
    public Object productElement(int n) {
      switch (n) {
        case 0:
          return this.part;
        case 1:
          return this.relId;
        case 2:
          return this.path;
        case 3:
          return this.index;
        default:
          throw new IndexOutOfBoundsException(Integer.valueOf(n).toString());
      }
    }

    @Override
    public Cursor<Object> productIterator() {
      return ProductRuntime.iterator(this);
    }

    @Override
    public boolean canEqual(Object other) {
      return other instanceof ImagePart;
    }

    /**
     * Mixes the four fields into a seed in declaration order and finalises with the arity 4,
     * covering the same fields that equals compares.
     */
    @Override
    public int hashCode() {
      int magicHash = -889275714;
      int hash = Statics.mix(magicHash, Statics.anyHash(this.part));
      hash = Statics.mix(hash, Statics.anyHash(this.relId));
      hash = Statics.mix(hash, Statics.anyHash(this.path));
      hash = Statics.mix(hash, this.index);
      return Statics.finalizeHash(hash, 4);
    }

    @Override
    public String toString() {
      return ProductRuntime.render(this);
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        boolean sameOwner;
        if (other instanceof ImagePart && ((ImagePart) other).owner == owner)
          sameOwner = true;
        else sameOwner = false;
        if (sameOwner) {
          ImagePart that = (ImagePart) other;
          boolean same;
          if (this.part == null ? that.part == null : this.part.equals(that.part)) {
            if (this.relId == null ? that.relId == null : this.relId.equals(that.relId)) {
              same =
                  (this.path == null ? that.path == null : this.path.equals(that.path))
                      && this.index == that.index
                      && that.canEqual(this);
            } else {
              same = false;
            }
          } else {
            same = false;
          }
          if (same) return true;
        }

        return false;
      }

      return true;
    }

    public ImagePart(DocumentSource part, String relId, String path, int index) {
      this.part = part;
      this.relId = relId;
      this.path = path;
      this.index = index;

      this.owner = TemplateContext.this;
    }
  }
}
