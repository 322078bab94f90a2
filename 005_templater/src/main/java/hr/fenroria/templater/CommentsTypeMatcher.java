/*
 * Filter for relationship elements: it returns true when the Type attribute exactly equals the
 * comments relationship type, which is how SheetCopier picks out the links CommentsRelinker
 * copies.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class CommentsTypeMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element element) {
        String attribute = element.getAttribute("Type");
        String commentsRelType = DocxXmlUtils.instance.commentsRelType;
        return BoxesRunTime.boxToBoolean(attribute == null ? commentsRelType == null : attribute.equals(commentsRelType));
    }

    public CommentsTypeMatcher() {
    }
}
