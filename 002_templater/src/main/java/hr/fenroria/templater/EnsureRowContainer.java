/*
 * Makes sure a node has a child named as a Word paragraph. If none exists, a paragraph element is
 * created from the node's own document and appended to the node.
 */
package hr.fenroria.templater;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class EnsureRowContainer extends AbstractFunction1<Node, Object> implements Serializable {
    @Override
    public final Object apply(Node filler) {
        Node node = filler;
        Template.DomUtil domUtil = Template.DomUtil.INSTANCE;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.INSTANCE;
        Element firstChild = Template.DomUtil.firstChildNamed(DocxXmlUtils.asNode(node), WordXmlNames.INSTANCE.paragraph);
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        // When a paragraph child already exists nothing changes and Unit is returned, so repeated
        // calls on the same node add at most one paragraph.
        if (ElementUtil.isAbsent(firstChild)) {
            // The owner document is used so the new elements belong to the same document as the
            // node.
            Document document = node.getOwnerDocument();
            Element paragraph = document.createElement(WordXmlNames.INSTANCE.paragraph);
            Element run = document.createElement(WordXmlNames.INSTANCE.run);
            run.appendChild(document.createElement(WordXmlNames.INSTANCE.text));
            paragraph.appendChild(run);
            return node.appendChild(paragraph);
        }
        return BoxedUnit.UNIT;
    }

    public EnsureRowContainer() {}
}
