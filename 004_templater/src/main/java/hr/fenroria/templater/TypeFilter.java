/*
 * Predicate on relationship elements that is true when Type equals DomUtil's pivotTableType,
 * compared null-safely on both sides.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TypeFilter extends BaseFunction1 implements SerializableLambda {
    @Override
    public final Object apply(Object o) {
        String type = ((Element) o).getAttribute("Type");
        String expected = DomUtil.MODULE$.pivotTableType;
        return type == null ? expected == null : type.equals(expected);
    }

    public TypeFilter() {}
}
