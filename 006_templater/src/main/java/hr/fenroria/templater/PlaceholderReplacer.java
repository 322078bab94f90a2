/*
 * Binds one parsed tag, found in the text runs of a slide part, to the value that replaces it.
 * create walks the run list to collect every run the full tag spans, wraps them in a ShapeContext
 * and returns the replacer; replace may then run once. Chart placeholders hand the value to the
 * chart binder, while all others dispatch on the value's type: null and plain values become text,
 * multi-line strings become runs separated by line breaks, URLs and URIs become hyperlink runs
 * backed by a new package relationship, images and DOM documents go to the ReplaceContext, DOM
 * elements are merged in, and tabular values expand the surrounding table. The shared textBuffer
 * is scratch space that is cleared before each use.
 */
package hr.fenroria.templater;

import java.net.URI;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scala.collection.Seq;

/**
 * As a Cursor it always reports the same template; isReady turns true once replace has run, and
 * index is whatever the caller last passed to advance.
 */
final class PlaceholderReplacer implements Cursor {
	public final ParsedTag template;
	public final ShapeContext placeholder;
	public final DocumentEntry partContext;
	/**
	 * Set before dispatch, so a replace that throws part-way still blocks a second call.
	 */
	boolean replaced = false;
	private int index;
	/**
	 * count pre-increments, so its first call returns 1.
	 */
	private int counter = 0;
	private final ArrayList<XmlElement> nodes;
	private final StringBuilder textBuffer;

	@Override
	public ParsedTag current() {
		return template;
	}

	@Override
	public boolean isReady() {
		return replaced;
	}
	@Override
	public int index() {
		return index;
	}

	@Override
	public void advance(int value) {
		this.index = value;
	}

	@Override
	public int count() {
		return ++counter;
	}

	/**
	 * Local names handed to applyTemplaterXml, together with cSld, when DOM elements are merged
	 * into the slide.
	 */
	private static final HashSet<String> structuralTags = new HashSet<>(Arrays.asList("spTree",
			"bg", "controls", "custDataLst", "extLst"));

	/**
	 * path is the tag's args followed by the target names; when its second-to-last entry is
	 * "_ci:ctx" the last entry is the context name, e.g. args ["a"] plus targets
	 * ["x","_ci:ctx","c1"] gives inContext true and contextName "c1".
	 */
	boolean inContext = false;
	String contextName = "";
	String[] path;

	private PlaceholderReplacer(ParsedTag template, ShapeContext placeholder, ArrayList<XmlElement> nodes,
								DocumentEntry partContext, StringBuilder textBuffer) {
		super();
		this.template = template;
		this.placeholder = placeholder;
		this.nodes = nodes;
		this.partContext = partContext;
		this.path = XmlUtils.concatArrays(this.template.args, placeholder.targetNames);
		this.textBuffer = textBuffer;
		// With one target name or none the context check is skipped and the defaults stay in
		// place: not in context, empty name.
		if (placeholder.targetNames.length > 1) {
			inContext = "_ci:ctx".equals(this.path[path.length - 2]);
			if (inContext)
				contextName = this.path[path.length - 1];
			else
				contextName = "";
		}
	}

	/**
	 * Registers this replacer in the queue under the new name, then rewrites path so its tail is
	 * "_ci:ctx" followed by that name.
	 */
	public void setContext(String contextName, TagQueue<PlaceholderReplacer> tagQueue) {
		this.contextName = contextName;
		tagQueue.addToName(contextName, this);
		if (inContext) {
			// Identity check: if path is the very array held by placeholder.targetNames, it is
			// cloned first so the shared array is left untouched.
			if (this.path == placeholder.targetNames) {
				this.path = this.path.clone();
			}
			this.path[path.length - 1] = contextName;
		} else {
			// Not yet in context, so the path grows by two, e.g. ["a","x"] becomes
			// ["a","x","_ci:ctx",contextName].
			this.path = Arrays.copyOf(this.path, this.path.length + 2);
			this.path[path.length - 2] = "_ci:ctx";
			this.path[path.length - 1] = contextName;
			inContext = true;
		}
	}

