/*
 * Builds a template from one chart part that finds each series' cell-range formulas and appends
 * numbered copies of a series, each pointing at ranges moved one step further. The constructor
 * picks tag names for either the classic chart namespace or the chartex one. collectSeries and
 * collectData walk the tree and turn formulas into FormulaRef and SeriesInfo entries through the
 * abstract createRef and createRefByName. fillSeries and fillSeriesAlt then clone a SeriesInfo's
 * nodes, renumber them, rewrite their formulas through FormulaRef formatting, and collect the new
 * nodes. All formatting writes into one shared StringBuilder, so each call's result must be used
 * before the next call.
 */
package hr.fenroria.templater;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Chart series replicator. Appends copies of a series to the chart,
 * shifting the ranges referenced by each copy.
 */
abstract class ChartSeriesTemplate {
	public static final InternedKey chartNs = InternedKey.of("chart", "http://schemas.openxmlformats.org/drawingml/2006/chart");
	public static final InternedKey chartExNs = InternedKey.of("chart", "http://schemas.microsoft.com/office/drawing/2014/chartex");
	private static final InternedKey pieChartTag = InternedKey.of("pieChart", "http://schemas.openxmlformats.org/drawingml/2006/chart");
	private static final InternedKey doughnutChartTag = InternedKey.of("doughnutChart", "http://schemas.openxmlformats.org/drawingml/2006/chart");
	private static InternedKey formulaExtTag = InternedKey.of("f", "http://schemas.microsoft.com/office/drawing/2012/chart");
	private static InternedKey datalabelsRangeTag = InternedKey.of("datalabelsRange", "http://schemas.microsoft.com/office/drawing/2012/chart");
	protected static final InternedKey uniqueIdTag = InternedKey.of("uniqueId", "http://schemas.microsoft.com/office/drawing/2014/chart");
	protected static final InternedKey valAttrName = InternedKey.of("val");
	protected static final InternedKey typeAttrName = InternedKey.of("type");

	/**
	 * Sets for matching the two chart root element names and the pie and doughnut plot element
	 * names.
	 */
	static public final Set<InternedKey> chartRootNames = new HashSet<InternedKey>(Arrays.asList(chartNs, chartExNs));
	static public final Set<InternedKey> pieRootNames = new HashSet<InternedKey>(Arrays.asList(pieChartTag, doughnutChartTag));

	/**
	 * One parsed formula reference: a main sheet-qualified range plus, for a parenthesised list,
	 * extra ranges each paired with its own sheet name. cacheNode is the element whose text
	 * formatTo rewrites.
	 */
	static public final class FormulaRef {
		public final boolean absolute;
		public String sheetName;
		public final Formula formatInfo;
		public final XmlElement cacheNode;
		public XmlElement valueNode;
		public final CellRange range;
		private final ArrayList<Map.Entry<CellRange, String>> extraRefs;
		public final boolean isCached;

		public FormulaRef(boolean absolute, XmlElement cacheNode, XmlElement valueNode, String sheetName, CellRange range, boolean isCached, Formula formatInfo) {
			extraRefs = new ArrayList<>(0);
			this.absolute = absolute;
			this.sheetName = sheetName;
			this.cacheNode = cacheNode;
			this.valueNode = valueNode;
			this.range = range;
			this.isCached = isCached;
			this.formatInfo = formatInfo;
		}

