/*
 * Tests whether the Element in the third slot of a (TemplateItem, flag, Element) triple still
 * belongs to a document, and returns the answer as a boxed Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple3;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class HasOwnerDocument extends AbstractFunction1<Tuple3<TemplateItem, Object, Element>, Object> implements Serializable {
    @Override
    public final Object apply(Tuple3<TemplateItem, Object, Element> dynResult) {
        // A null triple fails with MatchError, as a Scala pattern match would.
        if (dynResult == null) {
            throw new MatchError(dynResult);
        }
        boolean has;
        // Only the third element is read; the item and the flag are ignored.
        Node node = (Node) dynResult._3();
        has = node.getOwnerDocument() != null;
        return BoxesRunTime.boxToBoolean(has);
    }

    public HasOwnerDocument() {}
}
