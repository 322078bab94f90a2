/*
 * Fills one data row of a Java list table per call. It takes the cell at index in the current row
 * and runs IndexedApplier once for each of the count columns, passing that cell reference and the
 * row number. It then moves the shared row reference to the next sibling row. Row copies must
 * already exist, because it steps through the siblings of the original row.
 */
package hr.fenroria.templater;

import java.util.List;

import org.w3c.dom.Element;

import scala.collection.immutable.Range$;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;

final class NestedListContext extends AbstractFunction1$mcVI$sp {
	final ValueRenderer renderer;
	/**
	 * siblings, state and the null flags are public and reach IndexedApplier, since this context
	 * itself is passed to it.
	 */
	public final List<?> siblings;
	public final DocxTemplate state;
	private final int count;
	public final boolean mergeNulls;
	public final boolean spanNulls;
	private final int index;
	private final ObjectRef rowRef;

	public NestedListContext(ValueRenderer renderer, List<?> siblings, DocxTemplate state, int count, boolean mergeNulls, boolean spanNulls, int index, ObjectRef rowRef) {
		this.renderer = renderer;
		this.siblings = siblings;
		this.state = state;
		this.count = count;
		this.mergeNulls = mergeNulls;
		this.spanNulls = spanNulls;
		this.index = index;
		this.rowRef = rowRef;
	}

	public final void apply(final int i) {
		apply$mcVI$sp(i);
	}

	@Override
	public final void apply$mcVI$sp(final int i) {
		final ObjectRef ref = new ObjectRef((Element) XmlElements.instance.childElementsNamed(
				(Element)rowRef.elem,
				XmlNames.instance.tableCell).get(index));

		Range$.MODULE$.apply(0, count)
				.foreach$mVc$sp(new IndexedApplier(this, ref, i));

		rowRef.elem = XmlElements.instance.nextElementSibling(
				(Element)rowRef.elem);
	}

	@Override
	public final BoxedUnit apply(final Object v1) {
		apply(BoxesRunTime.unboxToInt(v1));
		return BoxedUnit.UNIT;
	}
}
