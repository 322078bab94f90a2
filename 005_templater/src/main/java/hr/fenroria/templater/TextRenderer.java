/*
 * Writes column names into consecutive cells. For each name, the tag text in the current cell's
 * text elements is replaced with the name, and the shared reference then moves to the next sibling
 * cell. The reference lives in an ObjectRef so its position carries over between foreach calls.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;

final class TextRenderer extends AbstractFunction1<String, BoxedUnit> {
	private final ValueRenderer renderer;
	private final ObjectRef ref;

	public TextRenderer(ValueRenderer renderer, ObjectRef ref) {
		this.renderer = renderer;
		this.ref = ref;
	}

	@Override
	public final BoxedUnit apply(final String name) {
		final ArrayList<Element> headIts = DocxXmlUtils.instance.findElementsByName(
				(Element)ref.elem, XmlNames.instance.text);

		DocxXmlUtils.instance.replaceText(
				headIts, renderer.linePrefix, name, true, renderer.output);

		ref.elem = ElementUtil.instance.nonNullElement(
				XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode((Element)ref.elem)));

		return BoxedUnit.UNIT;
	}
}
