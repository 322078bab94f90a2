/*
 * Each run inserts a deep copy of its element right after the element, ignoring the int, so n - 1
 * runs give n identical elements. It copies data rows for Scala list tables.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class ElementCloner2 extends AbstractFunction1$mcVI$sp {
	private final Element element;

	public ElementCloner2(Element element) {
		this.element = element;
	}

	public final void apply(final int i) {
		apply$mcVI$sp(i);
	}

	@Override
	public final void apply$mcVI$sp(final int i) {
		XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(element),
				XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(element.cloneNode(true))));
	}

	/**
	 * Boxed form of the call: unboxes the int and returns Unit.
	 */
	@Override
	public final BoxedUnit apply(final Object v1) {
		apply(BoxesRunTime.unboxToInt(v1));
		return BoxedUnit.UNIT;
	}
}
