/*
 * An ObservedElement that reports a caller-chosen node name and carries an extra value of type T.
 * It also holds a supplier that yields a cell position on demand.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Function1;
import scala.runtime.BoxedUnit;

final class NodeValue<T> extends ObservedElement {
    private final String nodeName;
    final T value2;
    /**
     * Nothing in this class calls the supplier; its holder decides when to compute the position.
     */
    final Function0<CellInfo.CellInfoValue> rangeSupplier;

    @Override
    public final String getNodeName() {
        return this.nodeName;
    }

    public NodeValue(Element element, String nodeName, String initialValue, Function1<String, BoxedUnit> onValueChange, Function0<BoxedUnit> onReady, T value2, Function0<CellInfo.CellInfoValue> rangeSupplier) {
        super(element, initialValue, onValueChange, onReady);
        this.nodeName = nodeName;
        this.value2 = value2;
        this.rangeSupplier = rangeSupplier;
    }
}
