/*
 * Deferred action that strips the "templater_orig_name" attribute from a DOM element, but only
 * when the stored name is non-empty. call() runs it and returns UnitValue.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class RemoveOriginalNameAttribute extends AbstractCallable implements Mapper {

	private final Element element;
	private final String name;
	@Override
	public final void removeAttribute() {
		if (!this.name.isEmpty())
			this.element.removeAttribute("templater_orig_name");
	}

	@Override
	public final Object call() {
		removeAttribute();
		return UnitValue.INSTANCE;
	}

	public RemoveOriginalNameAttribute(Element element, String name) {
		super();
		this.element = element;
		this.name = name;
	}

}