		static public FormulaRef parse(String ref, Function<String, DocumentEntry> nameToEntry, boolean absolute, XmlElement cacheNode, XmlElement valueNode, boolean isCached, Formula formatInfo) {
			// A complex reference starts with '(' and holds comma-separated items, e.g.
			// "(Sheet1!$A$1,Sheet2!$B$1)". Otherwise the whole string is one item and pos stays
			// -1, which skips the loop below.
			boolean isComplex = ref.length() > 2 && ref.charAt(0) == '(';
			int pos = -1;
			String first = ref;
			if (isComplex) {
				pos = CellRange.endOfItem(1, ref);
				first = ref.substring(1, pos);
			}
			// The sheet name is the text before the last '!', without the '!'. It is resolved to a
			// DocumentEntry through nameToEntry before the range is parsed against it.
			String sheetName = first.substring(0, first.lastIndexOf('!'));
			CellRange firstRng = CellRange.parseSheetQualified(nameToEntry.apply(sheetName), first);
			
			FormulaRef r = new FormulaRef(absolute, cacheNode, valueNode, sheetName, firstRng, isCached, formatInfo);
			// check for complex ref
			while (pos > 0 && pos < ref.length()) {
				int next = CellRange.endOfItem(pos + 1, ref);
				// an item ends at its comma, and the last one before the closing ')'
				String part = ref.substring(pos + 1, (next == ref.length() ? next - 1 : next));
				sheetName = part.substring(0, part.lastIndexOf('!'));
				CellRange rng = CellRange.parseSheetQualified(nameToEntry.apply(sheetName), part);
				r.extraRefs.add(new AbstractMap.SimpleEntry<CellRange, String>(rng, sheetName));
				pos = next;
			}
			return r;
		}

		/**
		 * Clears the shared buffer and writes every range moved by index columns through
		 * offsetColumns, each after its sheet name. Parentheses and commas appear only when extra
		 * ranges exist. The returned string is a snapshot, but the buffer is reused by the next
		 * call.
		 */
		public final String formatIndexed(int index, StringBuilder buff) {
			buff.setLength(0);
			if (extraRefs.size() > 0)
				buff.append("(");
			buff.append(sheetName);
			range.offsetColumns(index).appendAbsolute(buff);
			if (extraRefs.size() > 0) {
				for (Map.Entry<CellRange, String> e : extraRefs) {
					buff.append(",");
					buff.append(e.getValue());
					e.getKey().offsetColumns(index).appendAbsolute(buff);
				}
				buff.append(")");
			}
			return buff.toString();
		}

		/**
		 * Same layout as formatIndexed, but each range is moved by index rows through offsetRows
		 * instead of columns.
		 */
		public final String formatAltIndexed(int index, StringBuilder buff) {
			buff.setLength(0);
			if (extraRefs.size() > 0)
				buff.append("(");
			buff.append(sheetName);
			range.offsetRows(index).appendAbsolute(buff);
			if (extraRefs.size() > 0) {
				for (Map.Entry<CellRange, String> e : extraRefs) {
					buff.append(",");
					buff.append(e.getValue());
					e.getKey().offsetRows(index).appendAbsolute(buff);
				}
				buff.append(")");
			}
			return buff.toString();
		}

		/**
		 * Writes the unshifted ranges with the current, mutable sheetName back into cacheNode's
		 * text, using the shared buffer as scratch space.
		 */
		public final void formatTo(StringBuilder buff) {
			buff.setLength(0);
			if (extraRefs.size() > 0)
				buff.append("(");
			buff.append(sheetName);
			range.appendAbsolute(buff);
			if (extraRefs.size() > 0) {
				for (Map.Entry<CellRange, String> e : extraRefs) {
					buff.append(",");
					buff.append(e.getValue());
					e.getKey().appendAbsolute(buff);
				}
				buff.append(")");
			}
			cacheNode.setText(buff.toString());
		}
	}

	/**
	 * Inner class, so it reads the enclosing template's namespace-specific tags such as idxTag. It
	 * ties a series element to its data element, its name, category and value references, and the
	 * colour accent used for copies.
	 */
	public final class SeriesInfo {
		public final XmlElement seriesNode;
		public final XmlElement dataNode;
		public final int startIndex;
		public final FormulaRef catRef;
		public final FormulaRef nameRef;
		public final FormulaRef valRef;
		public final ArrayList<XmlElement> extraNodes;
		private int accentIndex;
		public final boolean sameSheet;
		
