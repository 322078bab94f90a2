/*
 * Picks out template cells whose element is a NodeValue with a non-null value2. It returns such an
 * element as a one-element Iterable and an empty one otherwise, so flatMap keeps only those.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;

final class ElementRefExtractor extends AbstractFunction1<TemplateCell, scala.collection.Iterable<NodeValue<Element>>>
        implements Serializable {
    @Override
    public final scala.collection.Iterable<NodeValue<Element>> apply(TemplateCell cell) {
        Element element = cell.element;
        // Plain elements that are not NodeValue instances are always dropped.
        if (element instanceof NodeValue) {
            NodeValue nodeValue = (NodeValue) element;
            if (nodeValue.value2 != null) {
                return Option$.MODULE$.option2Iterable(new Some(nodeValue));
            }
        }
        return Option$.MODULE$.option2Iterable((Option) None$.MODULE$);
    }

    public ElementRefExtractor() {
    }
}
