/*
 * Takes a pair whose second member is a list of chart series and walks that list in order. A
 * series is changed only when it is not fixed, is dirty and has no value. Its name element is then
 * renamed to c:numCache and that element's parent to c:numRef, but only when the grandparent is
 * c:xVal or c:yVal.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Turns the string caches of changed x/y value series
  * holding numeric values only into numeric caches
  */
final class NumericSeriesCacheConverter extends AbstractFunction implements Mapper {
	@Override
	public final Object apply(Object tuple) {
		Pair t;
		if((t=(Pair)tuple)!=null) {
			for(int j=0; j<((ArrayList)t.second()).size(); j++) {
				ChartDataBinder.Series series=(ChartDataBinder.Series)((ArrayList)t.second()).get(j);
				// Fixed series, unchanged series and series that already have a value are skipped.
				if(!series.fixed && series.dirty && !series.hasValue) {
					Element reference=XmlNodes.asElement(DomUtil.wrap(series.nameElement.getParentNode()));
					String name= reference.getParentNode().getNodeName();
					// The name checked is that of the name element's grandparent, because
					// reference is already the parent.
					if((name!=null && name.equals("c:xVal")) || (name!=null && name.equals("c:yVal"))) {
						Document owner=series.nameElement.getOwnerDocument();
						String ns="http://schemas.openxmlformats.org/drawingml/2006/chart";
						// Both renames go through the owning Document and use the DrawingML chart
						// namespace.
						owner.renameNode(series.nameElement, ns, "c:numCache");
						owner.renameNode(reference, ns, "c:numRef");
					}
				}
			}
			// A null pair throws MatchFailedException instead of returning.
			return UnitValue.instance;
		} else { throw new MatchFailedException(t); }
	}

	public NumericSeriesCacheConverter() {}
}
