/*
 * Keeps DOM elements whose Type attribute equals DomUtil.MODULE$.partTypeName; the comparison is
 * exact and case-sensitive.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class PartTypeFilter extends AbstractFunction implements Function1 {
    @Override
    public final Object apply(Object arg1) {
        String attribute = ((Element) arg1).getAttribute("Type");
        String partTypeName = DomUtil.MODULE$.partTypeName;
        return attribute == null ? partTypeName == null : attribute.equals(partTypeName);
    }

    public PartTypeFilter() {
    }
}
