/*
 * Wraps a DOM element so getNodeName returns a name given at construction, not the element's own,
 * and also carries a typed value and a sink for indexed cells.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class NamedNode<T> extends ElementWrapper
{
	@Override
	public final String getNodeName()
	{
		return nodeName;
	}

	public NamedNode(final Element native_, final String nodeName, final String file,
			final Transformer2<String, UnitValue> errorLogger, final StreamFactory<UnitValue> errorReporter, final T value,
			final StreamFactory<CellRange.IndexedCell> rangeSink)
	{
		super(native_, file, errorLogger, errorReporter);
		this.nodeName = nodeName;
		this.value = value;
		this.rangeSink = rangeSink;
	}

	private final String nodeName;
	final T value;
	final StreamFactory<CellRange.IndexedCell> rangeSink;
}