		public SeriesInfo(XmlElement seriesNode, XmlElement dataNode, FormulaRef name, FormulaRef cat, FormulaRef val, ArrayList<XmlElement> extraNodes) {
			this.seriesNode = seriesNode;
			this.dataNode = dataNode;
			XmlElement idxNode = seriesNode.getChild(idxTag);
			// Classic charts pass the same element twice and number series by the idx child, or 0
			// if there is none. Chartex passes the data element as seriesNode and numbers by its
			// id attribute.
			if (seriesNode == dataNode)
				this.startIndex = idxNode != null ? XmlUtils.parseDecimal(idxNode.getAttributeValue(valAttrName)) : 0;
			else
				this.startIndex = XmlUtils.parseDecimal(seriesNode.getAttributeValue(XmlUtils.idAttribute));
			String accentClrId = "";
			// The first schemeClr descendant in document order sets the base accent.
			idxNode = XmlUtils.findFirst(dataNode.findDescendants(XmlUtils.schemeClrElement), i -> true);
			if (idxNode != null)
				accentClrId = idxNode.getAttributeValue(valAttrName);
			// substring(6) drops the "accent" prefix, so "accent3" gives 3. With no scheme colour,
			// or a non-accent one, the base is 1.
			accentIndex = accentClrId != null && accentClrId.startsWith("accent") ? XmlUtils.parseDecimal(accentClrId.substring(6)) : 1;
			this.nameRef = name;
			this.catRef = cat;
			this.valRef = val;
			this.extraNodes = extraNodes;
			// True when the name cell range overlaps the value range.
			this.sameSheet = name.range.overlaps(val.range);
		}

		/**
		 * Rewrites every accent scheme colour under parent to cycle through accent1..accent6. With
		 * accentIndex 1, index 0 gives accent2, and index 5 gives (6 % 6) + 1 = accent1.
		 * Non-accent colours are left as they are.
		 */
		public final void updateAccents(XmlElement parent, int index) {
			for (XmlElement clr : parent.findDescendants(XmlUtils.schemeClrElement)) {
				XmlElement.XmlAttribute a = clr.getAttribute(valAttrName);
				if (a != null && a.getValue2().startsWith("accent")) {
					a.setValue("accent" + ((accentIndex + index) % 6 + 1));
				}
			}
		}
	}

	public final DocumentEntry chartPart;
	/**
	 * Filled by subclasses. SeriesInfo entries are appended by collectSeries and collectData,
	 * including entries for the copies made while filling.
	 */
	protected final ArrayList<FormulaRef> references;
	protected final ArrayList<SeriesInfo> seriesInfos;
	/**
	 * Shared scratch buffer for all FormulaRef formatting done by this template.
	 */
	protected final StringBuilder buffer;
	protected final InternedKey formulaTag;
	private InternedKey seriesTag;
	private InternedKey txTag;
	private InternedKey catTag;
	private InternedKey valTag;
	private InternedKey xValTag;
	private InternedKey yValTag;
	protected final InternedKey idxTag;
	private InternedKey orderTag;
	private InternedKey dataTag;
	private InternedKey dataIdTag;
	protected final InternedKey ptCountTag;
	protected final InternedKey ptTag;
	private InternedKey dPtTag;
	protected final InternedKey vTag;
	protected final InternedKey spPrTag;
	protected final boolean isChartEx;

