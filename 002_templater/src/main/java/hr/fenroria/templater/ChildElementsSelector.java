/*
 * Maps a DOM element to the list that DomUtil.childrenNamed returns for XmlNames' cellTag. It uses
 * the shared DomUtil and DocxXmlUtils singletons and keeps no state, so one instance can be
 * reused.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ChildElementsSelector extends AbstractFunction1<Element, ArrayList<Element>> implements Serializable
{
    @Override
    public final Object apply(Object v1) {
        Element element = (Element)v1;
        DomHelpers.DomUtil domUtil = DomHelpers.DomUtil.INSTANCE;
        DocxXmlUtils xmlUtils = DocxXmlUtils.INSTANCE;
        return domUtil.childrenNamed(xmlUtils.asNode((Node)element), XmlNames.INSTANCE.cellTag);
    }

    public ChildElementsSelector() {
    }
}
