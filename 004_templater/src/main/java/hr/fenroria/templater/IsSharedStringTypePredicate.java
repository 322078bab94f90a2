package hr.fenroria.templater;

import org.w3c.dom.Element;

/**
 * A Mapper class for predicates identifying shared string typed relations
 */
final class IsSharedStringTypePredicate extends AbstractFunction implements Mapper {

	/**
	 * The impl compares the Type attribute with the shared strings type
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		final String type = ((Element) v1).getAttribute("Type");
		final String sharedStringsType = DomUtil.MODULE$.sharedStringsType;
		return type == null ? sharedStringsType == null : type.equals(sharedStringsType);
	}

	public IsSharedStringTypePredicate() {}
}
