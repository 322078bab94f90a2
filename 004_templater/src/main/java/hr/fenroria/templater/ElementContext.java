/*
 * Works out, for one template element, where it sits in a WordprocessingML part and which tag
 * names it should be bound to. The constructor computes every field once, in order. It finds the
 * enclosing paragraph and row, and decides whether the paragraph belongs to a mapped numbered run.
 * If it does, it collects the run's earlier members. It then picks an anchor element, classifies
 * the part as body, header/footer or other, and reads any content-control data binding. The final
 * `names` are chosen by a fixed priority over these results.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ElementContext {
  /**
   * The data-binding element of the nearest enclosing structured-document-tag content, or `None`;
   * `getAttributeValue` reads `prefix` and `suffix` from it.
   */
  private final Optional<Element> rowElement;
  final Optional<String> prefix;
  final Optional<String> suffix;
  final String[] names;
  final Element element;
  final Optional<ChartDataBinder> parsedValue;
  private final TemplateProcessor relations;
  final Element fieldElement;
  final Element contentElement;
  /**
   * True only when `relations` maps the paragraph and gives it a non-empty paragraph style id;
   * `repeatCount`, `group` and the anchor choice depend on it.
   */
  final boolean repeating;
  final int repeatCount;
  final Element nextElement;
  /**
   * For a repeating paragraph this holds the run of earlier mapped paragraphs, in document order,
   * ending with `fieldElement`; otherwise it is the shared empty list.
   */
  final LinkedList<Element> group;
  final ArrayList<Element> siblings;
  /**
   * For a non-repeating element this is the third entry of `siblings`, i.e. the ancestor two
   * levels above the first one listed; `None` when there are fewer than three.
   */
  final Optional<Element> anchor;
  final PlacementKind.Kind placement;

  // document part the element belongs to: body, header/footer or other
  public static final class PlacementKind extends Mappable {
    public static PlacementKind INSTANCE;

    final Kind bodyPlacement;
    final Kind headerFooterPlacement;
    final Kind otherPlacement;

    static {
      new PlacementKind();
    }

    public PlacementKind() {
      super((byte) 0);
      INSTANCE = this;
      bodyPlacement = createKind();
      headerFooterPlacement = createKind();
      otherPlacement = createKind();
    }
  }

  /**
   * Yields `None` when no data-binding element was found or when it lacks the attribute, so
   * callers never see a null.
   */
  private Optional<String> getAttributeValue(String name) {
    if(rowElement.isEmpty())
      return (Optional<String>) (Optional) None.INSTANCE;
    Attr attr = rowElement.get().getAttributeNode(name);
    if(attr == null)
      return (Optional<String>) (Optional) None.INSTANCE;
    return new Box<>(attr.getValue());
  }

  public ElementContext(Element element, Optional<String[]> options, Optional<ElementWrapper> parsedValue, TemplateRenderer renderer) {
    this.element = element;
    // The parsed value is kept only when it is a `ValuedNode` whose value is a `ChartDataBinder`;
    // any other wrapper is dropped to `None`.
    this.parsedValue = (Optional) (parsedValue.isEmpty() ? None.INSTANCE : parsedValue.get() instanceof ValuedNode && ((ValuedNode<?>) parsedValue.get()).value instanceof ChartDataBinder ? new Box<ChartDataBinder>((ChartDataBinder) ((ValuedNode<?>) parsedValue.get()).value) : None.INSTANCE);
    this.relations = renderer.imageTable;
    this.hasOptions = options.isEmpty();
    this.siblings = Stream2.collect(Names.toList(XmlNodes.ancestorElements(element)));
    this.fieldElement = DomUtil.findAncestorByName(DomUtil.identityNode(element), WordmlTags.INSTANCE.paragraphTag);
    this.contentElement = DomUtil.findAncestorByName(DomUtil.identityNode(element), WordmlTags.INSTANCE.rowTag);
    // `relations` must already be set, because both checks query it with the paragraph found on
    // the line above.
    this.repeating = (this.relations.isMapped(this.fieldElement) && this.relations.getParagraphStyleId(this.fieldElement).length() != 0);
    this.nextElement = (ElementOps.isNotNull(this.contentElement) ? DomUtil.findAncestorByName(ElementOps.wrap(this.contentElement), WordmlTags.INSTANCE.tableTag) : null);
    int localCount = 0;
    if(this.repeating) {
      Optional optionalId = this.relations.getNumberingId(this.fieldElement);
      // A missing numbering id counts as 0, so a mapped paragraph with no id gets `repeatCount` 0.
      localCount = DefaultUnprocessedHandler.toInt(!optionalId.isEmpty() ? optionalId.get() : Integer.valueOf(0));
    }
    this.repeatCount = localCount;
    LinkedList<Element> localGroup;
    if(this.repeating) {
      LinkedList<Element> list = new LinkedList<Element>();
      Element current = this.fieldElement;
      Optional currentId;
      // walk back over the preceding mapped elements whose numbering value is lower
      do {
        // Example: the field paragraph has id 3 and the paragraphs before it are mapped with ids 2
        // and 1, followed by an unmapped paragraph; the loop prepends them and gives `[id1, id2,
        // id3]`. A previous paragraph with id 3 or more ends the walk.
        list.add(0, ElementOps.wrap(current));
        current = XmlNodes.previousElement(ElementOps.wrap(current));
      } while(this.relations.isMapped(current) && DefaultUnprocessedHandler.toInt(!(currentId = this.relations.getNumberingId(current)).isEmpty() ? currentId.get() : Integer.valueOf(0)) < this.repeatCount);
      localGroup = list;
    } else {
      localGroup = EmptyGroup.INSTANCE.elements;
    }
    this.group = localGroup;
    Optional anchorMatch;
    if(this.repeating) {
      // The group is never empty here, because the do-while always adds `fieldElement` first.
      Element first = this.group.getFirst();
      String nodeName = first.getParentNode().getNodeName();
      String anchorParentTag = WordmlTags.INSTANCE.anchorParentTag;
      if(nodeName == null || !nodeName.equals(anchorParentTag)) {
        ArrayList<Element> ancestors = Stream2.collect(Names.toList(XmlNodes.ancestorElements(DomUtil.identityNode(first))));
        // When the first group member's parent is not the anchor parent tag, its ancestor at index
        // 2 is used instead, mirroring the non-repeating rule below.
        anchorMatch = ancestors.size() > 2 ? new Box<Element>(ancestors.get(2)) : None.INSTANCE;
      } else {
        anchorMatch = new Box<Element>(first);
      }
    } else {
      anchorMatch = this.siblings.size() > 2 ? new Box<Element>(this.siblings.get(2)) : None.INSTANCE;
    }
    this.anchor = anchorMatch;
    // The part is classified by the root tag of the document owning the anchor, or owning the
    // element itself when there is no anchor.
    String tagTitle = ((Node) (this.anchor.isEmpty() ? element : this.anchor.get())).getOwnerDocument().getDocumentElement().getTagName();
    PlacementKind.Kind placement;
    if("w:document".equals(tagTitle))
      placement = PlacementKind.INSTANCE.bodyPlacement;
    else if("w:ftr".equals(tagTitle) || "w:hdr".equals(tagTitle))
      placement = PlacementKind.INSTANCE.headerFooterPlacement;
    else
      placement = PlacementKind.INSTANCE.otherPlacement;
    this.placement = placement;
    // Finds the first ancestor that is structured-document-tag content (see `SdtContentFilter`).
    // Its parent's properties child then leads to the data-binding child (`DataBindingChildFinder`).
    Optional container = CollectionOps.first(Names.toList((Collection) this.siblings), new SdtContentFilter());
    Optional mapContainer;
    if(!container.isEmpty()) {
      Element content = (Element) container.get();
      Optional sdtProps = ElementOps.toSource(XmlNodes.firstChildNamed(DomUtil.identityNode(content.getParentNode()), WordmlTags.INSTANCE.sdtPropsTag));
      Transformer2 dataBindingOf = new DataBindingChildFinder();
      mapContainer = (Optional) (sdtProps.isEmpty() ? None.INSTANCE : (Optional) dataBindingOf.apply(sdtProps.get()));
    } else {
      mapContainer = None.INSTANCE;
    }
    this.rowElement = mapContainer;
    Optional prefixAttr = getAttributeValue(WordmlTags.INSTANCE.xpathTag);
    Optional suffixAttr = getAttributeValue(WordmlTags.INSTANCE.storeItemIdTag);
    Pair parts;
    // Both the xpath and the store item id attributes must be present; if only one exists, both
    // `prefix` and `suffix` become `None`. This lets the name builder below call `suffix.get()`
    // safely whenever `prefix` is present.
    if(prefixAttr.isPresent() && suffixAttr.isPresent()) {
      parts = new Pair<>(prefixAttr, suffixAttr);
    }
    else {
      parts = new Pair<>(None.INSTANCE, None.INSTANCE);
    }
    this.pair = new Pair<>(parts.first(), parts.second());
    this.prefix = (Optional) this.pair.first();
    this.suffix = (Optional) this.pair.second();
    if(this.prefix.isPresent())
      getAttributeValue(WordmlTags.INSTANCE.prefixMappingsTag);
    String[] fallbackNames;
    // The priority for the names is: explicit options, then the data-binding name built from
    // marker, `b:`, xpath and store item id, then the paragraph id when repeating, then the row id
    // when it lies in a table, then the parsed value's element id, and finally
    // `Names.INSTANCE.noNames`.
    if(options.isPresent()) {
      fallbackNames = (String[]) options.get();
    }
    else {
      if(this.prefix.isPresent())
        fallbackNames = new String[] {new TextBuilder().append(Markers.INSTANCE.namespacePrefix).append("b:").append(this.prefix.get()).append(this.suffix.get()).toString()};
      else {
        if(this.repeating)
          fallbackNames = new String[] {DomUtil.elementId(this.fieldElement)};
        else {
          if(ElementOps.isNotNull(this.nextElement))
            fallbackNames = new String[] {DomUtil.elementId(this.contentElement)};
          else {
            if(this.parsedValue.isPresent())
              fallbackNames = new String[] {DomUtil.elementId(parsedValue.get())};
            else {
              fallbackNames = Names.INSTANCE.noNames;
            }
          }
        }
      }
    }
    this.names = fallbackNames;
  }

  private final Pair pair;
  final boolean hasOptions;
}
