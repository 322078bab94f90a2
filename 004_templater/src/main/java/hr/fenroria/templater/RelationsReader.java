package hr.fenroria.templater;

import org.w3c.dom.Node;

/**
 * A Mapper class for reading relations
 */
final class RelationsReader extends AbstractFunction implements Mapper {

	/**
	 * Reads relations as a stream of elements
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		final DocumentSource part = (DocumentSource) v1;
		return (Stream) CollectionOps.toStream(JavaCollections.wrap(
			XmlNodes.matchesWrapper(DomUtil.childNodes((Node) part.getRootElement()), new TypeAttrFilter()))
		).map(new ElementCast(), Scheduler.MODULE$.builder());
	}

	public RelationsReader() {}
}
