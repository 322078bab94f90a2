/*
 * Fills one data row of a Scala list table per call. It takes the cell at index in the current row
 * and runs SequenceApplier for each of the count columns with that shared cell reference and the
 * row number. Row copies must already sit after the original row.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.collection.immutable.List;
import scala.collection.immutable.Range$;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class NestedSeqContext extends AbstractFunction1$mcVI$sp {
	final ValueRenderer renderer;
	public final List<?> siblings;
	public final DocxTemplate state;
	private final int count;
	public final boolean mergeNulls;
	public final boolean spanNulls;
	private final int index;
	private final ObjectRef rowRef;

	public NestedSeqContext(ValueRenderer renderer, List<?> siblings, DocxTemplate state,
	                        int count, boolean mergeNulls, boolean spanNulls, int index, ObjectRef rowRef) {
		this.renderer = renderer;
		this.siblings = siblings;
		this.state = state;
		this.count = count;
		this.mergeNulls = mergeNulls;
		this.spanNulls = spanNulls;
		this.index = index;
		this.rowRef = rowRef;
	}

	@Override
	public final void apply$mcVI$sp(final int i) {
		final ObjectRef ref = new ObjectRef((Element) XmlElements.instance.childElementsNamed(
				(Element)rowRef.elem,
				XmlNames.instance.tableCell).get(index));

		Range$.MODULE$.apply(0, count)
				.foreach$mVc$sp(new SequenceApplier(this, ref, i));

		// The row reference moves only after all columns of this row are written, so the next row
		// number works on the next copied row.
		rowRef.elem = XmlElements.instance.nextElementSibling(
				(Element)rowRef.elem);
	}

	public final void apply(final int i) {
		apply$mcVI$sp(i);
	}

	@Override
	public final BoxedUnit apply(final Object v1) {
		apply(BoxesRunTime.unboxToInt(v1));
		return BoxedUnit.UNIT;
	}
}
