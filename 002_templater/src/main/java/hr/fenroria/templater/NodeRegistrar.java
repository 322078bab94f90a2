/*
 * For each cell template, appends the cell's name to the owning ElementCollector's builder, then
 * adds to the owner's list an ElementRef that describes the owner's element under that name.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NodeRegistrar extends AbstractFunction1<CellTemplate,Object> implements Serializable {
    private final ElementCollector owner;

    @Override
    public final Object apply(CellTemplate cell) {
        NodeRegistrar registrar = this;
        owner.builder.append(ElementUtil2.nameOf(cell));
        // The ValuedPart bundles the owner's element, its node name, the cell name, a forwarder
        // over the cell, the shared no-op and the value of owner.some. The boxed result of
        // list.add is returned.
        return BoxesRunTime.boxToBoolean(registrar.owner.list.add(new ElementRef(
            new ValuedPart<>(
                registrar.owner.element,
                registrar.owner.element.getNodeName(),
                ElementUtil2.nameOf(cell),
                new ValueForwarder2(cell),
                NoOpHolder.INSTANCE.noOp,
                registrar.owner.some.x()),
            ElementUtil2.nameOf(cell))));
    }

    public NodeRegistrar(ElementCollector owner) {
        this.owner = owner;
    }
}
