/*
 * Maps a DOM element to its last child after passing the child through DocxXmlUtils.asNode and
 * DomUtil.asElement and casting it to Element. An element with no children passes null on to those
 * helpers.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class LastChildMapper extends AbstractFunction1<Element, Element> implements Serializable
{
    @Override
    public final Element apply(Element v1) {
        Element element = (Element)v1;
        DomHelpers.DomUtil domUtil = DomHelpers.DomUtil.INSTANCE;
        DocxXmlUtils xmlUtils = DocxXmlUtils.INSTANCE;
        return (Element)domUtil.asElement(xmlUtils.asNode(element.getLastChild()));
    }

    public LastChildMapper() {
    }
}