	public ChartSeriesTemplate(DocumentEntry chartPart, StringBuilder buffer) {
		this.references = new ArrayList<>();
		this.seriesInfos = new ArrayList<>();

		this.chartPart = chartPart;
		this.buffer = buffer;

		String ns = chartPart.getTree().name.namespace;
		// Any root namespace other than the classic chart namespace is treated as chartex. Only
		// the series element name differs between the two, and every other tag is built in the
		// root's namespace.
		isChartEx = !"http://schemas.openxmlformats.org/drawingml/2006/chart".equals(ns);
		formulaTag = InternedKey.of("f", ns);
		if (isChartEx) {
			seriesTag = InternedKey.of("series", ns);
		} else {
			seriesTag = InternedKey.of("ser", ns);
		}
		txTag = InternedKey.of("tx", ns);
		catTag = InternedKey.of("cat", ns);
		valTag = InternedKey.of("val", ns);
		xValTag = InternedKey.of("xVal", ns);
		yValTag = InternedKey.of("yVal", ns);
		idxTag = InternedKey.of("idx", ns);
		orderTag = InternedKey.of("order", ns);
		dataTag = InternedKey.of("data", ns);
		dataIdTag = InternedKey.of("dataId", ns);
		ptCountTag = InternedKey.of("ptCount", ns);
		ptTag = InternedKey.of("pt", ns);
		dPtTag = InternedKey.of("dPt", ns);
		vTag = InternedKey.of("v", ns);
		spPrTag = InternedKey.of("spPr", ns);
	}

	/**
	 * For each series element, records its name, category, value and x/y references. A series is
	 * kept only if it has both a name and a value (or yVal) reference, and xVal stands in for a
	 * missing category.
	 */
	protected final void collectSeries(XmlElement parent) {
		parent.forEachNamed(seriesTag, series -> {
			FormulaRef tx = findRef(series, txTag, false);
			FormulaRef cat = findRef(series, catTag, false);
			FormulaRef val = findRef(series, valTag, true);
			FormulaRef xVal = findRef(series, xValTag, true);
			FormulaRef yVal = findRef(series, yValTag, true);

			// The data-label range formula, found by its datalabelsRange parent, is passed to
			// createRef as well. The returned reference is not kept here.
			createRef(false, XmlUtils.findFirst(series.findDescendants(formulaExtTag), r -> datalabelsRangeTag.equals(r.parent.name)), false);

			val = val != null ? val : yVal;
			if (tx != null && val != null) {
				ArrayList<XmlElement> extNodes = series.findDescendants(dPtTag);
				seriesInfos.add(new SeriesInfo(series, series, tx, cat != null ? cat : xVal, val, extNodes));
			}
		});
	}

	/**
	 * Chartex path: each data element's references are read first. It becomes a series only when
	 * it has a non-empty id, a series under seriesNode whose dataId val equals that id, a name
	 * reference on that series, and a val or size reference.
	 */
	protected final void collectData(XmlElement parent, XmlElement seriesNode) {
		parent.forEachNamed(dataTag, data -> {
			FormulaRef cat = createRefByName(data, "cat", false);
			FormulaRef val = createRefByName(data, "val", true);
			FormulaRef size = createRefByName(data, "size", true);
			String dataIndex = data.getAttributeValue(XmlUtils.idAttribute);
			if (dataIndex.isEmpty() || seriesNode == null)
				return;
			XmlElement ser = seriesNode.findFirst(ser_ex -> {
				if (!seriesTag.equals(ser_ex.name))
					return false;
				XmlElement dataIdNode = ser_ex.getChild(dataIdTag);
				if (dataIdNode == null || !dataIdNode.getAttributeValue(valAttrName).equals(dataIndex))
					return false;
				return true;
			});
			if (ser == null)
				return;
			FormulaRef tx = findRef(ser, txTag, false);
			// The value reference falls back to size when val is absent.
			if (tx == null || val == null && size == null)
				return;
			seriesInfos.add(new SeriesInfo(data, ser, tx, cat, val != null ? val : size, null));
		});
	}

	/**
	 * Picks the first formula whose grandparent is refTag, e.g. a formula inside a reference
	 * element under tx. A name reference is requested as text.
	 */
	private FormulaRef findRef(XmlElement element, InternedKey refTag, boolean absolute) {
		XmlElement cacheNode = XmlUtils.findFirst(element.findDescendants(formulaTag), r -> refTag.equals(r.parent.parent.name));
		return createRef(refTag.equals(txTag), cacheNode, absolute);
	}

