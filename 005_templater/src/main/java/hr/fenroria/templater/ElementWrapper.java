/*
 * Computes once, in its constructor, what templating needs about one element: its paragraph and
 * table-row ancestors, whether the paragraph is styled with a run of lower-numbered styled
 * siblings before it, an optional data binding from an enclosing sdtContent, and the key paths it
 * binds under. The steps run in a fixed order because hasRepeat drives limit, chain and
 * thirdSibling, and the binding found for the sdtContent supplies the markers that paths is built
 * from.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ElementWrapper {

	final Element element;
	final Option<TemplateSheet> template;
	private final DocumentTemplateIndex resolver;
	final boolean noOptions;
	final ArrayList<Element> siblings;
	final Element valueNode;
	final Element headerNode;
	final boolean hasRepeat;
	final Element rawHeaderNode;
	final int limit;
	final LinkedList<Element> chain;
	final Option<Element> thirdSibling;
	private final Option<Element> parentTemplate;
	private final Tuple2<Option<String>, Option<String>> markers;
	final Option<String> startMarker;
	final Option<String> endMarker;
	final String[] paths;
	/**
	 * Reads an attribute of the data-binding element; empty when there is no such element or it
	 * lacks the attribute.
	 */
	private Option<String> findAttribute(String name) {
		if (parentTemplate.isEmpty()) {
			return Option.empty();
		}
		Attr attr = parentTemplate.get().getAttributeNode(name);
		if (null == attr) {
			return Option.empty();
		}
		return new Some<String>(attr.getValue());
	}
	public ElementWrapper(Element parentElement, Option<String[]> optionSet, Option<ObservedElement> parentTemplateElement, DocxTemplate owner) {
		element = parentElement;
		// Only a NamedValue whose value3 is a TemplateSheet yields a template; anything else
		// leaves it empty.
		Option<TemplateSheet> temp111 = parentTemplateElement.isEmpty()
			? Option.<TemplateSheet>empty()
			: (parentTemplateElement.get() instanceof NamedValue && ((NamedValue<?>)parentTemplateElement.get()).value3 instanceof TemplateSheet)
				? new Some<TemplateSheet>((TemplateSheet)((NamedValue<?>)parentTemplateElement.get()).value3)
				: Option.<TemplateSheet>empty();
		template = temp111;
		resolver = owner.numbering;
		noOptions = optionSet.isEmpty();
		siblings = ListOps.instance.reversed(TextUtils.instance.asArrayList(XmlElements.instance.ancestorElements(element)));
		valueNode = DocxXmlUtils.instance.findAncestorByName(DocxXmlUtils.instance.asNode(element), XmlNames2.instance.paragraph);
		headerNode = DocxXmlUtils.instance.findAncestorByName(DocxXmlUtils.instance.asNode(element), XmlNames2.instance.tableRow);
		// Repeat mode needs a styled paragraph ancestor whose effective style is non-empty.
		hasRepeat = resolver.isStyledElement(valueNode) && resolver.getEffectiveStyle(valueNode).length()!=0;
		// Without a row ancestor rawHeaderNode stays null, which rules out the row key when paths
		// is chosen.
		rawHeaderNode = headerNode != null ? DocxXmlUtils.instance.findAncestorByName(headerNode, XmlNames2.instance.table) : null;
		if (hasRepeat) {
			Option<?> numberingId = resolver.getNumberingId(valueNode);
			limit = BoxesRunTime.unboxToInt(numberingId.isEmpty() ? BoxesRunTime.boxToInteger(0) : numberingId.get());
		} else {
			limit = 0;
		}
		// Outside repeat mode this is the single list shared through EmptyElementList, so it must
		// never be added to.
		chain = hasRepeat ? new LinkedList<Element>() : EmptyElementList.instance.elements;
		if (hasRepeat) {
			// collect the preceding styled elements whose numbering id is below the limit
			Element cc = valueNode;
			// Walks back from valueNode, inserting each element at index 0 so earlier siblings end
			// up first; a preceding sibling joins only while it is styled with an id below limit.
			// With limit 2, a sibling with id 1 is added on the next pass, while one with id 2 or
			// an unstyled one ends the loop; a missing id counts as 0.
			while (true) {
				chain.add(0, cc);
				cc = XmlElements.instance.previousElementSibling(cc);
				if (resolver.isStyledElement(cc)) {
					Option<?> ccNumberingId = resolver.getNumberingId(cc);
					if (BoxesRunTime.unboxToInt(ccNumberingId.isEmpty() ? BoxesRunTime.boxToInteger(0) : ccNumberingId.get()) < limit) {
						continue;
					}
				}
				break;
			}
		}
		Option<Element> temp207 = null;
		if (hasRepeat) {
			Element parentForThird = chain.getFirst();
			String parentName = parentForThird.getParentNode().getNodeName();
			// A first chain element directly under body is itself the third sibling; otherwise
			// index 2 of its reversed ancestors is used, and only when that list has more than two
			// entries.
			if (parentName == null || !parentName.equals(XmlNames2.instance.body)) {
				ArrayList<Element> ancestors = ListOps.instance.reversed(TextUtils.instance.asArrayList(XmlElements.instance.ancestorElements(DocxXmlUtils.instance.asNode(parentForThird))));
				temp207 = ancestors.size()>2 ? new Some<Element>(ancestors.get(2)) : Option.<Element>empty();
			} else {
				temp207 = new Some<Element>(parentForThird);
			}
		} else {
			temp207 = siblings.size()>2 ? new Some<Element>(siblings.get(2)) : Option.<Element>empty();
		}
		thirdSibling = temp207;
		// First entry of siblings, in that list's order, whose node name is the sdtContent name.
		Option<Element> sdtContent = CollectionOps.instance.findFirst(TextUtils.instance.asCollection(siblings), new NodeNameMatcher());
		new ParentPageFinder();
		Option<Element> temp256 = null;
		if (sdtContent.isEmpty()) {
			temp256 = Option.empty();
		} else {
			Element sdtContentV = sdtContent.get();
			// Option.apply turns a missing sdtPr into None before DataBindingFinder runs.
			Element sdtPr = XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(sdtContentV.getParentNode()), XmlNames2.instance.sdtPr);
			temp256 = Option.apply(sdtPr).flatMap(new DataBindingFinder());
		}
		parentTemplate = temp256;
		Option<String> xmlPath = findAttribute(XmlNames2.instance.xpath);
		Option<String> si = findAttribute(XmlNames2.instance.storeItemID);
		// xpath and storeItemID are kept only as a pair, so a defined startMarker guarantees a
		// defined endMarker, which the concatenated binding path needs.
		Tuple2<Option<String>, Option<String>> xmlPathAndSi1 = xmlPath.isDefined() && si.isDefined()
			? new Tuple2<Option<String>, Option<String>>(xmlPath, si)
			: new Tuple2<Option<String>, Option<String>>(Option.<String>empty(), Option.<String>empty());
		markers = new Tuple2<Option<String>, Option<String>>(xmlPathAndSi1._1(), xmlPathAndSi1._2());
		startMarker = markers._1();
		endMarker = markers._2();
		Option<String> prefixMappings = startMarker.isDefined() ? findAttribute(XmlNames2.instance.prefixMappings) : Option.<String>empty();
		// explicit options win, then the data binding, then the keys of the enclosing elements
		paths = optionSet.isDefined()
			? optionSet.get()
			: startMarker.isDefined()
				? new String[] {(new StringBuilder()).append(NameConstants.instance.prefix).append("b:").append(startMarker.get()).append(endMarker.get()).toString()}
				: hasRepeat
					? new String[] {DocxXmlUtils.instance.elementKey(valueNode)}
					: rawHeaderNode != null
						? new String[] {DocxXmlUtils.instance.elementKey(headerNode)}
						: template.isDefined()
							? new String[] {DocxXmlUtils.instance.elementKey((Element) parentTemplateElement.get())}
							: TextUtils.instance.emptyStrings;
	}
	public final class NodeNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
		@Override
		public final Object apply(Element node) {
			String nameValue = node.getNodeName();
			String matchedValue = XmlNames2.instance.sdtContent;
			return BoxesRunTime.boxToBoolean(nameValue != null
				? nameValue.equals(matchedValue)
				: false);
		}
	}
	/**
	 * Returns the data binding of an sdtPr child under the given element's parent, or empty when
	 * there is no sdtPr.
	 */
	public final class ParentPageFinder extends AbstractFunction1<Element, Option<Element>> implements Serializable {
		@Override
		public final Option<Element> apply(Element sdt) {
			Option<Element> sdtPr = ElementUtil.instance.toOption(XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(sdt.getParentNode()), XmlNames2.instance.sdtPr));
			new DataBindingFinder();
			if (!sdtPr.isEmpty()) {
				return DataBindingFinder.findDataBinding(sdtPr.get());
			}
			return Option.empty();
		}
	}
}
