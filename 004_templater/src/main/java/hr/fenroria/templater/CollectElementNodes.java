/*
 * Parses the sqref of a DOM element against a fixed DocumentSource and appends each resulting
 * SqrefCell, in order, to a list the caller supplies and shares; the call itself returns
 * UnitValue.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

final class CollectElementNodes extends AbstractFunction implements Mapper {

	private final ArrayList nodes;
	private final DocumentSource binding;
	@Override
	public final Object apply(Object a0) {
		Element elem = (Element) a0;
		SqrefCell[] matches = SqrefParser.MODULE$.parseSqref(elem, this.binding);
		// An element with no matches leaves the list unchanged.
		for (int i = 0; i < matches.length; i++)
			this.nodes.add(matches[i]);
		return UnitValue.INSTANCE;
	}

	public CollectElementNodes(ArrayList nodes, DocumentSource binding) {
		super();
		this.nodes = nodes;
		this.binding = binding;
	}

}
