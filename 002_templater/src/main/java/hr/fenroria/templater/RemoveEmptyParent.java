/*
 * Looks at an element's parent for its first child that carries the value tag and removes that
 * child if it exists.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class RemoveEmptyParent extends AbstractFunction1<Element, Object> implements Serializable {


    @Override
    public final Object apply(Element el) {
        final Node parent = el.getParentNode();
        final Element value = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(parent), XmlTags.INSTANCE.valueTag);

        // When a child is found, the removed node is returned. Otherwise the Unit value is
        // returned, so callers get back either a node or Unit.
        if (ElementUtil.isPresent(value))
            return parent.removeChild(ElementUtil.same(value));

        return BoxedUnit.UNIT;
    }

    public RemoveEmptyParent() {}
}
