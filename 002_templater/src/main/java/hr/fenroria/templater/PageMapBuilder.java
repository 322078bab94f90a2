/*
 * For one source name, picks the binding that SizeFunction ranks lowest and climbs from its
 * element until ElementMatcher counts every selected binding inside. Each climb trims the
 * binding's target path by one segment. The element found is then deep-cloned copies times onto
 * the end of its parent. Its trimmed path, the element and the position where the clones start are
 * stored as a SharedBinding keyed by the source.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Predef$;
import scala.Serializable;
import scala.collection.immutable.StringOps;
import scala.math.Ordering;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class PageMapBuilder extends AbstractFunction1<String, Object> implements Serializable {
    private final ArrayList<DocxTemplate.XPathBinding> elements;
    private final int copies;
    private final HashMap<String, DocxTemplate.SharedBinding> pages;

    @Override
    public final Object apply(String sp) {
        ArrayList<DocxTemplate.XPathBinding> cont = CollectionUtil.ListUtil.instance.filter(TextUtil.identityList(elements), new NameMatcher(sp));
        DocxTemplate.XPathBinding first = (DocxTemplate.XPathBinding) CollectionUtil.ListUtil.instance
                .minMaxPair(TextUtil.identityList(cont), new SizeFunction(), (Ordering) Ordering.Int$.MODULE$)._1();
        ObjectRef<Element> elem = ObjectRef.create(first.element);
        String[] path = new StringOps(first.target).split('/');
        // l counts the path segments that belong to the element, dropping the last one when the
        // binding has an alias. Example: target a/b/c without alias starts at 3, and one climb
        // makes it 2, so loop becomes a/b.
        int l = first.hasAlias ? path.length - 1 : path.length;
        // climb until the element contains every binding of this source
        while (elem.elem != null && cont.size() != CollectionUtil.ListUtil.instance.count(TextUtil.identityList(cont), new ElementMatcher(elem))) {
            elem.elem = (Element) elem.elem.getParentNode();
            l -= 1;
        }
        Node parent = elem.elem.getParentNode();
        // An element whose parent is the document node itself is neither copied nor recorded.
        if (elem.elem != null && (parent != null && parent != elem.elem.getOwnerDocument())) {
            String loop = Predef$.MODULE$.refArrayOps((Object[]) Predef$.MODULE$.refArrayOps((Object[]) path).take(l)).mkString("/");
            // index is the number of same-named siblings before copying, counting the element
            // itself, which is the position the first clone takes among them. Example: two such
            // siblings and copies 3 give index 2 and five siblings afterwards.
            int index = XmlUtil.DomUtil.childrenNamed(DocxXmlUtils.asNode(elem.elem.getParentNode()), elem.elem.getNodeName()).size();
            for (int i = 0; i < copies; i++) {
                elem.elem.getParentNode().appendChild(elem.elem.cloneNode(true));
            }
            // Returns the binding previously stored for sp, normally null because the sources
            // handed in are distinct.
            return pages.put(sp, new DocxTemplate.SharedBinding(loop, elem.elem, index));
        }
        return BoxedUnit.UNIT;
    }

    public PageMapBuilder(ArrayList<DocxTemplate.XPathBinding> elements, int copies, HashMap<String, DocxTemplate.SharedBinding> pages) {
        this.elements = elements;
        this.copies = copies;
        this.pages = pages;
    }
}
