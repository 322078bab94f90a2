/*
 * Scala predicate that checks a DOM element's Id attribute against the key of an IdHolder2 and
 * returns a boxed Boolean.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SignatureIdMatcher2 extends AbstractFunction1<Element, Object> implements Serializable {
    private IdHolder2 holder;

    @Override
    public final Object apply(Element element) {
        SignatureIdMatcher2 signatureIdMatcher2 = this;
        String id = element.getAttribute("Id");
        // key is fetched at every call, so updating the holder after construction changes the
        // outcome; two nulls match, one null does not.
        String expected = signatureIdMatcher2.holder.key;
        if(id == null) {
            if(expected == null) {
                return BoxesRunTime.boxToBoolean(true);
            }
        } else if(id.equals(expected)) {
            return BoxesRunTime.boxToBoolean(true);
        }

        return BoxesRunTime.boxToBoolean(false);
    }

    public SignatureIdMatcher2(IdHolder2 holder) {
        super();
        this.holder = holder;
    }
}
