/*
 * Static helpers over a possibly null Element, used by ElementKey for hashing and equality;
 * identity, wrap and unwrap return their argument unchanged.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ElementOps
{
	public static ElementOps INSTANCE;

	public static final Element identity(final Element element) {
		return element;
	}

	public static final boolean isNotNull(final Element element) {
		return (element != null) ? true : false;
	}

	public static final boolean isNull(final Element element) {
		return (element == null) ? true : false;
	}

	public static final Element wrap(final Element element) {
		return element;
	}

	/**
	 * The factory is called only when the element is null; a non-null element is returned without
	 * calling it.
	 */
	public static final Element getOrElse(final Element element, final StreamFactory<Element> streamFactory) {
		if (element == null) {
			return (Element)streamFactory.get();
		}
		return element;
	}

	public static final Optional<Element> toSource(final Element element) {
		final OptionUtil instance = OptionUtil.INSTANCE;
		return OptionUtil.of(element);
	}

	public static final Element unwrap(final Element element) {
		return element;
	}

	/**
	 * Throws NullPointerException for a null element.
	 */
	public static final int hashCodeOf(final Element element) {
		return element.hashCode();
	}

	/**
	 * True only when o is an ElementKey and the two elements are both null or element.equals
	 * reports them equal. Any other object, including null, gives false.
	 */
	public static final boolean equalsElement(final Element element, final Object o) {
		boolean b = false;
		if (o instanceof ElementKey) {
			b = true;
		}
		if (b) {
			final Element element2 = element;
			final Element element3 = (o == null) ? null : ((ElementKey)o).element;
			final boolean b2 = (element2 == null) ? (element3 == null) : element2.equals(element3);
			b = b2;
		}
		return b;
	}

	private ElementOps() {
		ElementOps.INSTANCE = this;
	}

	static
	{
		new ElementOps();
	}
}
