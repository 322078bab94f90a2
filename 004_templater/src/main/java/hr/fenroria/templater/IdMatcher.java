package hr.fenroria.templater;

import org.w3c.dom.Element;

/**
 * A Mapper class for matching id to expectedId
 */
final class IdMatcher extends AbstractFunction implements Mapper {

	/**
	 * The expected id
	 */
	public final String expectedId;

	/**
	 * The impl returns whether the argument matches the id
	 *
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		final String id = ((Element) v1).getAttribute("Id");
		return id == null ? this.expectedId == null : id.equals(this.expectedId);
	}

	/**
	 * Creates an id matcher instance
	 * @param expectedId String
	 */
	public IdMatcher(final String expectedId) {
		this.expectedId = expectedId;
	}
}
