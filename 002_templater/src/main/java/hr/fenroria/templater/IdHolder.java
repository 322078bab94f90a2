/*
 * Removes one child from a template part's root: the first child picked by a SignatureIdMatcher
 * built from this instance, which carries contentId. Parts where no child is found are left as
 * they are.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class IdHolder extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    public final String contentId;

    @Override
    public final Object apply(TemplateSource x) {
        Element idHolder = DomSupport.ChildFinder.findFirstChild(DocxXmlUtils.asNode((Node)x.getRootElement()), new SignatureIdMatcher(this));
        // The result is the removed node, or unit when the search found nothing.
        return ElementUtil.isPresent(idHolder) ? x.getRootElement().removeChild(ElementUtil.same(idHolder)) : BoxedUnit.UNIT;
    }

    public IdHolder(String contentId) {
        this.contentId = contentId;
    }
}
