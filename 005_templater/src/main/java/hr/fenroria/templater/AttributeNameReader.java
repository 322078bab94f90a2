package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

/**
 * Maps a sheet name to the name attribute of the sheet element that the collector's captured
 * workbook finds for that name.
 */
final class AttributeNameReader extends AbstractFunction1<String, String> implements Serializable {
	public AttributeNameReader(RowCollector context) {
		this.context = context;
	}

	@Override
	public String apply(String name) {
		return this.context.captured.workbook.findSheetElement(name).getAttribute("name");
	}

	private final RowCollector context;
}
