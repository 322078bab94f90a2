/*
 * Deferred lookup: only when invoked does it pass the stored element through ElementUtil.toElement
 * and fetch the attribute node named by XmlNames.refAttr.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class IdAttributeSupplier extends AbstractFunction0<Attr> implements Serializable {
    private final Element element;

    @Override
    public final Attr apply() {
        return ElementUtil.toElement(this.element).getAttributeNode(XmlNames.MODULE$.refAttr);
    }

    public IdAttributeSupplier(Element element) {
        this.element = element;
    }
}
