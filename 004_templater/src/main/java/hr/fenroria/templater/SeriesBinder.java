/*
 * Binds one series to a tag, given as a pair of tag name and optional range, when that range lies
 * within the series range. It adds the series to the owner's list for the tag and records the
 * tag's point offset.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

/** Binds a series to every tag whose cell lies within the series range
  */
final class SeriesBinder extends AbstractFunction implements Mapper {
	private final ChartDataBinder owner;
	private final ChartDataBinder.Series series;

	@Override
	public final Object apply(Object tuple) {
		final Pair tuple1=(Pair)tuple;
		if(tuple1!=null) {
			if(((Optional)tuple1.second()).isDefined() && ((CellRange)((Optional)tuple1.second()).get()).isWithin(series.cellRef)) {
				ArrayList list;
				// getOrElse gives a fresh list for an unseen tag, and an empty list is stored back
				// so later series join it.
				if((list=(ArrayList)((MultiMap)owner.seriesByRef).getOrElse(tuple1.first(), (Thunk)new RefList())).size()==0) {
					((MultiMap)owner.seriesByRef).put(tuple1.first(), list);
				}
				list.add(series);
				// The offset is the tag's start index minus the series' start index, e.g. 12 and
				// 10 give point 2.
				return ((MultiMap)series.pointValues).put(tuple1.first(), ((CellRange)((Optional)tuple1.second()).get()).startIndex-series.cellRef.startIndex);
			}
			return UnitValue.instance;
		}
		// A null pair throws MatchFailedException.
		throw new MatchFailedException(tuple1);
	}

	public SeriesBinder(ChartDataBinder owner, ChartDataBinder.Series series) {
		this.owner=owner;
		this.series=series;
	}
}
