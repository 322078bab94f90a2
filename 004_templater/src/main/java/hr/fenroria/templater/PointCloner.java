package hr.fenroria.templater;

import org.w3c.dom.Element;

/** Duplicates a single point of a series, appending
  * the copy with the next free index
  */
final class PointCloner extends AbstractIntPredicate implements Mapper {
	private final IndexLoop loop;

	@Override
	public final boolean test(int idx) {
		Element point=(Element)loop.series.points.get(idx).cloneNode(true);
		point.setAttribute("idx", Integer.valueOf(loop.series.points.size()).toString());
		loop.parent.appendChild(point);
		return loop.series.points.add(point);
	}

	@Override
	public final Object apply(Object o) {
		return test(BoxUtil.toInt(o));
	}

	public PointCloner(IndexLoop loop) {
		this.loop=loop;
	}
}
