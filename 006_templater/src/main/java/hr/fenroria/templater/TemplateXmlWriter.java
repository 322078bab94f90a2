/*
 * Keeps a workbook's shared text table in memory and writes it back out as XML. The constructor
 * loads each row of the shared entries into values, either as unescaped strings or as node
 * references, and installs writeArchiveEntry as the writer for those entries. Cell setters turn
 * inserted objects into text or spreadsheet serial numbers, reuse or append table slots, and point
 * cells at them through their depth index. The row-writing methods copy rich content into new
 * rows. flushChanges updates the root's count attributes from valueCount, and the buffer and
 * singleNodeList scratch objects are shared by every method, so calls must not overlap.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

final class TemplateXmlWriter {

	private final TemplatePackage engine;

	private final ArchiveEntry rootNode;
	private final String rootName;

	/**
	 * Set by every valueToText call so that flushChanges rewrites the count attributes even when
	 * no slot was added.
	 */
	private boolean dirty;

	/**
	 * Cache for renderValue, keyed by CachedTag.hash of a node list's text parts; on a hash clash
	 * the entry is kept and the colliding text is rebuilt uncached.
	 */
	private final HashMap<Integer, CachedTag> cacheById;
	/**
	 * Maps a plain text to its slot in values so that equal texts share one slot; it only holds
	 * texts added by setCellValue and setCellRaw, not those loaded in the constructor.
	 */
	private final HashMap<String, Integer> indexByText;

	/**
	 * Scratch builder reused by nearly every method and passed to ElementUtil; anything read from
	 * it must be turned into a String before the next call reuses it.
	 */
	final StringBuilder buffer;
	/**
	 * Ten chars hold the digits of any non-negative int, which is what formatIndex writes into it.
	 */
	private final char[] charBuffer;

	private final Map<String, Fragment> fragments;

	/**
	 * Each slot is either a String, already unescaped, or a NodeRef to a rich row; a cell's depth
	 * is an index into this list.
	 */
	final ArrayList<Object> values;
	/**
	 * Tracks values.size() as slots are appended; lastValueCount is the count at the last flush,
	 * so flushChanges can skip work when nothing changed.
	 */
	private int valueCount;
	private int lastValueCount;

	/**
	 * One-slot list reused to pass a single node to ElementUtil methods that take lists, so no new
	 * list is made per call.
	 */
	private final ArrayList<TemplateNode> singleNodeList;

	private final String rootElement;
	private final String rowElement;
	private final String cellElement;

	private final TimeZone timeZone;
	private final int dstSavings;
	/**
	 * Both offsets are negated getTime() values of the deprecated Date(year, month, day)
	 * constructor in the default zone, so adding one to an epoch-millisecond value gives
	 * milliseconds since that local moment.
	 */
	private final long epochOffsetMs;
	private final long epochOffsetDstMs;

	private static final XmlName emptyTag;
	private static final XmlName rootTag;

	public TemplateXmlWriter(TemplatePackage pkg, Function<String, ArrayList<ArchiveEntry>> sharedGetter, Map<String, Fragment> frags) {
		dirty = false;
		cacheById = new HashMap<>();
		indexByText = new HashMap<>();
		buffer = new StringBuilder(4096);
		charBuffer = new char[10];
		engine = pkg;
		fragments = frags;
		values = new ArrayList<>(0);
		singleNodeList = new ArrayList<>(1);
		singleNodeList.add(null);

		ArchiveEntry sharedRoot = null;
		// When several entries come back, each one gets a writer, but only the last one becomes
		// rootNode.
		ArrayList<ArchiveEntry> sharedSheets = sharedGetter.apply(decodeString(-18117, 20460));
		for (var sharedRootNode_ : sharedSheets) {
			sharedRoot = sharedRootNode_;
			sharedRootNode_.setWriter((output, temp, factory, ct) -> writeArchiveEntry(sharedRootNode_, output, temp, factory, ct));

			ArrayList<TemplateNode> children = sharedRootNode_.getDocument().getChildren();
			values.ensureCapacity(children.size());
			// Only rowTag children become slots, so their order here fixes the index each cell's
			// depth refers to.
			for (TemplateNode child_ : children) {
				if (TemplateNames.rowTag.equals(child_.name)) {
					TemplateNode first = child_.firstChild();
					if (first == null) {
						// A row with no children keeps its own text as the value.
						values.add(unescapeHex(child_.text, buffer));
					} else if (first == child_.lastChild() && !first.hasAttributes()) {
						// a single plain child is stored as its text
						values.add(unescapeHex(first.text, buffer));
					} else {
						// Anything richer, with several children or attributes, is kept as a
						// reference to the row node.
						values.add(new NodeRef(child_));
					}
				}
			}
		}

		rootNode = sharedRoot;
		// With no shared entry, rootNode stays null and the element names are empty; writeCell
		// then processes content in place instead of appending rows.
		rootName = (sharedRoot != null) ? sharedRoot.getPrefix() : "";
		rootElement = (sharedRoot != null) ? sharedRoot.getQualifiedName(rootTag) : "";
		rowElement = (sharedRoot != null) ? sharedRoot.getQualifiedName(TemplateNames.rowTag) : "";
		cellElement = (sharedRoot != null) ? sharedRoot.getQualifiedName(TemplateNames.cellTag) : "";
		valueCount = values.size();
		lastValueCount = valueCount;

		timeZone = TimeZone.getDefault();
		dstSavings = timeZone.getDSTSavings();
		// Epoch offset without DST correction; dateToText adds the current DST saving itself.
		epochOffsetMs = -new Date(0, 0, -1).getTime();
		// Offset two hours earlier than epochOffsetMs, plus the zone's DST saving; sqlDateToText
		// uses it to count whole days, and isPlainValue uses it to test java.sql.Date values.
		epochOffsetDstMs = -new Date(0, 0, -1, -2, 0).getTime() + dstSavings;
	}

	/**
	 * Streams the whole table in values order: string slots become a row with one cell holding the
	 * re-escaped text, and NodeRef slots write their stored node. Output goes through temp, which
	 * is flushed to output every 1024 values and copied at the end. IO failures are rethrown
	 * unchecked, and stream failures are wrapped in RuntimeException.
	 */
	private void writeArchiveEntry(ArchiveEntry entry, OutputStream output, ByteBuffer temp, XMLOutputFactory factory, DocumentFactory.CancellationToken ct) {
		try {
			XMLStreamWriter writer = factory.createXMLStreamWriter(temp, decodeString(-18113, 28516));
			writer.writeStartDocument(decodeString(-18135, -20816), decodeString(-18121, 6762));
			writer.writeStartElement(rootElement);
			entry.getDocument().writeAttributes(writer);
			int counter = 0;
			for (var value_ : values) {
				if (value_ instanceof String) {
					writer.writeStartElement(rowElement);
					writer.writeStartElement(cellElement);
					String text_ = escapeUnderscores((String)value_, buffer);
					// Text with leading or trailing whitespace gets an extra attribute on the
					// cell; text that is empty or trimmed is written without it.
					if (text_.length() > 0 && (Character.isWhitespace(text_.charAt(0)) || Character.isWhitespace(text_.charAt(text_.length() - 1)))) {
						writer.writeAttribute(decodeString(-18119, 28590), decodeString(-18124, 4321));
					}
					writer.writeCharacters(text_);
					writer.writeEndElement();
					writer.writeEndElement();
				} else {
					((NodeRef)value_).node.write(writer, ct, temp, temp);
				}
				counter++;
				// Every 1024 values the writer checks for cancellation and moves buffered bytes to
				// output, which keeps memory bounded for large tables.
				if (counter == (1024)) {
					counter = 0;
					ct.throwIfCancellationRequested();
					temp.flushTo(writer, output);
				}
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
			// After close, whatever remains in temp since the last periodic flush is copied to
			// output.
			temp.copyTo(output);
		} catch (IOException err) {
			throw new UncheckedIOException(err);
		} catch (XMLStreamException err) {
			throw new RuntimeException(err);
		}
	}

	/**
	 * Formats a non-negative index without the JDK number-to-text path, using the ten-char scratch
	 * array.
	 */
	public final String formatIndex(int index) {
		int charCount = EmptyArrays.formatInt(0, charBuffer, index);
		return new String(charBuffer, 0, charCount);
	}

	/**
	 * Concatenates the text of every node under node in traversal order, then unescapes the
	 * result; buffer.toString() copies the text first, so unescapeHex may reuse buffer.
	 */
	public final String collectText(TemplateNode node) {
		buffer.setLength(0);
		node.forEachNode(child_ -> buffer.append(child_.text));
		return unescapeHex(buffer.toString(), buffer);
	}

	/**
	 * Resolution order: an inline name wins, then rich thirdNode content, then the shared slot at
	 * depth, then firstNode's text, and otherwise an empty string.
	 */
	public final String resolveText(TemplateNode2 cell) {
		if (cell.name != null) {
			return cell.name;
		} else if (cell.thirdNode != null) {
			return collectText(cell.thirdNode);
		} else if (cell.depth >= 0) {
			return renderValue(cell.depth);
		} else if (cell.firstNode != null) {
			return unescapeHex(cell.firstNode.text, buffer);
		} else {
			return "";
		}
	}

	public final String resolveTextFlagged(TemplateNode2 cell, boolean[] rawOut) {
		// rawOut[0] reports whether the cell has no keyValue or an empty one; the text is resolved
		// exactly as in resolveText.
		rawOut[0] = (cell.keyValue == null || "".equals(cell.keyValue));
		if (cell.name != null) {
			return cell.name;
		} else if (cell.thirdNode != null) {
			return collectText(cell.thirdNode);
		} else if (cell.depth >= 0) {
			return renderValue(cell.depth);
		} else if (cell.firstNode != null) {
			return unescapeHex(cell.firstNode.text, buffer);
		} else {
			return "";
		}
	}

	/**
	 * Returns the text of slot depth. For a NodeRef it joins the texts of its text nodes and
	 * caches the result on the NodeRef and in cacheById, so repeated reads and identical node
	 * lists cost one hash lookup.
	 */
	private String renderValue(int depth) {
		var value_ = values.get(depth);

		// string values are stored already unescaped
		if (value_ instanceof String) {
			return (String)value_;
		}
		NodeRef nodes = (NodeRef)value_;

		if (nodes.cached != null) {
			return nodes.cached.text;
		}

		ArrayList<TemplateNode> children = nodes.getTextNodes();

		String[] textParts = new String[children.size()];
		for (int i = 0; i < children.size(); i++) {
			textParts[i] = children.get(i).text;
		}
		int localHash = CachedTag.hash(textParts);
		var value2 = cacheById.get(localHash);
		if (value2 != null) {
			// A hash hit with different parts is a collision: the text is built and unescaped each
			// time and not cached, so the existing cache entry stays intact.
			if (value2.matches(textParts)) {
				nodes.cached = value2;
				return value2.text;
			} else {
				buffer.setLength(0);
				for (String part_ : textParts) {
					buffer.append(part_);
				}
				return unescapeHex(buffer.toString(), buffer);
			}
		} else {
			CachedTag cached = new CachedTag(textParts, buffer);
			nodes.cached = cached;
			cacheById.put(localHash, cached);
			return cached.text;
		}
	}

	/**
	 * Replaces xpath with the text of value inside node only; no table slot is touched.
	 */
	public final void setNodeValue(TemplateNode node, String xpath, Object value) {
		String newValue = valueToText(value);
		singleNodeList.set(0, node);
		ElementUtil.replaceInNodes(singleNodeList, xpath, newValue, false, buffer);
	}

	/**
	 * Substitutes the text of value for xpath in whatever the cell holds. Non-finite doubles and
	 * floats use a fixed text. Rich content is edited in place, shared slots are copied or
	 * re-registered, and inline names are re-registered in the table. exists2 and exists mean the
	 * placeholder was the cell's whole text.
	 */
	public final void setCellValue(TemplateNode2 cell, String xpath, Object value) {
		boolean plainValue = isPlainValue(value);
		boolean nan = !plainValue && isNonFiniteNumber(value);
		String newValue = (nan) ? decodeString(-18130, -1340) : valueToText(value);
		// For rich content, both the placeholder and the value are re-escaped to match the escaped
		// form stored in the text nodes.
		if (cell.thirdNode != null) {
			String xpathClean = escapeUnderscores(xpath, buffer);
			String valueClean = escapeUnderscores(newValue, buffer);
			ElementUtil.replaceInNodes(cell.thirdNode.findChildren(TemplateNames.textName), xpathClean, valueClean, false, buffer);
		} else if (cell.keyValue != null && cell.depth >= 0 && cell.depth < values.size()) {
			boolean exists2 = xpath.equals(cell.name);
			// The whole cell was the placeholder and the value is a boolean, so the cell becomes
			// an inline value with no slot.
			if (exists2 && value instanceof Boolean) {
				cell.name = (((Boolean)value) ? "" : "");
				cell.depth = -1;
				cell.keyValue = "";
			} else if (exists2 && !plainValue) {
				cell.keyValue = (nan) ? "" : null;
				cell.name = newValue;
				cell.depth = -1;
			} else if (exists2 && newValue.isEmpty()) {
				// resulting string is empty
				cell.keyValue = null;
				cell.firstNode = null;
				cell.name = null;
				cell.depth = -1;
			} else if (cell.name != null) {
				cell.name = ElementUtil.replaceInText(cell.name, xpath, newValue, buffer);
				if ((nan && exists2) || (!plainValue && !nan && exists2)) {
					cell.depth = -1;
					return;
				}
				// After substitution, the new text reuses an existing slot when indexByText knows
				// it; otherwise it is appended at index valueCount.
				int valueIndex;
				if (indexByText.containsKey(cell.name)) {
					cell.depth = indexByText.get(cell.name);
				} else {
					valueIndex = valueCount;
					indexByText.put(cell.name, valueIndex);
					values.add(cell.name);
					valueCount++;
					cell.depth = valueIndex;
				}
			} else {
				// replace inside a copy of the shared nodes and register the copy as a new value
				String xpathClean = escapeUnderscores(xpath, buffer);
				NodeRef value2 = (NodeRef)values.get(cell.depth);
				NodeRef copy = new NodeRef(new TemplateNode(value2.node));
				ArrayList<TemplateNode> sourceList = copy.getTextNodes();
				ElementUtil.replaceInNodes(sourceList, xpathClean, escapeUnderscores(newValue, buffer), false, buffer);
				for (int i = sourceList.size() - 1; i >= 0; i--) {
					TemplateNode child_ = sourceList.get(i);
					buffer.setLength(0);
					child_.forEachNode(node_ -> buffer.append(node_.text));
					if (buffer.length() == 0) {
						child_.parent.detach();
					}
				}
				values.add(copy);
				cell.depth = valueCount;
				valueCount++;
			}
		} else if (cell.name != null) {
			final boolean exists = cell.name.equals(xpath);
			cell.name = ElementUtil.replaceInText(cell.name, xpath, newValue, buffer);
			// Reduces to: register when the placeholder was only part of the text, or when the
			// value is plain; a non-plain value that filled the whole text stays inline with depth
			// -1.
			if ((!nan || !exists) && (plainValue || nan || !exists)) {
				int valueIndex = -1;
				if (indexByText.containsKey(cell.name)) {
					cell.depth = indexByText.get(cell.name);
				} else {
					valueIndex = valueCount;
					indexByText.put(cell.name, valueIndex);
					values.add(cell.name);
					valueCount++;
					cell.depth = valueIndex;
				}
				return;
			}
			cell.depth = -1;
		} else {
			// firstNode is copied before editing so that any node it was shared with keeps its old
			// text.
			cell.firstNode = new TemplateNode(cell.firstNode);
			singleNodeList.set(0, cell.firstNode);
			ElementUtil.replaceInNodes(singleNodeList, xpath, newValue, false, buffer);
		}
	}
	
	/**
	 * Sets the whole cell to value with no placeholder. Plain values go into the cell's text child
	 * when keyValue matches a fixed marker, or else are registered as shared text; an empty plain
	 * result clears the cell. Booleans and other non-plain values become inline text with no slot.
	 */
	public final void setCellRaw(TemplateNode2 cell, Object value) {
		boolean plainValue = isPlainValue(value);
		boolean nan = !plainValue && isNonFiniteNumber(value);
		String newValue = (nan) ? decodeString(-18118, -11586) : valueToText(value);
		TemplateNode textNode = (decodeString(-18125, -7574).equals(cell.keyValue)) ? cell.thirdNode : null;
		if (plainValue) {
			if (textNode != null) {
				TemplateNode dltNode = textNode.findChild(TemplateNames.textName);
				if (dltNode != null) {
					dltNode.text = newValue;
				} else {
					// No text child exists yet, so one is created with the parent's prefix.
					textNode.appendChild(new TemplateNode(TemplateNames.textName, textNode.prefix).withText(newValue));
				}
			} else if (newValue.isEmpty()) {
				// resulting string is empty
				cell.keyValue = null;
				cell.firstNode = null;
				cell.name = null;
				cell.depth = -1;
			} else {
				cell.keyValue = "";
				cell.name = newValue;
				int valueIndex = -1;
				if (indexByText.containsKey(cell.name)) {
					cell.depth = indexByText.get(cell.name);
				} else {
					valueIndex = valueCount;
					indexByText.put(cell.name, valueIndex);
					values.add(cell.name);
					valueCount++;
					cell.depth = valueIndex;
				}
			}
		} else if (value instanceof Boolean) {
			cell.keyValue = "";
			cell.name = (((Boolean)value) ? "" : "");
			cell.depth = -1;
			cell.firstNode = null;
			cell.thirdNode = null;
		} else {
			cell.keyValue = (nan) ? "" : null;
			cell.name = newValue;
			cell.depth = -1;
			cell.firstNode = null;
			cell.thirdNode = null;
		}
	}

	/**
	 * Builds a fresh secondNode holding the cell's text with value removed, then clears name,
	 * firstNode and thirdNode so that only secondNode remains. With a keyValue only the first
	 * occurrence of value is cut out, and if value equals the whole text the result is empty;
	 * without one, ElementUtil replaces value with "".
	 */
	public final void removeText(TemplateNode2 cell, String value) {
		cell.secondNode = new TemplateNode(TemplateNames.textTag, rootName);
		String text;
		if (cell.keyValue != null) {
			if (cell.thirdNode != null) {
				text = collectText(cell.thirdNode);
			} else if (cell.name != null) {
				text = cell.name;
			} else {
				text = renderValue(cell.depth);
			}
			cell.keyValue = null;
			if (value.equals(text)) {
				cell.secondNode.text = "";
			} else {
				int index = text.indexOf(value);
				cell.secondNode.setText(text.substring(0, index) + text.substring(index + value.length()));
			}
		} else {
			cell.secondNode.text = resolveText(cell);
			singleNodeList.set(0, cell.secondNode);
			ElementUtil.replaceInNodes(singleNodeList, value, "", false, buffer);
		}
		cell.name = null;
		cell.firstNode = null;
		cell.thirdNode = null;
	}
	
	/**
	 * Appends a new row to the root document shaped as wrapper then value holding text, runs tag
	 * processing on that value node and registers the row as a new slot.
	 */
	private void writeTagValue(String text, Token _rand, Element[] prms) {
		TemplateNode rowTag = rootNode.getDocument().appendElement(TemplateNames.rowTag, rootName);
		TemplateNode cellTag = new TemplateNode(TemplateNames.wrapperTag, rootName);
		TemplateNode textTag = new TemplateNode(TemplateNames.valueTag, rootName);
		textTag.text = text;
		rowTag.appendChild(cellTag);
		cellTag.appendChild(textTag);
		singleNodeList.set(0, textTag);
		writeNodeList(singleNodeList, rowTag, _rand, prms);
	}
	
	/**
	 * Appends a new row holding copies of node's children. A lone child that isn't a wrapper is
	 * put inside a new wrapper, so the row always has the wrapper level that writeNodeList
	 * normalizes.
	 */
	private void writeNodeWithElements(TemplateNode node, Token _rand, Element[] prms) {
		TemplateNode rowTag = rootNode.getDocument().appendElement(TemplateNames.rowTag, rootName);
		
		ArrayList<TemplateNode> children = node.getChildren();
		TemplateNode insertNode = rowTag;
		if (children.size() == 1 && !TemplateNames.wrapperTag.equals(children.get(0).name)) {
			TemplateNode cellTag = new TemplateNode(TemplateNames.wrapperTag, rootName);
			rowTag.appendChild(cellTag);
			insertNode = cellTag;
		}

		for (TemplateNode child : children) {
			insertNode.appendChild(new TemplateNode(child));
		}
		ArrayList<TemplateNode> insertNodes = insertNode.getChildren();
		writeNodeList(insertNodes, rowTag, _rand, prms);
	}
	
	/**
	 * Runs template tag processing on nodes, then normalizes the row in place and appends it as a
	 * NodeRef slot. The NodeRef is made before normalizing but refers to rowTag itself, so it sees
	 * every change. Afterwards the row is never empty, and each wrapper holds at most one value
	 * tag.
	 */
	private void writeNodeList(ArrayList<TemplateNode> nodes, TemplateNode rowTag, Token randomSource, Element[] prms) {
		ElementUtil.processTags(randomSource, nodes,
			prms, nullLiterals, TemplateNames.rowTag, nodeName_ -> randomSource.resolve(nodeName_),
			fragments, buffer, engine);
		
		NodeRef refs = new NodeRef(rowTag);
		ArrayList<TemplateNode> children = rowTag.getChildren();
		if (children.isEmpty()) {
			rowTag.appendChild(new TemplateNode(TemplateNames.valueTag, rootName));
		} else {
			for (int i = 0; i < children.size(); i++) {
				TemplateNode cellTag = children.get(i);
				// A bare value tag beside other children is swapped for a wrapper that holds a
				// copy of it, so the row's children stay uniform.
				if (TemplateNames.valueTag.equals(cellTag.name) && children.size() > 1) {
					// wrap text node into wrapper tag
					TemplateNode valueNode = new TemplateNode(TemplateNames.wrapperTag, rootName);
					valueNode.appendChild(new TemplateNode(cellTag));
					cellTag.insertBefore(valueNode);
					cellTag.detach();
				}
				if (TemplateNames.wrapperTag.equals(cellTag.name)) {

					ArrayList<TemplateNode> textNodes = cellTag.findChildren(TemplateNames.valueTag);
					// Splits a wrapper with several value tags into consecutive wrappers with one
					// each. Copies are made after the detach and inserted right after cellTag from
					// the last value down, so values A, B, C end up as wrapper(A), copy(B),
					// copy(C) in order.
					if (textNodes.size() > 1) {
						for (int j = 0; j < textNodes.size(); j++) {
							textNodes.get(j).detach();
						}
						for (int j = textNodes.size() - 1; j > 0; j--) {
							TemplateNode cell = new TemplateNode(cellTag);
							cell.appendChild(new TemplateNode(textNodes.get(j)));
							cellTag.insertAfter(cell);
						}
						cellTag.appendChild(new TemplateNode(textNodes.get(0)));
					}
				}
			}
		}
		values.add(refs);
		valueCount++;
	}

	/**
	 * Turns the target's content into a new row slot, from its inline name, its shared slot or its
	 * rich thirdNode, then points target at that slot (valueCount - 1) and clears its inline
	 * parts. Without a root entry, thirdNode content goes to writeCell and the target is left as
	 * it was; a target with none of these throws.
	 */
	public final void writeRows(Token _rand, TemplateNode2 target, Element[] prms) {
		if (target.name != null) {
			writeTagValue(target.name, _rand, prms);
		} else if (target.depth >= 0 && target.depth < values.size()) {
			var value_ = values.get(target.depth);
			if (value_ instanceof NodeRef) {
				NodeRef nodes = (NodeRef)value_;
				writeNodeWithElements(nodes.node, _rand, prms);
			} else {
				String nodeText = (value_ != null) ? value_.toString() : "";
				writeTagValue(nodeText, _rand, prms);
			}
		} else if (target.thirdNode != null && rootNode != null) {
			writeNodeWithElements(target.thirdNode, _rand, prms);
		} else if (target.thirdNode != null) {
			writeCell(_rand, target.thirdNode, prms);
			return;
		} else {
			throw new UnsupportedOperationException(new StringBuilder(decodeString(-18127, 28327)).append(target.describe()).toString());
		}
		target.thirdNode = null;
		target.depth = valueCount - 1;
		target.name = null;
		target.keyValue = "";
	}

	/**
	 * With a root entry, the cell's content is copied into a new table row, and the parent keeps
	 * only the new slot index as text plus an attribute and loses all its children. Without one,
	 * tags are processed in place under the cell.
	 */
	public final void writeCell(Token _rand, TemplateNode cell, Element[] prms) {
		TemplateNode parent = cell.parent;
		if (rootNode != null) {
			// move the content into the shared list and keep only its index in the cell
			writeNodeWithElements(cell, _rand, prms);
			parent.text = Integer.toString(valueCount - 1);
			parent.setAttribute(TemplateNames.cellTag, "");
			for (; parent.firstChild() != null;) {
				parent.firstChild().detach();
			}
		} else {
			ElementUtil.processTags(_rand, cell.getChildren(),
					prms, nullLiterals, TemplateNames.cellsTag, t_ -> _rand.resolve(t_),
					fragments, buffer, engine);
		}
	}

	/**
	 * Writes valueCount into two attributes of the root document. It is skipped when no value text
	 * was produced since the last flush and the count is unchanged.
	 */
	public final void flushChanges() {
		if (!dirty && lastValueCount == valueCount) {
			return;
		}
		if (rootNode != null) {
			TemplateNode sstFile = rootNode.getDocument();
			sstFile.setAttribute(TemplateNames.formulaTag, Integer.toString(valueCount));
			sstFile.setAttribute(emptyTag, Integer.toString(valueCount));
		}
		dirty = false;
		lastValueCount = valueCount;
	}
	
	/**
	 * Converts to fractional days since the epoch offset, adding the DST saving when the date
	 * falls in daylight time. Serials above 60 are kept, those in (0, 60] are lowered by one, and
	 * zero or less gives "", which makes valueToText fall back to toString; for example 30.5
	 * becomes "29.5".
	 */
	private String dateToText(Date date) {
		int dst = (timeZone.inDaylightTime(date)) ? dstSavings : 0;
		double serialDate = date.getTime() + epochOffsetMs + dst;
		serialDate = serialDate / 86400000d;
		if (serialDate > 60.0) {
			return Double.toString(serialDate);
		}
		return (serialDate > 0d) ? Double.toString(serialDate - 1d) : "";
	}
	
	/**
	 * Years before 1900 give "" so that the caller falls back to ISO text; later ones go through
	 * dateToText using their instant.
	 */
	private String offsetDateTimeToText(OffsetDateTime date) {
		if (date.getYear() >= 1900) {
			Date converted = new Date(date.toInstant().toEpochMilli());
			return dateToText(converted);
		}
		return "";
	}
	
	private String zonedDateTimeToText(ZonedDateTime date) {
		if (date.getYear() >= 1900) {
			Date converted = new Date(date.toInstant().toEpochMilli());
			return dateToText(converted);
		}
		return "";
	}
	
	/**
	 * The local time is placed in the system default zone before conversion, so the serial follows
	 * the machine's zone.
	 */
	private String localDateTimeToText(LocalDateTime localDate) {
		if (localDate.getYear() >= 1900) {
			ZonedDateTime date = localDate.atZone(ZoneId.systemDefault());
			return zonedDateTimeToText(date);
		}
		return "";
	}
	
	private String sqlDateToText(java.sql.Date date) {
		// whole days since the spreadsheet epoch
		int serialDate = (int)((date.getTime() + epochOffsetDstMs) / 86400000L);
		return (serialDate > 60) ? formatIndex(serialDate) : ((serialDate > 0) ? formatIndex(serialDate - 1) : "");
	}
	
	private String localDateToText(LocalDate localDate) {
		if (localDate.getYear() >= 1900) {
			// Counts calendar days from the excelEpoch field, so no time zone or DST is involved.
			int serialDate = (int)ChronoUnit.DAYS.between(excelEpoch, localDate);
			return (serialDate > 60) ? formatIndex(serialDate) : ((serialDate > 0) ? formatIndex(serialDate - 1) : "");
		}
		return "";
	}
	
	/**
	 * Produces the text written for value: strings are checked by ElementUtil.validateText and
	 * kept, null becomes "", booleans use two fixed texts, and small non-negative integers come
	 * from smallIntStrings (7 gives the cached "7", -3 uses Integer.toString). Dates become serial
	 * numbers, or their own toString when no serial applies.
	 */
	private String valueToText(Object value) {
		this.dirty = true;
		if (value instanceof String) {
			String newValue = (String)value;
			ElementUtil.validateText(newValue);
			return newValue;
		} else if (value == null) {
			return "";
		} else if (value instanceof Boolean) {
			return (((Boolean)value) ? decodeString(-18120, 17301) : decodeString(-18132, 8851));
		} else if (value instanceof Integer) {
			int intValue = (Integer)value;
			return (intValue < 0 || intValue >= smallIntStrings.length) ?
				Integer.toString(intValue) : smallIntStrings[intValue];
		} else if (value instanceof Long) {
			long longValue = (Long)value;
			return (longValue < 0 || longValue >= smallIntStrings.length) ?
					Long.toString(longValue) : smallIntStrings[(int)longValue];
		} else if (value instanceof Number) {
			return value.toString();
		} else if (value instanceof java.sql.Date) {
			java.sql.Date date_ = (java.sql.Date)value;
			String dateValue = sqlDateToText(date_);
			return (dateValue.isEmpty()) ? date_.toString() : dateValue;
		} else if (value instanceof Date) {
			Date date_ = (Date)value;
			String dateValue = dateToText(date_);
			return (dateValue.isEmpty()) ? date_.toString() : dateValue;
		} else if (value instanceof LocalDate) {
			LocalDate date_ = (LocalDate)value;
			String dateValue = localDateToText(date_);
			return (dateValue.isEmpty()) ? date_.toString() : dateValue;
		} else if (value instanceof OffsetDateTime) {
			OffsetDateTime date_ = (OffsetDateTime)value;
			String dateValue = offsetDateTimeToText(date_);
			return (dateValue.isEmpty()) ? date_.toString() : dateValue;
		} else if (value instanceof ZonedDateTime) {
			ZonedDateTime date_ = (ZonedDateTime)value;
			String dateValue = zonedDateTimeToText(date_);
			return (dateValue.isEmpty()) ? date_.toString() : dateValue;
		} else if (value instanceof LocalDateTime) {
			LocalDateTime date_ = (LocalDateTime)value;
			String dateValue = localDateTimeToText(date_);
			return (dateValue.isEmpty()) ? date_.toString() : dateValue;
		}
		return value.toString();
	}

	/**
	 * Plain values are written as text: strings, unknown types, and dates too early to have a
	 * positive serial (less than one day after the epoch offset, or years before 1900). Numbers,
	 * booleans and later dates return false and are stored as inline values.
	 */
	private boolean isPlainValue(Object value) {
		if (value instanceof String) {
			return true;
		} else if (value instanceof Number) {
			return false;
		} else if (value instanceof Boolean) {
			return false;
		} else if (value instanceof java.sql.Date) {
			long serialDate = ((java.sql.Date)value).getTime() + epochOffsetDstMs;
			return serialDate < 86400000L;
		} else if (value instanceof Date) {
			Date date = (Date)value;
			int dst = (timeZone.inDaylightTime(date)) ? dstSavings : 0;
			long serialDate = date.getTime() + epochOffsetMs + dst;
			return serialDate < 86400000L;
		} else if (value instanceof LocalDate) {
			return ((LocalDate)value).getYear() < 1900;
		} else if (value instanceof OffsetDateTime) {
			return ((OffsetDateTime)value).getYear() < 1900;
		} else if (value instanceof ZonedDateTime) {
			return ((ZonedDateTime)value).getYear() < 1900;
		} else if (value instanceof LocalDateTime) {
			return ((LocalDateTime)value).getYear() < 1900;
		}
		return true;
	}

	/**
	 * Only Double and Float can be NaN or infinite; every other type returns false.
	 */
	private static boolean isNonFiniteNumber(Object value) {
		if (value instanceof Double) {
			Double doubleValue = (Double)value;
			return doubleValue.isNaN() || doubleValue.isInfinite();
		} else if (value instanceof Float) {
			Float floatValue = (Float)value;
			return floatValue.isNaN() || floatValue.isInfinite();
		}
		return false;
	}

	/**
	 * Returns input with escape sequences turned back into characters. A match counts only when
	 * the next char is '_', and then the four chars from two past the match start are parsed as a
	 * hexadecimal char code. When the match starts with a fixed prefix and another match follows,
	 * that next match is copied literally instead. null gives "".
	 */
	private static String unescapeHex(String input, StringBuilder temp) {
		if (input == null) {
			return "";
		}
		if (!input.contains(decodeString(-18116, 10816))) {
			return input;
		}
		final Pattern escapePattern = TemplateXmlWriter.escapePattern;
		Matcher match = escapePattern.matcher(input);
		if (!match.find()) {
			return input;
		}
		temp.setLength(0);
		int breakPoint = 0;
		do {
			int a = match.start();
			int b = match.end();
			if (b < input.length() && input.charAt(b) == '_') {
				temp.append(input, breakPoint, a);
				breakPoint = b;
				if (input.startsWith(decodeString(-18129, -21806), a) && match.find()) {
					breakPoint = match.end();
					temp.append(input, match.start(), breakPoint);
					continue;
				}
				temp.append((char)Integer.parseInt( input.substring(a + 2, a + 6), 16));
				breakPoint = b + 1;
				// Searching resumes after the consumed '_', so it is not part of the next match.
				match.region(breakPoint, input.length());
			}
		} while (match.find());
		temp.append(input, breakPoint, input.length());
		return temp.toString();
	}

	/**
	 * Inverse of unescapeHex for text that already looks like an escape: before each match
	 * followed by '_', a fixed prefix is inserted, so unescapeHex later keeps the original
	 * literally. The trailing '_' is copied by the next append.
	 */
	private static String escapeUnderscores(String input, StringBuilder temp) {
		if (!input.contains(decodeString(-18136, 30591))) {
			return input;
		}
		final Pattern escapePattern = TemplateXmlWriter.escapePattern;
		Matcher match = escapePattern.matcher(input);
		if (!match.find()) {
			return input;
		}
		temp.setLength(0);
		int breakPoint = 0;
		do {
			int b = match.end();
			if (b < input.length() && input.charAt(b) == '_') {
				int a = match.start();
				temp.append(input, breakPoint, a);
				breakPoint = b;
				temp.append(decodeString(-18131, 30242));
				temp.append(input, a, b);
			}
		} while (match.find());
		temp.append(input, breakPoint, input.length());
		return temp.toString();
	}

	private static final Pattern escapePattern;
	private static final HashSet<String> nullLiterals;
	private static final LocalDate excelEpoch;
	private static final String[] smallIntStrings;

	private static final String[] encryptedStrings;
	private static final String[] decodedStrings;

	private static final int[] DECODE_TABLE = {
		103, 236, 42, 170, 63, 230, 226, 178, 64, 18, 13, 12, 59, 248, 24, 86,
		202, 91, 137, 175, 43, 22, 194, 1, 153, 138, 203, 125, 229, 173, 73, 155,
		114, 89, 109, 166, 82, 184, 94, 17, 117, 5, 29, 134, 10, 98, 237, 157,
		174, 126, 78, 187, 165, 152, 31, 183, 74, 223, 39, 197, 72, 238, 206, 142,
		30, 23, 228, 36, 160, 3, 144, 219, 121, 235, 32, 8, 122, 209, 204, 241,
		46, 244, 104, 35, 28, 191, 127, 189, 182, 151, 195, 246, 159, 133, 53, 192,
		71, 240, 132, 162, 68, 179, 107, 92, 250, 156, 40, 118, 69, 77, 108, 129,
		180, 249, 80, 95, 65, 154, 61, 55, 115, 161, 27, 149, 247, 106, 97, 90,
		21, 141, 216, 177, 6, 50, 112, 146, 25, 14, 143, 225, 101, 93, 51, 205,
		110, 211, 52, 105, 181, 66, 242, 232, 231, 185, 67, 186, 85, 234, 15, 33,
		58, 169, 128, 214, 47, 70, 16, 99, 124, 176, 136, 19, 213, 45, 88, 193,
		201, 41, 0, 207, 190, 199, 139, 164, 7, 131, 233, 11, 49, 130, 227, 217,
		239, 208, 120, 116, 171, 9, 148, 2, 188, 44, 251, 147, 215, 57, 218, 113,
		38, 200, 168, 224, 167, 48, 135, 255, 198, 54, 96, 20, 26, 75, 140, 4,
		210, 123, 100, 62, 243, 221, 158, 81, 145, 102, 56, 254, 245, 76, 222, 84,
		34, 172, 163, 83, 111, 87, 60, 37, 253, 252, 196, 150, 119, 212, 79, 220
	};
	
	static {
		// the string table is stored as masked, length-prefixed chunks in two blocks
		String[] table = new String[22];
		int count = 0;
		// Seven-entry XOR mask applied cyclically to each chunk's chars.
		int[] mask = {24, 122, 58, 66, 20, 76, 97};
		for (String packed : new String[] {"", ""}) {
			int length = packed.length();
			// The first chunk is two chars long; after each chunk the next char gives the next
			// chunk's length and is skipped.
			int chunkLength = 2;
			int pos = 0;
			while (true) {
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				int k = 0;
				do {
					chars[k] = (char)(chars[k] ^ mask[k % 7]);
					k++;
				} while (k < chars.length);
				table[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				chunkLength = packed.charAt(pos);
				pos++;
			}
		}
		encryptedStrings = table;
		decodedStrings = new String[22];

		emptyTag = XmlName.create(decodeString(-18128, 30680));
		rootTag = XmlName.createQualified(decodeString(-18122, 30121), decodeString(-18126, -14755));
		escapePattern = Pattern.compile(decodeString(-18115, -31558));
		nullLiterals = new HashSet<>(Arrays.asList(decodeString(-18114, 17874), decodeString(-18123, 5642), "", ""));
		excelEpoch = LocalDate.of(1899, 12, 30);
		// Text for 0 to 511 is built once so that valueToText and formatIndex-style callers avoid
		// allocating for common small numbers.
		smallIntStrings = new String[512];
		try {
			for (int i_ = 0; i_ < smallIntStrings.length; i_++) {
				smallIntStrings[i_] = Integer.toString(i_);
			}
		} catch (UncheckedIOException err) {
			throw err;
		}
	}

	// decodes an entry of the string table once and caches the result
	private static String decodeString(int id, int seed) {
		// The table index is the low 16 bits of id XOR a fixed constant. The result is cached in
		// decodedStrings, so each entry is decoded once; the unsynchronized check may decode the
		// same entry twice on concurrent first use, yielding equal interned text.
		int index = (id ^ 0xffffb93c) & 0xffff;
		if (decodedStrings[index] == null) {
			char[] chars = encryptedStrings[index].toCharArray();
			// Both keys are derived from seed bytes minus a shift looked up by the first char,
			// wrapped into 0 to 255; even and odd positions use separate keys, each rotated and
			// mixed with the decoded char after use.
			int shift = DECODE_TABLE[chars[0] & 0xff];
			int evenKey = (seed & 0xff) - shift;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((seed & 0xffff) >>> 8) - shift;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int k = 0; k < chars.length; k++) {
				if (k % 2 == 0) {
					chars[k] = (char)(chars[k] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xff;
				} else {
					chars[k] = (char)(chars[k] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xff;
				}
			}
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}
}
