/*
 * Inserts a deep copy of its element right after the element on each run, ignoring the int. Over
 * Range(1, n) it splits the tag's table cell into n identical cells.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class ElementCloner5 extends AbstractFunction1$mcVI$sp {
	private Element element;

	public ElementCloner5(Element element) {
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
	 * Unboxes the argument, runs the int form and returns Unit.
	 */
	@Override
	public final BoxedUnit apply(final Object v1) {
		apply(BoxesRunTime.unboxToInt(v1));
		return BoxedUnit.UNIT;
	}
}
