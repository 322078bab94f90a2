/*
 * Derives, from one DOM element, the surrounding structure a template needs and the keys the node
 * answers for, all computed once in the constructor. The steps run in a fixed order because later
 * ones read earlier fields: a paragraph child feeds the page-reference test and a backward walk,
 * the walk's end fixes the ancestor and part category, and the ancestor chain yields the
 * content-control parents whose data-binding attributes shape the keys. Page-reference lookups all
 * go through the resolver taken from the model's relRegistry. PartType is a three-value Scala
 * enumeration used to classify the owning part.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Enumeration;
import scala.None$;
import scala.Option;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction0$mcI$sp;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * A template node built around a bookmark element: resolves the surrounding DOCX structure
 * (paragraph, row, content controls, data binding) and the keys this node answers for.
 */
final class TemplateNode2 {

    final Element sourceElement;
    final Option<TemplateSheet> anchor;
    private final ReferenceResolver resolver;
    private Option<String[]> values;
    final boolean valuesAbsent;
    /**
     * Holds the ancestor chain of sourceElement from ancestorElements, in reversed order; index 2
     * of this list is used as the fallback ancestor and it is scanned for sdtContent elements.
     */
    final ArrayList<Element> siblings;
    final Element firstMatch;
    final Element dataElement;
    final boolean hasText;
    final Element markerElement;
    final int repeatCount;

    /**
     * The element where the backward walk over page references stopped, and how many steps it took.
     */
    private final Tuple2<Object, Object> located;

    final Element rootElement;
    final int depth;
    final Option<Element> ancestor;
    final Enumeration.Value partType;
    final Option<Element> rowMatch;
    final Option<Element> cellMatch;
    private final Element bookmarkElement;
    private final Tuple2<Option<String>, Option<String>> linkPair;
    final Option<String> prefix;
    final Option<String> suffix;
    private final Option<String> alias;

    /**
     * The key(s) this node answers for.
     */
    final String[] keys;