	protected abstract FormulaRef createRef(boolean isText, XmlElement cacheParent, boolean isNumericDomain);

	protected abstract FormulaRef createRefByName(XmlElement element, String formulaTag, boolean isNumericDomain);

	/**
	 * Appends count copies after the base, each cloned from the original base nodes so that copy i
	 * has ids startIndex+i+1 and ranges moved by i+1. Each copy is inserted after the previous
	 * one, which keeps the copies in ascending order.
	 */
	protected final void fillSeries(SeriesInfo baseSeries, int count) {
		XmlElement seriesNode = baseSeries.seriesNode;
		XmlElement dataNode = baseSeries.dataNode;
		if (isChartEx) {
			for (int i = 0; i < count; i++) {
				XmlElement seriesNodeCopy = new XmlElement(baseSeries.seriesNode);
				XmlElement.XmlAttribute idAttribute = seriesNodeCopy.getAttribute(XmlUtils.idAttribute);
				if (idAttribute != null)
					idAttribute.setValue(Integer.toString(baseSeries.startIndex + i + 1));

				// Chartex value formulas are found by their parent's type attribute, "val" or
				// "size", rather than by element name.
				XmlElement valFormula = XmlUtils.findFirst(seriesNodeCopy.findDescendants(formulaTag), r -> "val".equals(r.parent.getAttributeValue(typeAttrName)) || "size".equals(r.parent.getAttributeValue(typeAttrName)));
				valFormula.setText(baseSeries.valRef.formatIndexed(i + 1, buffer));
				seriesNode.insertAfter(seriesNodeCopy);
				seriesNode = seriesNodeCopy;
				if (baseSeries.dataNode != null && baseSeries.nameRef != null) {
					XmlElement dataNodeCopy = new XmlElement(baseSeries.dataNode);

					XmlElement nameFormula = XmlUtils.findFirst(dataNodeCopy.findDescendants(formulaTag), r -> txTag.equals(r.parent.parent.name));
					nameFormula.setText(baseSeries.nameRef.formatIndexed(i + 1, buffer));
					XmlElement dataId = dataNodeCopy.getChild(dataIdTag);
					// Links the copied series to the copied data element by giving its dataId the
					// copy's new id. This is skipped when the data element had no id attribute.
					if (dataId != null && idAttribute != null) {
						dataId.setAttribute(valAttrName, idAttribute.value);
					}

					dataNode.insertAfter(dataNodeCopy);
					dataNode = dataNodeCopy;
				}
				// Registers the new pair so later steps see the copies too.
				collectData(seriesNode, dataNode);
			}
		} else {
			for (int i = 0; i < count; i++) {
				XmlElement seriesNodeCopy = new XmlElement(baseSeries.seriesNode);
				// Classic charts renumber both idx and order. With startIndex 0 and count 3, the
				// copies get 1, 2 and 3.
				XmlElement idx = seriesNodeCopy.getChild(idxTag);
				// <c:idx val="0" />
				if (idx != null) {
					idx.setAttribute(valAttrName, Integer.toString(baseSeries.startIndex + i + 1));
				}
				idx = seriesNodeCopy.getChild(orderTag);
				if (idx != null) {
					idx.setAttribute(valAttrName, Integer.toString(baseSeries.startIndex + i + 1));
				}

				ArrayList<XmlElement> formulas = seriesNodeCopy.findDescendants(formulaTag);
				// The name formula sits under tx. The value formula sits under val, or under yVal
				// for scatter-style series.
				XmlElement nameFormula = XmlUtils.findFirst(formulas, r -> txTag.equals(r.parent.parent.name));
				nameFormula.setText(baseSeries.nameRef.formatIndexed(i + 1, buffer));
				XmlElement valFormula = XmlUtils.findFirst(formulas, r -> valTag.equals(r.parent.parent.name) || yValTag.equals(r.parent.parent.name));
				valFormula.setText(baseSeries.valRef.formatIndexed(i + 1, buffer));
				// Accents use the zero-based i, so the first copy takes the accent right after the
				// base.
				baseSeries.updateAccents(seriesNodeCopy, i);
				seriesNode.insertAfter(seriesNodeCopy);
				seriesNode = seriesNodeCopy;
				collectSeries(seriesNode);
			}
		}
	}

