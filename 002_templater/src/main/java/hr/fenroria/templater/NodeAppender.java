/*
 * Scala function that, for each cell template, appends the cell's name to a shared builder and
 * adds a matching ElementRef to a shared list, so both grow in the same order. The ref wraps a
 * ValuedPart on the state's element whose setter passes values to the cell through ValueForwarder.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class NodeAppender extends AbstractFunction1<CellTemplate, Object> implements Serializable {
    private final CellAppendState state;

    @Override
    public final Object apply(Object v1) {
        CellTemplate cell = (CellTemplate) v1;
        NodeAppender appender = this;
        state.builder.append(ElementUtil2.nameOf(cell));
        return BoxesRunTime.boxToBoolean(appender.state.list.add(new ElementRef(new ValuedPart<>(appender.state.element, appender.state.element.getNodeName(), ElementUtil2.nameOf(cell), new ValueForwarder(cell), NoOpHolder.INSTANCE.noOp, appender.state.option.x()), ElementUtil2.nameOf(cell))));
    }

    public NodeAppender(CellAppendState state) {
        super();
        this.state = state;
    }
}
