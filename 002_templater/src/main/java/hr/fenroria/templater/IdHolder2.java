/*
 * Finds, in a template part's root, the first child picked by a SignatureIdMatcher2 built from
 * this instance. It sets that child's Target attribute to target and leaves parts without such a
 * child unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class IdHolder2 extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
    public final String key;
    public final String target;

    @Override
    public final BoxedUnit apply(TemplateSource x) {
        Element idHolder = DomSupport.ChildFinder.findFirstChild(DocxXmlUtils.asNode((Node)x.getRootElement()), new SignatureIdMatcher2(this));
        if (ElementUtil.isPresent(idHolder)) {
            // ElementUtil.same is applied only after isPresent has confirmed that the search found
            // a child. Setting the attribute replaces any existing Target value.
            ElementUtil.same(idHolder).setAttribute("Target", this.target);
        }
        return BoxedUnit.UNIT;
    }

    public IdHolder2(String key, String target) {
        this.key = key;
        this.target = target;
    }
}
