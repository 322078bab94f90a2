/*
 * Walks one list of series from the tag-to-series map and appends to target each series not yet in
 * seen. seen and target are shared across calls, so a series listed under several tags appears
 * only once in target.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;

/** Collects every bound series once, in the order found
  */
final class SeriesAccumulator extends AbstractFunction implements Mapper {
	private final HashSet seen;
	private final ArrayList target;

	@Override
	public final Object apply(Object ref) {
		ArrayList refList=(ArrayList)ref;
		for(int i= 0; i<refList.size(); i++) {
			ChartDataBinder.Series series= (ChartDataBinder.Series)refList.get(i);
			if(seen.add(series)) {
				target.add(series);
			}
		}
		return UnitValue.instance;
	}

	public SeriesAccumulator(HashSet seen, ArrayList target) {
		this.seen=seen;
		this.target=target;
	}
}