    /**
     * Reads an attribute of the data-binding element, when that element is present.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Option<String> readAttribute(String name) {
        // bookmarkElement is null when no data binding was found, so this check keeps
        // getAttributeNode from being called on null; readAttribute must only run after
        // bookmarkElement is assigned in the constructor.
        if (ElementUtil.INSTANCE.isAbsent(bookmarkElement)) {
            return (Option) None$.MODULE$;
        }
        Attr attribute;
        // Per the DOM API, getAttributeNode returns null for an attribute that is not set, which
        // maps to None rather than an empty string.
        if ((attribute = ElementUtil.INSTANCE.same(bookmarkElement).getAttributeNode(name)) == null) {
            return (Option) None$.MODULE$;
        }
        return new Some<String>(attribute.getValue());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public TemplateNode2(Element element, Option<String[]> values,
                         Option<WrappedElement> wrapper, TemplateModel model) {
        this.sourceElement = element;
        // anchor is Some only when the wrapper holds a ValuedPart whose value is a TemplateSheet;
        // an empty wrapper or any other wrapped type gives None.
        this.anchor =
                wrapper.isEmpty()
                        ? (Option) None$.MODULE$ : wrapper.get() instanceof ValuedPart
                        && ((ValuedPart) wrapper.get()).value instanceof TemplateSheet
                        ? new Some<TemplateSheet>(
                        (TemplateSheet) ((ValuedPart) wrapper.get()).value)
                        : (Option) None$.MODULE$;
        this.resolver = model.relRegistry;
        this.values = values;
        // Snapshot of whether values was supplied at construction.
        this.valuesAbsent = values.isEmpty();
        this.siblings =
                Sequences.ListUtil.INSTANCE.reversed(
                        TextUtil.INSTANCE.identityList(
                                Template.DomUtil.instance
                                        .ancestorElements(DocxXmlUtils.instance.asNode(element))));
        this.firstMatch =
                Template.DomUtil.instance.selectChild(
                        DocxXmlUtils.instance.asNode(element), WordXmlNames.instance.paragraph);
        this.dataElement =
                Template.DomUtil.instance.selectChild(
                        DocxXmlUtils.instance.asNode(element), WordXmlNames.instance.tableRow);
        // The && short-circuits, so resolveName is only asked for elements the resolver reports as
        // page references; a page reference whose resolved name is empty still leaves hasText
        // false.
        this.hasText =
                this.resolver.isPageRef(this.firstMatch)
                        && this.resolver.resolveName(ElementUtil.INSTANCE.same(this.firstMatch)).length() != 0;
        // markerElement is the table child of dataElement, or null when there is no dataElement;
        // the key selection later tests it for presence but builds the key from dataElement
        // itself.
        this.markerElement =
                ElementUtil.INSTANCE.isPresent(this.dataElement)
                        ? Template.DomUtil.instance.selectChild(
                        DocxXmlUtils.instance.asNode(ElementUtil.INSTANCE.same(this.dataElement)),
                        WordXmlNames.instance.table)
                        : null;
        // repeatCount is the item number of firstMatch, falling back to 0 when there is no text or
        // the resolver finds no number.
        this.repeatCount =
                this.hasText
                        ? BoxesRunTime.unboxToInt(
                        this.resolver
                                .findItemNumber(this.firstMatch)
                                .getOrElse(
                                        new AbstractFunction0$mcI$sp() {
                                            public final int apply$mcI$sp() {
                                                return 0;
                                            }
                                        }))
                        : 0;
        Tuple2<ElementKey, Integer> tuple;
        // Each pass steps to the previous element and continues while it is a page reference whose
        // item number does not exceed the one before; a page reference without a number counts as
        // 0 and so keeps the walk going. Example with firstMatch numbered 3 and earlier page
        // references A=3, B=2, C=5: A passes (3<=3), B passes (2<=3), C stops it (5>2), giving
        // previous=B and count=3, the number of elements in the run including firstMatch.
        if (this.hasText) {
            // Walk back over preceding page references while their item numbers do not increase.
            Element candidate = this.firstMatch;
            int count = 0;
            int itemNumber = this.repeatCount;
            int previousNumber;
            Element previous;
            boolean pageRef;
            do {
                previousNumber = itemNumber;
                count++;
                previous = candidate;
                candidate =
                        Template.DomUtil.instance.previousElement(
                                DocxXmlUtils.instance.asNode(candidate));
                pageRef = this.resolver.isPageRef(candidate);
                itemNumber =
                        pageRef
                                ? BoxesRunTime.unboxToInt(
                                this.resolver
                                        .findItemNumber(candidate)
                                        .getOrElse(
                                                new AbstractFunction0$mcI$sp() {
                                                    public final int apply$mcI$sp() {
                                                        return 0;
                                                    }
                                                }))
                                : 0;
            } while (pageRef && itemNumber <= previousNumber);
            tuple = new Tuple2<ElementKey, Integer>(
                    new ElementKey(previous), BoxesRunTime.boxToInteger(count));
        } else {
            // Without text there is no walk: the root element is null and the depth is 0.
            tuple = new Tuple2<ElementKey, Integer>(
                    new ElementKey((Element) null), BoxesRunTime.boxToInteger(0));
        }
        this.located =
                new Tuple2<Object, Object>(tuple._1(), BoxesRunTime.boxToInteger(tuple._2$mcI$sp()));
        // rootElement is null whenever hasText is false, so it is only dereferenced inside hasText
        // branches.
        this.rootElement = ((ElementKey) this.located._1()).element;
        this.depth = this.located._2$mcI$sp();
        Option ancestorOption;
        // With text, a root sitting directly under the body element is its own ancestor; otherwise
        // the element at index 2 of the root's reversed ancestor chain is used. Without text the
        // same index is taken from siblings. The size check avoids an index error on short chains
        // and leaves the ancestor empty.
        if (this.hasText) {
            Element root = this.rootElement;
            String parentName = root.getParentNode().getNodeName();
            String bodyName = WordXmlNames.instance.body;
            if (parentName == null || !parentName.equals(bodyName)) {
                ArrayList rootAncestors =
                        Sequences.ListUtil.INSTANCE.reversed(
                                TextUtil.INSTANCE.identityList(
                                        Template.DomUtil.instance.ancestorElements(root)));
                ancestorOption =
                        rootAncestors.size() > 2
                                ? new Some(rootAncestors.get(2))
                                : (Option) None$.MODULE$;
            } else {
                ancestorOption = new Some<Element>(root);
            }
        } else {
            ancestorOption =
                    this.siblings.size() > 2
                            ? new Some<Element>(this.siblings.get(2))
                            : (Option) None$.MODULE$;
        }
        this.ancestor = ancestorOption;
        // The owning document's root element is read from the ancestor when there is one, else
        // from sourceElement itself.
        String partName =
                ((Node) (this.ancestor.isEmpty() ? this.sourceElement : this.ancestor.get()))
                        .getOwnerDocument()
                        .getDocumentElement()
                        .getNodeName();
        // Matching is on qualified names including the w: prefix: w:document maps to document,
        // w:ftr and w:hdr both map to headerOrFooter, and any other root name, including the same
        // name under another prefix, maps to other.
        this.partType =
                "w:document".equals(partName)
                        ? PartType.instance.document
                        : "w:ftr".equals(partName)
                        ? PartType.instance.headerOrFooter
                        : "w:hdr".equals(partName) ? PartType.instance.headerOrFooter : PartType.instance.other;
        // rowMatch is the parent of the first sdtContent element in siblings, or None when
        // siblings has none.
        Option firstContent =
                Sequences.CollectionUtil.INSTANCE
                        .find(
                                TextUtil.INSTANCE.identityCollection((Collection) this.siblings),
                                new AbstractFunction1<Element, Object>() {
                                    public final Object apply(Element x) {
                                        String nodeName = x.getNodeName();
                                        return BoxesRunTime.boxToBoolean(
                                                nodeName != null && nodeName.equals(WordXmlNames.instance.sdtContent));
                                    }
                                });
        this.rowMatch =
                firstContent.isEmpty()
                        ? (Option) None$.MODULE$
                        : new Some<Element>(
                        Template.DomUtil.instance.asElement(
                                ((Node) firstContent.get()).getParentNode()));
        // cellMatch is only computed when an sdtContent was already found, and it takes the parent
        // of the last such element; with a single sdtContent in the chain, rowMatch and cellMatch
        // are the same element.
        if (this.rowMatch.isEmpty()) {
            this.cellMatch = (Option) None$.MODULE$;
        } else {
            Option lastContent =
                    Sequences.ListUtil.INSTANCE
                            .findLast(
                                    TextUtil.INSTANCE.identityList(this.siblings),
                                    new AbstractFunction1<Element, Object>() {
                                        public final Object apply(Element x) {
                                            String nodeName = x.getNodeName();
                                            return BoxesRunTime.boxToBoolean(
                                                    nodeName != null && nodeName.equals(WordXmlNames.instance.sdtContent));
                                        }
                                    });
            this.cellMatch =
                    new Some<Element>(
                            Template.DomUtil.instance.asElement(
                                    ((Node) lastContent.get()).getParentNode()));
        }
        Element binding;
        // binding is the dataBinding child of cellMatch's sdtPr child; a missing cellMatch, sdtPr
        // or dataBinding each leave it null.
        if (!this.cellMatch.isEmpty()) {
            Element properties =
                    Template.DomUtil.instance.firstChildNamed(
                            DocxXmlUtils.instance.asNode(this.cellMatch.get()),
                            WordXmlNames.instance.sdtPr);
            if (ElementUtil.INSTANCE.isPresent(properties)) {
                binding =
                        Template.DomUtil.instance.firstChildNamed(
                                DocxXmlUtils.instance.asNode(ElementUtil.INSTANCE.same(properties)),
                                WordXmlNames.instance.dataBinding);
            } else {
                binding = null;
            }
        } else {
            binding = null;
        }
        this.bookmarkElement = binding;
        Option<String> xpath = this.readAttribute(WordXmlNames.instance.xpath);
        Option<String> storeItemId = this.readAttribute(WordXmlNames.instance.storeItemId);
        // Both the xpath and storeItemId attributes must be present; if either is missing both
        // become None, so prefix and suffix are always defined together and suffix.get() in the
        // key selection cannot fail.
        Tuple2 pair =
                xpath.isDefined() && storeItemId.isDefined()
                        ? new Tuple2(xpath, storeItemId)
                        : new Tuple2(None$.MODULE$, None$.MODULE$);
        this.linkPair = new Tuple2(pair._1(), pair._2());
        this.prefix = (Option<String>) this.linkPair._1();
        this.suffix = (Option<String>) this.linkPair._2();
        // alias is only read when a binding with both attributes was found.
        this.alias =
                this.prefix.isDefined()
                        ? this.readAttribute(WordXmlNames.instance.prefixMappings)
                        : (Option) None$.MODULE$;
        // Keys are chosen by priority: explicit values first; then a binding key of
        // documentPrefix, "b:", the xpath and the storeItemId concatenated, e.g. xpath "/a" and id
        // "{x}" give documentPrefix + "b:/a{x}"; then the key of firstMatch when it has text; then
        // the key of dataElement when it contains a table; then the key of the wrapper when anchor
        // is set; otherwise emptyNames.
        this.keys =
                this.values.isDefined()
                        ? this.values.get()
                        : this.prefix.isDefined()
                        ? new String[]{
                                NameConstants.instance.documentPrefix
                                        + "b:"
                                        + this.prefix.get()
                                        + this.suffix.get()
                        }
                        : this.hasText
                        ? new String[]{
                        DocxXmlUtils.instance.elementKey(ElementUtil.INSTANCE.same(this.firstMatch))}
                        : ElementUtil.INSTANCE.isPresent(this.markerElement)
                        ? new String[]{
                        DocxXmlUtils.instance.elementKey(
                                ElementUtil.INSTANCE.same(this.dataElement))}
                        : this.anchor.isDefined()
                        ? new String[]{DocxXmlUtils.instance.elementKey((Element) wrapper.get())}
                        : TextUtil.INSTANCE.emptyNames;
    }

    /**
     * The document part category, based on the owning document root's element name.
     */
    public static final class PartType extends Enumeration {
        /**
         * Set by the constructor, which the static initializer runs once, so instance refers to
         * that single enumeration object.
         */
        public static PartType instance;
        final Enumeration.Value document;
        final Enumeration.Value headerOrFooter;
        final Enumeration.Value other;

        static {
            new PartType();
        }

        public PartType() {
            instance = this;
            // Scala Enumeration numbers values in creation order starting at 0, so document,
            // headerOrFooter and other get ids 0, 1 and 2; reordering these lines changes those
            // ids.
            this.document = Value();
            this.headerOrFooter = Value();
            this.other = Value();
        }
    }
}
