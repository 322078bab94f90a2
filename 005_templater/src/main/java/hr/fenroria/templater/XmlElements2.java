/*
 * Finds chart formula elements under a document root and rewrites the sheet names inside them.
 * findPlaceholders collects the chart text, category and value nodes, keeps their number and
 * string references, and takes each reference's formula child. processElements feeds those
 * formulas through NameParser and the workbook's sheet-name shifting, then calls
 * replaceMarkerValue to rename the nested source reference the same way.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.Seq;
import scala.collection.immutable.Set;

final class XmlElements2 {
	/**
	 * Collects the formula elements found under the number and string references below the given element.
	 * @param root The element to search
	 * @return The formula elements
	 */
	public static ArrayList<Element> findPlaceholders(Element root) {
		final Set<String> chartNames = (Set<String>) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[] {
			XmlNames.INSTANCE.chartText, XmlNames.INSTANCE.chartCategories, XmlNames.INSTANCE.chartValues
		}));

		final ArrayList<Node> tempNodes = new ArrayList<>();
		// Collects every descendant whose name is in chartNames into a scratch list, which is then
		// narrowed to reference nodes.
		DocxXmlUtils.instance.collectByNames(root, chartNames, tempNodes);

		final ArrayList<Node> nodes = new ArrayList<>();
		// The two passes append to the same list, so all number references come before all string
		// references rather than in document order.
		DocxXmlUtils.instance.filterByName(tempNodes, XmlNames.INSTANCE.numRef, nodes);
		DocxXmlUtils.instance.filterByName(tempNodes, XmlNames.INSTANCE.strRef, nodes);

        final ArrayList<Element> formulas = new ArrayList<>(nodes.size());
		for (int i = 0; i < nodes.size(); i++) {
            final Element element = XmlElements.findChildNamed(DocxXmlUtils.asNode(nodes.get(i)), XmlNames.INSTANCE.chartFormula);
            // References without a formula child are skipped, so the result can hold fewer
            // elements than nodes.
            if (ElementUtil.isNotNull(element)) {
                formulas.add(ElementUtil.toElement(element));
            }
		}
		return formulas;
	}

	/**
	 * Replaces the sheet name between ']' and the last '!' of the nested reference text when it equals the old name.
	 * @param element The parent element
	 * @param oldName Old sheet name
	 * @param newName New sheet name
	 */
	public static void replaceMarkerValue(Element element, String oldName, String newName) {
		Element source = XmlElements.findChildNamed(DocxXmlUtils.asNode(element), XmlNames.INSTANCE.pivotSource);
		if (ElementUtil.isNotNull(source)) {
			Element chartName = XmlElements.findChildNamed(DocxXmlUtils.asNode(ElementUtil.toElement(source)), XmlNames.INSTANCE.chartName);
			if (ElementUtil.isNotNull(chartName)) {
				final String text = ElementUtil.toElement(chartName).getTextContent();
				int openIndex = text.indexOf(']');
				int closeIndex = text.lastIndexOf('!');
				// For "[1]Sheet1!$A$1", openIndex is 2 and closeIndex is 9, so currentName is
				// "Sheet1"; lastIndexOf means a '!' inside the name stays part of it.
				String currentName = text.substring(openIndex + 1, closeIndex);
				if ((currentName == null) ? (oldName == null) : currentName.equals(oldName)) {
					// Keeps everything up to and including ']' and everything from the last '!',
					// so "[1]Sheet1!$A$1" renamed to Data becomes "[1]Data!$A$1".
					ElementUtil.toElement(chartName).setTextContent(new StringBuilder().append((Object)text.substring(0, openIndex + 1)).append((Object)newName).append((Object)text.substring(closeIndex)).toString());
				}
			}
		}
	}

	/**
	 * Rewrites the sheet names referenced by the part's formulas and its nested reference using the workbook's names.
	 */
	public static void processElements(DocumentSource part, Workbook book, DocumentSource oldName, DocumentSource newName) {
		ArrayList<Element> list = findPlaceholders(part.getRootElement());

		for (Element placeholder : list) {
			String text = placeholder.getTextContent();
			Option<String> maybeName = NameParser.unquoteName(text);
			// Formulas whose text yields no name are left untouched.
			if (maybeName instanceof Some) {
				String shiftedSheetName = book.shiftSheetName((String) ((Some) maybeName).x(), oldName.name, newName.name);
				String quotedName = CellRefs.instance.quoteIfNeeded(shiftedSheetName);
				// Only the sheet part is replaced: the shifted name is quoted when needed and the
				// cell reference from the last '!' onward is kept, so a name of Sheet1 with text
				// ending in "!$B$2" keeps "!$B$2".
				placeholder.setTextContent(new StringBuilder()
					.append((Object)quotedName)
					.append((Object)text.substring(text.lastIndexOf('!')))
				.toString());
			}
		}
		// The nested source reference is renamed separately, using the sheet name the workbook
		// gives for the old part and the same shift used for the formulas.
		String oldSheetName = book.getSheetNameOfPart(oldName.name);
		String newSheetName = book.shiftSheetName(oldSheetName, oldName.name, newName.name);
		replaceMarkerValue(part.getRootElement(), oldSheetName, newSheetName);
	}

	public static XmlElements2 INSTANCE = new XmlElements2();

	private XmlElements2() {
	}

}