	/**
	 * Same as fillSeries, but every formula is shifted down by rows through formatAltIndexed
	 * instead of across columns.
	 */
	protected final void fillSeriesAlt(SeriesInfo baseSeries, int count) {
		XmlElement seriesNode = baseSeries.seriesNode;
		XmlElement dataNode = baseSeries.dataNode;
		if (isChartEx) {
			for (int i = 0; i < count; i++) {
				XmlElement seriesNodeCopy = new XmlElement(baseSeries.seriesNode);
				XmlElement.XmlAttribute idAttribute = seriesNodeCopy.getAttribute(XmlUtils.idAttribute);
				if (idAttribute != null)
					idAttribute.setValue(Integer.toString(baseSeries.startIndex + i + 1));

				XmlElement valFormula = XmlUtils.findFirst(seriesNodeCopy.findDescendants(formulaTag), r -> "val".equals(r.parent.getAttributeValue(typeAttrName)) || "size".equals(r.parent.getAttributeValue(typeAttrName)));
				valFormula.setText(baseSeries.valRef.formatAltIndexed(i + 1, buffer));
				seriesNode.insertAfter(seriesNodeCopy);
				seriesNode = seriesNodeCopy;
				if (baseSeries.dataNode != null && baseSeries.nameRef != null) {
					XmlElement dataNodeCopy = new XmlElement(baseSeries.dataNode);

					XmlElement nameFormula = XmlUtils.findFirst(dataNodeCopy.findDescendants(formulaTag), r -> txTag.equals(r.parent.parent.name));
					nameFormula.setText(baseSeries.nameRef.formatAltIndexed(i + 1, buffer));
					XmlElement dataId = dataNodeCopy.getChild(dataIdTag);
					if (dataId != null && idAttribute != null) {
						// Same id link as in fillSeries, read through getValue().
						dataId.setAttribute(valAttrName, idAttribute.getValue2());
					}

					dataNode.insertAfter(dataNodeCopy);
					dataNode = dataNodeCopy;
				}
				collectData(seriesNode, dataNode);
			}
		} else {
			for (int i = 0; i < count; i++) {
				XmlElement seriesNodeCopy = new XmlElement(baseSeries.seriesNode);
				XmlElement idx = seriesNodeCopy.getChild(idxTag);
				// <c:idx val="0" />
				if (idx != null) {
					idx.setAttribute(valAttrName, Integer.toString(baseSeries.startIndex + i + 1));
				}
				idx = seriesNodeCopy.getChild(orderTag);
				if (idx != null) {
					idx.setAttribute(valAttrName, Integer.toString(baseSeries.startIndex + i + 1));
				}

				ArrayList<XmlElement> formulas = seriesNodeCopy.findDescendants(formulaTag);
				XmlElement nameFormula = XmlUtils.findFirst(formulas, r -> txTag.equals(r.parent.parent.name));
				nameFormula.setText(baseSeries.nameRef.formatAltIndexed(i + 1, buffer));
				XmlElement valFormula = XmlUtils.findFirst(formulas, r -> valTag.equals(r.parent.parent.name) || yValTag.equals(r.parent.parent.name));
				valFormula.setText(baseSeries.valRef.formatAltIndexed(i + 1, buffer));
				// Accent cycling matches fillSeries, based on the zero-based copy number.
				baseSeries.updateAccents(seriesNodeCopy, i);
				seriesNode.insertAfter(seriesNodeCopy);
				seriesNode = seriesNodeCopy;
				collectSeries(seriesNode);
			}
		}
	}
}