	public void replace(Object value, ReplaceContext context) {

		if (replaced) throw new IllegalArgumentException("Multiple replace call on " + template.raw);

		replaced = true;
		if (placeholder.chartBinder != null) {
			placeholder.chartBinder.setCacheValue(template.name, value);
			return;
		}
		// multi is true only at top level; table cells are filled with multi false, so a list or
		// array inside a cell falls through to its toString text instead of expanding another
		// table.
		fillNodes(nodes, value, context, true);

	}
	private void fillNodes(ArrayList<XmlElement> nodes, Object value, ReplaceContext context, boolean multi) {

		// After unwrapping, null clears the tag text and may set merge flags on the next table
		// cell.
		if ((value = Utils.unwrap(value)) == null) {
			setTextNodes(nodes, "");
			applyMergeFlags(context);
			return;
		}

		// The order of checks matters: a single Element is caught before Element[], and Element[]
		// before the general array case, so element arrays are merged rather than turned into
		// table rows.
		if (value instanceof ImageInfo) {
			replaceImage(nodes, (ImageInfo) value, context);
			return;
		} else if (value instanceof Document) {
			replaceDocument(nodes, (Document) value, context);
			return;
		} else if (value instanceof Element) {
			replaceElements(nodes, new Element[] { (Element) value }, context);
			return;
		} else if (value instanceof Element[] && multi) {
			replaceElements(nodes, (Element[]) value, context);
			return;
		} else if (multi && value instanceof ResultSet) {
			ResultSet result = (ResultSet) value;
			try {
				if (!fillFromResultSet(nodes, result, context)) {
					setTextNodes(nodes, result.toString());
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			return;
		} else if (multi && value instanceof List<?>) {
			List<?> list = (List<?>) value;
			Object[][] array;
			// An empty list, or one that Utils.listToMatrix cannot turn into a matrix, is written
			// as its toString text, e.g. "[]".
			if (!list.isEmpty() && (array = Utils.listToMatrix(list)) != null) {
				if (!fillFromArray(nodes, array, context)) {
					setTextNodes(nodes, list.toString());
				}
			} else {
				setTextNodes(nodes, list.toString());
			}
			return;
		} else if (multi && value instanceof Seq) {
			Seq<?> seq = (Seq<?>) value;
			Object[][] array;
			if (!seq.isEmpty() && (array = Utils.seqToMatrix(seq)) != null) {
				if (!fillFromArray(nodes, array, context)) {
					setTextNodes(nodes, seq.toString());
				}
			} else {
				setTextNodes(nodes, seq.toString());
			}
			return;
		} else if (multi && value.getClass().isArray()) {
			Object[][] array;
			if ((array = Utils.arrayToMatrix(value)) != null) {
				if (!fillFromArray(nodes, array, context)) {
					setTextNodes(nodes, value.toString());
				}
			} else {
				setTextNodes(nodes, value.toString());
			}
			return;
		} else if (value instanceof URL || value instanceof URI) {
			replaceHyperlink(nodes, value.toString(), context);
			return;
		} else {
			setTextNodes(nodes, value.toString());
		}
	}


	/**
	 * Acts only for chart placeholders whose tag has merge-nulls or span-nulls; it flags the first
	 * table cell that XmlUtils.findFollowing reaches from the shape and marks the chart node
	 * changed.
	 */
	private void applyMergeFlags(ReplaceContext context) {
		if (placeholder.chartNode == null)
			return;
		boolean mergeNulls = template.hasArg("merge-nulls");
		boolean spanNulls = template.hasArg("span-nulls");
		if (!mergeNulls && !spanNulls) {
			return;
		}
		XmlElement target = XmlUtils.findFollowing(placeholder.shape, OoxmlTags.tableCell);
		if (mergeNulls && target != null) {
			target.setAttribute(OoxmlTags.hMergeAttr, "1");
			context.markChanged(placeholder.chartNode);
		}
		if (spanNulls && target != null) {
			target.setAttribute(OoxmlTags.vMergeAttr, "1");
			context.markChanged(placeholder.chartNode);
		}
	}

	private void setTextNodes(ArrayList<XmlElement> nodes, String str) {
		// A '\n' or a '\r' anywhere sends the value down the multi-line path; otherwise
		// replaceInRuns swaps the raw tag text within the runs.
		if (str.indexOf('\n') != -1 || str.indexOf('\r') != -1) {
			insertMultiline(nodes, str);
		} else {
			XmlUtils.replaceInRuns(nodes, template.raw, str, false, textBuffer);
		}
	}

	/**
	 * A lone ForwardingTemplateNode takes the whole string itself; otherwise the first line
	 * replaces the tag in place and each further line is inserted after the run, preceded by a
	 * line break element.
	 */
	private void insertMultiline(ArrayList<XmlElement> nodes, String string) {
		boolean oneNode = nodes.size() == 1;
		if (oneNode && (nodes.get(0) instanceof ForwardingTemplateNode)) {
			ForwardingTemplateNode template = (ForwardingTemplateNode) nodes.get(0);
			template.setTextValue(string);
			return;
		}

		XmlElement node = nodes.get(0);
		// text replaced by the first line: the tag and whatever follows it
		String replacedText = template.raw;
		String rightPadding = "";
		// Run texts are added to the buffer until it holds the full tag with text after it; e.g.
		// "Hi [[x]] there" gives replacedText "[[x]] there" and rightPadding " there", so the
		// trailing text is removed with the tag and appended again below.
		if (!oneNode) {
			textBuffer.setLength(0);
			for (int i = 0; i < nodes.size(); i++) {
				node = nodes.get(i);
				String text = node.text;
				textBuffer.append(text);
				int pos = textBuffer.indexOf(template.raw);
				if (pos != -1 && pos + template.raw.length() < textBuffer.length()) {
					replacedText = textBuffer.substring(pos);
					// one of tags is full, need to preserve what follows (right padding)
					rightPadding = textBuffer.substring(pos + template.raw.length());
					break;
				}
			}
		} else {
			String text = node.text;
			int pos = text.indexOf(template.raw);
			if (pos != -1 && pos + template.raw.length() < text.length()) {
				replacedText = text.substring(pos);
				// one of tags is full, need to preserve what follows (right padding)
				rightPadding = text.substring(pos + template.raw.length());
			}
		}

		// stripTrailingCr removes the '\r' left by "\r\n" endings on each line.
		List<String> lines = XmlUtils.splitLines(string);
		XmlUtils.replaceInRuns(nodes, replacedText, XmlUtils.stripTrailingCr(lines.get(0)), false, textBuffer);

		XmlElement current = node;

		Map<InternedKey, String> attrCache = null;
		XmlElement rPrCache = null;
		// When the text sits inside a drawing run, each new line gets its own run carrying the
		// original run's attributes and its rPr; otherwise bare text elements are inserted next to
		// the text node.
		if (OoxmlTags.drawingRun.equals(current.parent.name)) {
			current = current.parent;
			rPrCache = current.getChild(OoxmlTags.runProps);
			List<XmlElement.XmlAttribute> props = current.getAttributes();
			attrCache = new LinkedHashMap<>(props.size());
			for (XmlElement.XmlAttribute prop : props) {
				attrCache.put(prop.name, prop.value);
			}
		}

		for (int i = lines.size() - 1; i > 0; i--) {
			String line = XmlUtils.stripTrailingCr(lines.get(i));
			XmlElement brNode = new XmlElement(OoxmlTags.lineBreak, current.prefix);
			node = new XmlElement(OoxmlTags.drawingText, current.prefix);
			node.setText(line);
			if (attrCache != null) {
				XmlElement aNode = new XmlElement(OoxmlTags.drawingRun, current.prefix);
				for (Map.Entry<InternedKey, String> entry : attrCache.entrySet()) {
					aNode.setAttribute(entry.getKey(), entry.getValue());
				}
				if (rPrCache != null) {
					aNode.addChild(new XmlElement(rPrCache));
				}
				aNode.addChild(node);
				current.insertAfter(aNode);
				current.insertAfter(brNode);
			} else {
				current.insertAfter(node);
				current.insertAfter(brNode);
			}
		}

		// After the loop node is the text element created for index 1, or the original node when
		// there is just one line; the saved trailing text is appended to it.
		if (rightPadding.length() > 0) {
			textBuffer.setLength(0);
			textBuffer.append(node.text);
			textBuffer.append(rightPadding);
			node.text = textBuffer.toString();
			if (!nodes.contains(node))
				nodes.add(node);
			String text = node.text;
			// charAt(0) cannot fail here because rightPadding is non-empty; leading or trailing
			// whitespace gets xml:space="preserve" so it is kept.
			if (Character.isWhitespace(text.charAt(0))
					|| Character.isWhitespace(text.charAt(text.length() - 1))) {
				node.setAttribute(XmlUtils.xmlSpaceAttribute, "preserve");
			}
		}
	}

	/**
	 * Images can be placed only through a ForwardingTemplateNode named customImageElement; the tag
	 * text is erased and the image is registered under this part's path and the node's parent2.
	 */
	private void replaceImage(ArrayList<XmlElement> nodes, ImageInfo value, ReplaceContext context) {
		ForwardingTemplateNode node = nodes.get(0) instanceof ForwardingTemplateNode ? (ForwardingTemplateNode) nodes.get(0) : null;

		if (node == null || (!XmlUtils.customImageElement.equals(node.name))) {
			throw new UnsupportedOperationException("Templater only supports replacing images for presentations through Alt property of existing images");
		}

		XmlUtils.replaceInRuns(nodes, template.raw, "", false, textBuffer);
		context.putImage(partContext.path, node.parent2, value);

	}

	/**
	 * Climbs from the first run until it reaches a hlinkClick, a drawing run, or a node whose
	 * parent is a paragraph or hlinkClick.
	 */
	private void replaceHyperlink(ArrayList<XmlElement> nodes, String url, ReplaceContext context) {
		XmlElement placeholder = nodes.get(0);

		boolean oneRun = nodes.size() == 1 && placeholder instanceof ForwardingTemplateNode;

		while (!oneRun && placeholder.parent != null &&
				!OoxmlTags.hyperlinkClick.equals(placeholder.name) &&
				!OoxmlTags.drawingRun.equals(placeholder.name) &&
				!OoxmlTags.drawingParagraph.equals(placeholder.parent.name) &&
				!OoxmlTags.hyperlinkClick.equals(placeholder.parent.name)) {
			placeholder = placeholder.parent;
		}

		// Falls back to plain text when the tag is a single forwarding node, the climb hit the
		// root, or the text already sits inside a hyperlink.
		if (oneRun || placeholder.parent == null || OoxmlTags.hyperlinkClick.equals(placeholder.name) ||
				OoxmlTags.hyperlinkClick.equals(placeholder.parent.name)) {
			// unable to convert to link, fall back to plain text
			setTextNodes(nodes, url);
			return;
		}

		XmlUtils.replaceInRuns(nodes, template.raw, "", false, textBuffer);
		DocumentEntry document = partContext;
		// A new external hyperlink relationship is added to this part, and its id is what the
		// hlinkClick element will reference.
		String relId = context.opcPackage.nextRelationshipId(document.path);
		XmlElement entry = context.opcPackage.addRelationship(document.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", url, relId);
		entry.setAttribute(OpcPackage.targetModeAttribute, "External");

		// builds <a:r><a:rPr><a:hlinkClick r:id="..."/></a:rPr><a:t>url</a:t></a:r>

		XmlElement aRun = new XmlElement(OoxmlTags.drawingRun, "a");
		// If the climb ended on a run, the new run becomes its next sibling; otherwise it is
		// appended as a child of the node reached.
		if (OoxmlTags.drawingRun.equals(placeholder.name)) {
			placeholder.insertAfter(aRun);
		} else{
			placeholder.addChild(aRun);
		}

		// Declaring both prefixes on the new run lets "a" and "r" resolve wherever the run ends
		// up.
		aRun.setNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		aRun.setNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

		XmlElement rPrNode = new XmlElement(OoxmlTags.runProps, "a");
		aRun.addChild(rPrNode);

		XmlElement hlinkClick = new XmlElement(OoxmlTags.hyperlinkClick, "a");
		rPrNode.addChild(hlinkClick);
		hlinkClick.setAttribute(XmlUtils.relationshipId, relId);

		XmlElement aText = new XmlElement(OoxmlTags.drawingText, "a").withText(url);
		aRun.addChild(aText);
	}

	private void replaceElements(ArrayList<XmlElement> nodes, Element[] elements, ReplaceContext context) {
		XmlUtils.applyTemplaterXml(template, nodes, elements, structuralTags, OoxmlTags.cSld,
				template::hasArg, context.valueMap, textBuffer, context.opcPackage);

	}

	/**
	 * Same rules as replaceImage, but the value handed to the context is a DOM Document.
	 */
	private void replaceDocument(ArrayList<XmlElement> nodes, Document value, ReplaceContext context) {

		ForwardingTemplateNode node = nodes.get(0) instanceof ForwardingTemplateNode ? (ForwardingTemplateNode) nodes.get(0) : null;

		if (node == null || (!XmlUtils.customImageElement.equals(node.name))) {
			throw new UnsupportedOperationException("Templater only supports replacing images for presentations through Alt property of existing images");
		}

		XmlUtils.replaceInRuns(nodes, template.raw, "", false, textBuffer);
		context.putImage(partContext.path, node.parent2, value);
	}

	/**
	 * The next sibling is read before filling so the caller can keep walking the row; span
	 * attributes are set only when the unwrapped item is non-null, and a null item is written as
	 * empty text.
	 */
	private XmlElement fillCell(XmlElement currTableCell, ReplaceContext context, boolean mergeNulls, boolean spanNulls,
								 Object itemObj, Integer horSpan, Integer vertSpan) {
		XmlElement nextElem = currTableCell.getNextSibling();
		Object item;
		if ((item = Utils.unwrap(itemObj)) != null) {
			if (mergeNulls && horSpan != null) {
				currTableCell.setAttribute(OoxmlTags.gridSpanAttr, horSpan.toString());
			}

			if (spanNulls && vertSpan != null) {
				currTableCell.setAttribute(OoxmlTags.rowSpanAttr, vertSpan.toString());
			}
		}
		fillNodes(currTableCell.findDescendants(OoxmlTags.drawingText), item, context, false);
		return nextElem;
	}

	private boolean fillFromResultSet(ArrayList<XmlElement> nodes, ResultSet value, ReplaceContext context) throws SQLException {
		ResultSetMetaData metaData = value.getMetaData();
		// JDBC column indexes are 1-based, hence i + 1.
		String[] header = new String[metaData.getColumnCount()];
		for (int i = 0; i < header.length; i++) {
			String columnName = metaData.getColumnName(i + 1);
			header[i] = columnName;
		}

		boolean mergeNulls = placeholder.chartNode != null && template.hasArg("merge-nulls");
		boolean spanNulls = placeholder.chartNode != null && template.hasArg("span-nulls");

		CellAction action = (col0, tableRow, col0Index) -> {
			try {
				XmlElement currTableCell = col0;
				XmlElement tableRowNode = tableRow;
				// If any path segment equals "header" ignoring case, a copy of the template row is
				// inserted after it; the original row receives the column names and data starts in
				// the copy.
				if (Arrays.stream(path).anyMatch(s -> s.equalsIgnoreCase("header"))) {
					XmlElement headerRow = new XmlElement(tableRowNode);
					tableRowNode.insertAfter(headerRow);
					tableRowNode = headerRow;

					for (String headerCellItem : header) {
						fillNodes(currTableCell.findDescendants(OoxmlTags.drawingText), headerCellItem, context, false);
						currTableCell = currTableCell.getNextSibling();
					}
				}

				// The prototype is taken before any data is written, and each following row
				// inserts the current prototype and takes a fresh one from it, so every row starts
				// from the unfilled template.
				XmlElement tableRowPrototype = new XmlElement(tableRowNode);
				int rows = 0;
				boolean changed = false;
				while (value.next()) {
					if (rows != 0) {
						tableRowNode.insertAfter(tableRowPrototype);
						tableRowNode = tableRowPrototype;
						tableRowPrototype = new XmlElement(tableRowPrototype);
					}
					rows++;
					currTableCell = tableRowNode.getChildrenNamed(OoxmlTags.tableCell).get(col0Index);
					for (int j = 0; currTableCell != null && j < header.length; j++) {
						Object item = Utils.unwrap(value.getObject(j + 1));
						// Null values are written as "" and, with the matching args, flag the cell
						// hMerge or vMerge; no span counts are worked out here, unlike in
						// fillFromArray.
						if (item == null) {
							item = "";
							if (mergeNulls) {
								currTableCell.setAttribute(OoxmlTags.hMergeAttr, "1");
								changed = true;
							}
							if (spanNulls) {
								currTableCell.setAttribute(OoxmlTags.vMergeAttr, "1");
								changed = true;
							}
						}
						fillNodes(currTableCell.findDescendants(OoxmlTags.drawingText), item, context, false);

						currTableCell = currTableCell.getNextSibling();
					}

				}

				// With no result rows the data row is removed; a header row, if any, remains.
				if (rows == 0) {
					tableRowNode.remove();
				} else if (changed) {
					context.markChanged(this.placeholder.chartNode);
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		};
		return expandRows(nodes, header.length, action, context);
	}

	private boolean fillFromArray(ArrayList<XmlElement> nodes, Object[][] dataset, ReplaceContext context) {

		// The column count comes from the first row, and every row is then read up to that count.
		int rows = dataset.length;
		int columns = rows > 0 ? dataset[0].length : 0;
		boolean mergeNulls = placeholder.chartNode != null && template.hasArg("merge-nulls");
		boolean spanNulls = placeholder.chartNode != null && template.hasArg("span-nulls");

		CellAction action = (col0, tableRow, col0Index) -> {
			XmlElement tableCellNode = col0;
			XmlElement tableRowNode = tableRow;
			XmlElement currTableCell = tableCellNode;
			// rows - 1 copies of the template row are inserted before any filling, so the vertical
			// span logic can reach the rows below through getNextSibling.
			for (int r = 1; r < rows; r++) {
				// copy row to replace cells
				XmlElement row = new XmlElement(tableRowNode);
				tableRowNode.insertAfter(row);
			}

			if (rows == 0) {
				tableRowNode.remove();
			}

			Integer[] rowSpans = new Integer[columns];
			for (int r = 0; r < rows; r++) {
				Object[] rowData = dataset[r];
				ArrayList<XmlElement> tableCells = tableRowNode.getChildrenNamed(OoxmlTags.tableCell);
				currTableCell = tableCells.get(col0Index);

				for (int c = 0; c < columns; c++) {
					Object item = Utils.unwrap(rowData[c]);
					Integer horSpan = null;
					// Horizontal merge: for row [A, null, null, B], column 0 gets gridSpan 3 and
					// cells 1 and 2 get hMerge="1"; those null cells are not span starts and are
					// filled with "".
					if (mergeNulls && (item != null || c == 0) && c + 1 < columns && Utils.unwrap(rowData[c + 1]) == null) {
						item = item == null ? "" : item;
						horSpan = 2;
						tableCells.get(col0Index + c + 1).setAttribute(OoxmlTags.hMergeAttr, "1");
						for (int k = c + 2; k < columns; k++) {
							Object nextItem = Utils.unwrap(rowData[k]);
							if (nextItem != null) {
								break;
							}
							horSpan++;
							tableCells.get(col0Index + k).setAttribute(OoxmlTags.hMergeAttr, "1");
						}
					}

					Integer vertSpan = null;
					// Vertical merge works the same way down a column: [X, null, Y] gives row 0
					// rowSpan 2 and the cell below vMerge="1".
					if (spanNulls && (item != null || r == 0) && r + 1 < rows && Utils.unwrap(dataset[r + 1][c]) == null) {
						vertSpan = 2;
						item = item == null ? "" : item;
						XmlElement spanNode = tableRowNode.getNextSibling();
						spanNode.getChildrenNamed(OoxmlTags.tableCell).get(col0Index + c).setAttribute(OoxmlTags.vMergeAttr, "1");
						for (int k = r + 2; k < rows; k++) {
							Object nextItem = Utils.unwrap(dataset[k][c]);
							if (nextItem != null) {
								break;
							}
							vertSpan++;
							spanNode = spanNode.getNextSibling();
							spanNode.getChildrenNamed(OoxmlTags.tableCell).get(col0Index + c).setAttribute(OoxmlTags.vMergeAttr, "1");
						}
					}

					rowSpans[c] = vertSpan;
					currTableCell = fillCell(currTableCell, context, mergeNulls, spanNulls, item, horSpan, vertSpan);
				}
				// Moves to the next pre-inserted copy of the row.
				tableRowNode = tableRowNode.getNextSibling();
			}
		};
		return expandRows(nodes, columns, action, context);
	}
	/**
	 * Returns false, so the caller writes the value as text, when there are no columns, no
	 * following cell, row, table or tblGrid, or the grid column width is missing or not numeric;
	 * every one of these checks runs before the tree is changed.
	 */
	private static boolean expandRows(ArrayList<XmlElement> nodes, int columns, CellAction action,
									  ReplaceContext context) {
		if (columns == 0) {
			return false;
		}

		XmlElement currTableCell = XmlUtils.findFollowing(nodes.get(0), OoxmlTags.tableCell);
		XmlElement findTableRow = XmlUtils.findFollowing(nodes.get(0), OoxmlTags.tableRow);
		XmlElement findTable = findTableRow != null ? XmlUtils.findFollowing(findTableRow, OoxmlTags.table) : null;
		if (currTableCell == null
				|| findTableRow == null
				|| findTable == null) {
			return false;
		}

		XmlElement tableGridNode = findTable.getChild(OoxmlTags.tableGrid);
		if (tableGridNode == null) {
			return false;
		}

		ArrayList<XmlElement> gridNodes = findTableRow.getChildrenNamed(OoxmlTags.tableCell);
		ArrayList<XmlElement> colNodes = tableGridNode.getChildren();
		// For example, 3 cells, 3 grid columns and a 4-column value give diff 4: the template
		// column's width is divided by 4 (truncated) and 3 copies are inserted after it.
		int diff = gridNodes.size() + columns - colNodes.size();

		// Adjust widths
		int col0Index = gridNodes.indexOf(currTableCell);
		XmlElement col0 = colNodes.get(col0Index);

		String width = col0.getAttributeValue(OoxmlTags.widthAttr);
		if (width.isEmpty()) {
			return false;
		}

		double widthDbl;
		try {
			widthDbl = Double.parseDouble(width);
		} catch (NumberFormatException e) {
			return false;
		}
		col0.setAttribute(OoxmlTags.widthAttr, Integer.toString((int) (widthDbl / diff)));

		// Adjust Grid
		XmlElement col00 = col0;
		// The copies are made from col0 after its width has been reduced, so every new grid column
		// has the divided width; each one is registered with the context.
		for (int j = 1; j < diff; j++) {
			XmlElement newNode = new XmlElement(col00);
			col0.insertAfter(newNode);
			context.addNode(newNode);
		}

		for (int j = 1; j < columns; j++) {
			// columns - 1 copies of the template cell are inserted before the action fills
			// anything.
			currTableCell.insertAfter(new XmlElement(currTableCell));
		}

		context.markChanged(findTable);

		action.process(currTableCell, findTableRow, col0Index);

		return true;
	}

	interface CellAction {
		void process(XmlElement col0, XmlElement tableRow, int col0Index);
	}

	/**
	 * True if any run held by this replacer is in the given set.
	 */
	public boolean intersects(HashSet<XmlElement> xmlElements) {
		for (XmlElement node: nodes) {
			if (xmlElements.contains(node)) return true;
		}
		return false;
	}

	/**
	 * The first loop finds the run in which the cumulative text length passes template.start; for
	 * texts "ab", "[[x", "]]" with start 2, that is the run at index 1.
	 */
	public static PlaceholderReplacer create(ParsedTag template, ArrayList<XmlElement> nodes, DocumentEntry part,
											 String[] path, StringBuilder textBuffer, ShapeContext.PartKind chartKind) {
		// expand to include full tag
		int i = -1;
		int len = 0;
		for (int j = 0; j < nodes.size(); j++) {
			i++;
			XmlElement node = nodes.get(j);
			String text = node.text;
			len += text.length();
			if (len > template.start) {
				// reached starting point
				break;
			}
		}
		int tagIndex = 0;
		int foundIndex = template.tag.length() - 1;
		XmlElement node = nodes.get(i++);
		ArrayList<XmlElement> list = node.getSelfList();
		int linkStart = node.text.indexOf(template.tag);
		// Scans forward, pulling further runs into the list, until two closer characters have been
		// counted; a closer counts only when the tag spans several runs or it lies after the tag's
		// start in the first run, and the XmlUtils.charAtOffset test passes. If the runs end
		// first, nodes.get throws.
		while (tagIndex < 2) {
			if (node == null) {
				node = nodes.get(i++);
				list.add(node);
			}
			String newText = node.text;
			if (newText.length() > foundIndex) {
				int len2 = newText.length();
				boolean spannedNodes = list.size() > 1;
				for (; foundIndex < len2; foundIndex++) {
					if (newText.charAt(foundIndex) == template.closer && (spannedNodes || linkStart >= 0 && linkStart < foundIndex)
							&& XmlUtils.charAtOffset(list, foundIndex) != 92
					) {
						tagIndex++;
					}
				}
			}
			foundIndex = 0;
			node = null;
		}

		// The shape context is anchored on the forwarding node's parent2 when there is one,
		// otherwise on the first run.
		XmlElement fNode = list.get(0);
		ForwardingTemplateNode tNode = fNode instanceof ForwardingTemplateNode ? ((ForwardingTemplateNode) fNode) : null;

		ShapeContext shape = new ShapeContext(tNode == null ? fNode : tNode.parent2, path, tNode, chartKind);
		return new PlaceholderReplacer(template, shape, list, part, textBuffer);

	}

}
