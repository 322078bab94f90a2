/*
 * Scala predicate comparing a DOM element's Id attribute with the holder's contentId, giving a
 * boxed Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SignatureIdMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    private IdHolder holder;

    @Override
    public final Object apply(Element element) {
        SignatureIdMatcher signatureIdMatcher = this;
        String id = element.getAttribute("Id");
        // contentId is read on each call, not captured at construction, so later changes to the
        // holder change what matches; null matches only null.
        String expected = signatureIdMatcher.holder.contentId;
        if(id == null) {
            if(expected == null) {
                return BoxesRunTime.boxToBoolean(true);
            }
        } else if(id.equals(expected)) {
            return BoxesRunTime.boxToBoolean(true);
        }

        return BoxesRunTime.boxToBoolean(false);
    }

    public SignatureIdMatcher(IdHolder holder) {
        super();
        this.holder = holder;
    }
}
