/*
 * Looks up the first data-binding child of a properties element. `ElementContext` and
 * `SdtDataBindingFinder` call the static helper directly, while `apply` exposes the same lookup as a
 * function object.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class DataBindingChildFinder extends AbstractFunction implements Mapper {
    public static Optional<Element> dataBindingOf(Element element) {
        return ElementOps.toSource(XmlNodes.firstChildNamed(DomUtil.identityNode(element), WordmlTags.INSTANCE.dataBindingTag));
    }

    @Override
    public final Object apply(Object input) {
        // Throws `ClassCastException` if the input is not an `Element`.
        return dataBindingOf((Element) input);
    }

    public DataBindingChildFinder() {}
}
