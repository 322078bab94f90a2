/*
 * Clones the first pointCount points of a series once each and appends the copies to parent
 * through PointCloner, so their idx values continue from the list size. accept ignores its int
 * argument, and apply unboxes its argument and returns the unit value.
 */
package hr.fenroria.templater;

import org.w3c.dom.Node;

/** Duplicates every point of a series once
  */
final class IndexLoop extends AbstractIntConsumer implements Mapper {
	public final ChartDataBinder.Series series;
	public final Node parent;

	@Override
	public final void accept(int elem) {
		IntRange range=IntRanges.upTo(series.pointCount);
		Transformer2 cloner=new PointCloner(this);
		if(!range.empty) {
			int index=range.start;
			while(true) {
				cloner.apply(index);
				if(index==range.last) {
					return;
				}
				index+=range.step;
			}
		}
	}

	@Override
	public final Object apply(Object o) {
		accept(BoxUtil.toInt(o));
		return UnitValue.instance;
	}

	public IndexLoop(ChartDataBinder.Series series, Node parent) {
		this.series=series;
		this.parent=parent;
	}
}
