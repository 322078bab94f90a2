/*
 * Holds, as a lookup set, the two content types that mark chart parts: classic DrawingML charts
 * and chartex charts.
 */
package hr.fenroria.templater;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

abstract class ChartContentTypes {
	public final static Set<String> chartContentTypes = new HashSet<>(Arrays.asList("application/vnd.openxmlformats-officedocument.drawingml.chart+xml", "application/vnd.ms-office.chartex+xml"));
}
