/*
 * Returns a deep clone of the element, with all descendants and attributes, rewrapped as an
 * element; the clone has no parent until inserted.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class DeepElementCloner extends AbstractFunction implements UnaryFunction
{
    @Override
    public final Object apply(Object element)
    {
        return XmlNodes.toElement(DomUtil.wrap(((Element) element).cloneNode(true)));
    }
    public DeepElementCloner()
    {
    }
}
