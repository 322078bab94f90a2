/*
 * Each run inserts a deep copy of its element directly after the element and ignores the int, so
 * running it over Range(1, n) leaves n identical elements. It copies data rows for Java list
 * tables.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class ElementCloner1 extends AbstractFunction1$mcVI$sp {
	private final Element element;

	public ElementCloner1(Element element) {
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
	 * Boxed entry point: unboxes the int and returns Unit.
	 */
	@Override
	public final BoxedUnit apply(final Object v1) {
		apply(BoxesRunTime.unboxToInt(v1));
		return BoxedUnit.UNIT;
	}
}
