/*
 * Binds one chart part to a SpreadsheetTemplater data source, so that chart formulas and their
 * cached points follow the data after it grows. createRef and createRefByName register each
 * formula with the data source and keep it in references. setCacheValue and updateRange change the
 * data source and mark the binder dirty. flush does nothing until one of those has run; it then
 * grows the series ranges, adds point nodes and rewrites every cached formula and value from the
 * sheet cells.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import hr.fenroria.templater.XmlElement.XmlAttribute;

final class ChartDataBinder extends ChartSeriesTemplate {

	public final XmlElement chartNode;
	private boolean dirty = false;
	/**
	 * True when there are two or more series, or when there is one series whose data node's parent
	 * is not in pieRootNames and whose sameSheet flag is false. flush only takes its multi-cell
	 * category branches when this holds.
	 */
	private final boolean needsRowShift;
	public final SpreadsheetTemplater dataSource;
	private final String partName;

	private static final InternedKey idAttr = InternedKey.of("idx");
	private static final InternedKey ptCountAttr = InternedKey.of("ptCount");

	public ChartDataBinder(XmlElement chart, DocumentEntry part, SpreadsheetTemplater dataSource) {
		super(part, new StringBuilder());
		this.chartNode = chart;
		this.dataSource = dataSource;
		partName = part.getArchiveName();

		if (isChartEx)
			collectData(part.getTree(), part.getTree());
		else
			collectSeries(part.getTree());

		// decides whether grown category ranges also shift the series
		needsRowShift = seriesInfos.size() > 1 || (seriesInfos.size() == 1
				&& (!pieRootNames.contains(seriesInfos.get(0).dataNode.parent.name) && !seriesInfos.get(0).sameSheet));
	}

	/**
	 * Returns null when there is no range element, or when the range has no following sibling to
	 * hold its cache. Otherwise a copy of the range is registered as a shared formula on the
	 * current writer, and sheet names are resolved through the data source. The result joins
	 * references so that flush rewrites it later.
	 */
	@Override
	protected final FormulaRef createRef(boolean absolute, XmlElement range, boolean hasName) {
		if (range == null)
			return null;
		XmlElement cache = range.getNextSibling();
		if (cache == null)
			return null;

		Formula si = dataSource.firstSheet().addSharedFormula(new XmlElement(range));

		FormulaRef res = FormulaRef.parse(range.text, (name) -> dataSource.sheetByName(name), absolute, range, cache,
				hasName, si);
		references.add(res);
		return res;
	}

	/**
	 * Works like createRef, but on the first formula whose parent's type attribute equals series,
	 * and the reference is never absolute.
	 */
	@Override
	protected final FormulaRef createRefByName(XmlElement grandparent, String series, boolean hasName) {
		XmlElement formula = XmlUtils.findFirst(grandparent.findDescendants(formulaTag),
				f -> series.equals(f.parent.getAttributeValue(typeAttrName)));
		if (formula == null)
			return null;

		XmlElement cache = formula.getNextSibling();
		if (cache == null)
			return null;

		Formula si = dataSource.firstSheet().addSharedFormula(new XmlElement(formula));
		FormulaRef res = FormulaRef.parse(formula.text, (name) -> dataSource.sheetByName(name), false, formula, cache,
				hasName, si);
		references.add(res);

		return res;
	}

	public final void setCacheValue(String ref, Object data) {
		dirty = true;
		dataSource.replace(ref, data);
	}

	/**
	 * Resizes the named data range and updates the chart references to it.<br>
	 * Returns false if the range was not found or could not be resized.
	 */
	public final boolean updateRange(String[] names, int itemsPerGroup, ArrayList<TagBinding> updated, String name) {

		// The range is looked up before resize is called. A false result from either step ends the
		// call before the binder is marked dirty.
		CellRange resized = dataSource.rangeOf(names);
		if (resized == null || !dataSource.resize(names, itemsPerGroup))
			return false;
		dirty = true;
		if (itemsPerGroup < 2)
			return true;

		ArrayList<TagBinding> repeats = new ArrayList<>(1);
		for (String ref : names) {
			TagQueue<TagBinding> vals = dataSource.entries(ref);
			if (vals == null || vals.isEmpty())
				continue;

			repeats.clear();

			TagBinding next = vals.current();
			// Counts the run of queued bindings, starting at the current one, whose full paths end
			// in the same segment; that run is one group. Paths ending in a, a, b, a give a run of
			// 2, and an empty path gives 1.
			int totalCount = 1;

			String idName = next.fullPath.length > 0 ? next.fullPath[next.fullPath.length - 1] : null;
			boolean ok = true;
			while (ok && totalCount < vals.size2()) {
				TagBinding peek = vals.peek(totalCount);
				ok = peek.fullPath.length > 0 && peek.fullPath[peek.fullPath.length - 1].equals(idName);
				if (ok) {
					repeats.add(peek);
					totalCount++;
				}
			}

			// update other copies
			next.setContext(name, vals);
			for (TagBinding n : repeats) {
				n.setContext(name, vals);
			}

			// re-render the remaining groups
			int maxCount = itemsPerGroup * totalCount > vals.size2() ? vals.size2() - vals.size2() % totalCount : itemsPerGroup * totalCount;
			String pref = "_ci:r:" + name + "-";
			for (int i = totalCount; i < maxCount; i += totalCount) {
				TagBinding n = vals.peek(i);
				String iter = pref + i;
				n.setContext(iter, vals);
				updated.add(n);

				for (int j = 1; j < totalCount; j++) {
					n = vals.peek(i + j);
					n.setContext(iter, vals);
					updated.add(n);
				}
			}

		}

		// When no series were collected, the references grow here instead: each one that overlaps
		// the found range gains itemsPerGroup - 1 rows.
		if (seriesInfos.size() == 0) {
			for (FormulaRef frm : references) {
				if (frm.range.overlaps(resized))
					frm.range.grow(itemsPerGroup - 1, 0);
			}
		}

		return true;
	}

	public final void flush() {
		if (!dirty)
			return;

		SheetWriter sheet = dataSource.firstSheet();
		SharedStringsWriter sst = dataSource.sheetResolver;

		StringBuilder temp = this.buffer;

		// process series
		for (int i = seriesInfos.size() - 1; i >= 0; --i) {
			SeriesInfo series = seriesInfos.get(i);
			// Each reference's own range is compared with the first range in its format info, and
			// only the first matching branch below applies.
			CellRange cat = series.catRef.formatInfo.references[0];
			CellRange val = series.valRef.formatInfo.references[0];
			CellRange name = series.nameRef != null ? series.nameRef.formatInfo.references[0] : null;

			CellRange range = name == null ? val : name;

			// Categories across columns: the value and name references grow by the row count of
			// the name (or value) range less one, that many points are appended, and fillSeries
			// gets the extra column count. A 4-column category with a 3-row name range grows 2
			// rows, appends 2 points and passes 3.
			if (cat.columnCount() > 1 && needsRowShift) {

				int isize = cat.columnCount();
				int jsize = range.rowCount();

				series.valRef.range.grow(jsize - 1, 0);
				series.valRef.formatTo(temp);
				if (series.nameRef != null) {
					series.nameRef.range.grow(jsize - 1, 0);
					series.nameRef.formatTo(temp);
				}

				appendPoints(series, jsize - 1);
				fillSeries(series, isize - 1);
			} else if (cat.rowCount() > 1 && needsRowShift) {
				int nrows = cat.rowCount();
				int ncols = range.columnCount();

				series.valRef.range.grow(0, ncols - 1);
				series.valRef.formatTo(temp);
				if (series.nameRef != null) {
					name.grow(1 - name.rowCount(), 0);
					series.nameRef.range.grow(0, ncols - 1);
					series.nameRef.formatTo(temp);
				}

				fillSeriesAlt(series, nrows - 1);
			} else if (val.rowCount() > series.valRef.range.rowCount()) {

				// Example: an 8-row value range against a 5-row reference appends 3 points and
				// grows the value reference by 3 rows; the name reference grows by its own
				// difference. The column branch below mirrors this.
				appendPoints(series, val.rowCount() - series.valRef.range.rowCount());
				if (series.nameRef != null) {
					series.nameRef.range.grow(name.rowCount() - series.nameRef.range.rowCount(), 0);
					series.nameRef.formatTo(temp);
				}
				series.valRef.range.grow(val.rowCount() - series.valRef.range.rowCount(), 0);
				series.valRef.formatTo(temp);

			} else if (val.columnCount() > series.valRef.range.columnCount()) {

				appendPoints(series, val.columnCount() - series.valRef.range.columnCount());
				if (series.nameRef != null) {
					series.nameRef.range.grow(0, name.columnCount() - series.nameRef.range.columnCount());
					series.nameRef.formatTo(temp);
				}
				series.valRef.range.grow(0, val.columnCount() - series.valRef.range.columnCount());
				series.valRef.formatTo(temp);
			}
		}

		// write values
		for (FormulaRef frm : references) {
			ArrayList<XmlElement> pts = frm.valueNode.getChildrenNamed(ptTag);

			temp.setLength(0);
			// Keeps the cached text up to and including its '!' and appends the current range.
			// With no '!', indexOf gives -1, so only the range is written.
			temp.append(frm.cacheNode.text, 0, frm.cacheNode.text.indexOf('!') + 1);
			frm.range.appendTo(temp);
			frm.cacheNode.setText(temp.toString());

			if (isChartEx && frm.absolute && pts.isEmpty()) {
				SheetWriter.Row row = sheet.rowNear(sheet.firstRow(), frm.range.startRow);
				writePoint(sst, row, frm.range.startColumn, frm.valueNode);
			} else if (isChartEx && frm.range.columnCount() > 1 && frm.range.rowCount() > 1) {

				// A two-dimensional ChartEx range maps one column to each sibling of the same
				// name, in reverse order: columns B to D over three siblings give D, C and B.
				// Nothing is written if the counts differ.
				ArrayList<XmlElement> pieces = frm.valueNode.parent.getChildrenNamed(frm.valueNode.name);
				if (frm.range.columnCount() == pieces.size()) {
					for (int j = 0; j < pieces.size(); ++j) {
						XmlElement node = pieces.get(j);
						pts = node.getChildrenNamed(ptTag);
						String colName = CellRange.columnName(frm.range.startColumn + pieces.size() - j - 1);
						CellRange col = new CellRange(frm.range.sheet, false, false, true, true, colName,
								frm.range.startRow, true, true, colName, frm.range.endRow);
						fillPoints(sst, col, node, false, sheet, pts, col.rowCount());
					}
				}
			} else {
				int pointsCount = frm.range.rowCount() * frm.range.columnCount();
				fillPoints(sst, frm.range, frm.valueNode, frm.isCached, sheet, pts, pointsCount);
			}
		}
	}

	private final boolean[] flg = new boolean[1];

	/**
	 * Makes the point list exactly pointsCount long, then writes each cell's text into its point.
	 * Surplus nodes are removed from the tree; missing ones are cloned from the last point (or
	 * from a new idx 0 point) with consecutive idx values. When the list grows, the point count is
	 * also updated.
	 */
	private void fillPoints(SharedStringsWriter sst, CellRange range, XmlElement valueNode, boolean isCached,
			SheetWriter sheet, ArrayList<XmlElement> pts, int pointsCount) {
		// Stays true only while every writePoint call reports its flag, and it decides the cache
		// conversion at the end.
		boolean conv = isCached && valueNode != null;
		SheetWriter.Row row = sheet.rowNear(sheet.firstRow(), range.startRow);

		while (pts.size() > pointsCount) {
			pts.get(pts.size() - 1).remove();
			pts.remove(pts.size() - 1);
		}

		if (pts.size() < pointsCount) {
			if (pts.isEmpty()) {
				XmlElement pt = new XmlElement(ptTag, partName);
				pts.add(pt);
				pt.setAttribute(idAttr, "0");

				if (!isChartEx)
					pt.addChild(new XmlElement(vTag, partName));

				valueNode.addChild(pt);
			}

			XmlElement pt = pts.get(pts.size() - 1);
			if (isChartEx) {
				XmlAttribute ptc = valueNode.getAttribute(ptCountAttr);
				if (ptc != null)
					ptc.setValue(Integer.toString(pointsCount));

			} else {
				XmlElement ptc = pt.parent.getChild(ptCountTag);
				if (ptc != null)
					ptc.setAttribute(valAttrName, Integer.toString(pointsCount));
			}

			for (int i = pts.size(); i < pointsCount; ++i) {
				XmlElement pt1 = new XmlElement(pt);
				pts.add(pt1);
				pt1.setAttribute(idAttr, Integer.toString(i));
				pt.insertAfter(pt1); // sibling to copy
				pt = pt1;
			}
		}

		// A wider range reads only the columns of its first row.
		if (range.columnCount() == 1) {
			for (int i2 = range.startRow; i2 <= range.endRow; i2++) {
				row = sheet.rowNear(row, i2);
				XmlElement pt = pts.get(i2 - range.startRow);
				XmlElement vnode = isChartEx ? pt : pt.getChild(vTag);
				// writePoint runs before the && so that every point is written, even after conv
				// has turned false.
				conv = writePoint(sst, row, range.startColumn, vnode) && conv;
			}
		} else {
			for (int ci = range.startColumn; ci <= range.endColumn; ci++) {
				XmlElement pt = pts.get(ci - range.startColumn);
				XmlElement vnode = isChartEx ? pt : pt.getChild(vTag);
				conv = writePoint(sst, row, ci, vnode) && conv;
			}
		}

		// A string cache under xVal or yVal becomes numCache, with a numRef parent. A numeric
		// cache that failed the check has its non-numeric values blanked.
		if (conv && valueNode.name.name.equals("strCache")) {
			String gpName;
			XmlElement refNode = valueNode.parent;
			if ("xVal".equals((gpName = refNode.parent.name.name)) || "yVal".equals(gpName)) {
				valueNode.setQName(InternedKey.of("numCache", valueNode.name.namespace));
				refNode.setQName(InternedKey.of("numRef", refNode.name.namespace));
			}
		} else if (!conv && valueNode != null && valueNode.name.name.equals("numCache")) {
			StringBuilder temp = this.buffer;
			for (XmlElement pt : pts) {
				XmlElement val = pt.getChild(vTag);
				if (val != null) {
					temp.setLength(0);
					temp.append(val.text);
					if (!Formula.isNumeric(temp))
						val.setText("");
				}
			}
		}
	}

	/**
	 * A missing cell blanks the node and counts as true; a null node returns false.
	 */
	private boolean writePoint(SharedStringsWriter sst, SheetWriter.Row row, int colIndex, XmlElement vnode) {
		if (vnode == null)
			return false;

		SheetWriter.Cell cell = row.findCell(colIndex);
		if (cell == null) {
			vnode.setText("");
			return true;
		}

		vnode.setText(sst.getCellTextChecked(cell, flg));
		return flg[0];
	}

	/**
	 * Inserts count clones of the last extra node after it. Each clone gets the next idx and fresh
	 * braced GUIDs in its uniqueId descendants. A single childless accent colour is removed from the
	 * source node; otherwise the clones are recoloured from the first accent number, so accent2
	 * gives accent3, then accent4, wrapping from accent6 to accent1.
	 */
	private void appendPoints(SeriesInfo series, int count) {
		if (count <= 0 || series.extraNodes == null || series.extraNodes.isEmpty())
			return;

		int idx = series.extraNodes.size();
		XmlElement from = series.extraNodes.get(idx - 1);
		int startIdx = 1;
		boolean copy = false;

		XmlElement spPr = from.getChild(spPrTag);
		if (spPr != null) {
			XmlElement accent = null;
			int count1 = 0, hasChld = 0;
			ArrayList<XmlElement> spNodes = spPr.findDescendants(XmlUtils.schemeClrElement);
			for (XmlElement spNode : spNodes) {
				XmlAttribute attg = spNode.getAttribute(valAttrName);
				if (attg != null && attg.getValue2().startsWith("accent")) {
					if (count1 == 0) {
						startIdx = XmlUtils.parseDecimal(attg.getValue2().substring("accent".length()));
					}

					accent = spNode;
					count1++;
					hasChld = spNode.hasChildren() ? 1 : 0;
				}
			}

			if (count1 != 1 || accent == null || hasChld != 0)
				copy = true;
			else
				accent.remove();
		}

		// idx - index within axis
		// uniqueId - {guid}
		boolean hasUniqueId = from.hasDescendant(uniqueIdTag);
		for (int i = 0; i < count; ++i) {
			XmlElement to = new XmlElement(from);

			String val;
			XmlElement idx2 = to.getChild(idxTag);
			XmlAttribute idx3 = idx2 != null ? idx2.getAttribute(valAttrName) : null;
			if (idx3 != null) {
				idx3.setValue(Integer.toString(idx++));

				if (hasUniqueId) {
					for (XmlElement unqId : to.findDescendants(uniqueIdTag)) {
						idx3 = unqId.getAttribute(valAttrName);
						if (idx3 != null) {
							val = "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}";
							idx3.setValue(val);
						}
					}
				}

				if (copy) {
					val = "accent" + ((startIdx + i) % 6 + 1);
					ArrayList<XmlElement> spNodes = to.getChild(spPrTag).findDescendants(XmlUtils.schemeClrElement);
					for (XmlElement spNode : spNodes) {
						XmlAttribute attg = spNode.getAttribute(valAttrName);
						if (attg != null && attg.getValue2().startsWith("accent")) {
							attg.setValue(val);
						}
					}
				}
			}

			from.insertAfter(to);
			from = to;
		}

		return;
	}
}
