/*
 * Holds the interned keys used to match element and attribute names in slide XML, so other code
 * compares names by key rather than by raw string. Element keys pair a local name with a namespace
 * URI, mostly the DrawingML and PresentationML main namespaces. Attribute keys carry only a local
 * name, so they match unprefixed attributes such as those on table cells and grid columns. One
 * shared set groups some of these keys with two chart namespace keys taken from
 * ChartSeriesTemplate, for membership tests elsewhere.
 */
package hr.fenroria.templater;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Abstract and holding only static members, it serves as a constant holder and is never
 * instantiated here.
 */
abstract class OoxmlTags {

	// Drawing
	public static final InternedKey drawingRun = InternedKey.of("r", "http://schemas.openxmlformats.org/drawingml/2006/main");
	/**
	 * Every key in this group uses the same DrawingML main namespace URI, so a same-named element
	 * in another namespace will not match.
	 */
	public static final InternedKey drawingText = InternedKey.of("t", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey drawingParagraph = InternedKey.of("p", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey paragraphProps = InternedKey.of("pPr", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey runProps = InternedKey.of("rPr", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey tableRow = InternedKey.of("tr", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey tableCell = InternedKey.of("tc", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey table = InternedKey.of("tbl", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey tableGrid = InternedKey.of("tblGrid", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey noBullet = InternedKey.of("buNone", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey charBullet = InternedKey.of("buChar", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey autoNumBullet = InternedKey.of("buAutoNum", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey lineBreak = InternedKey.of("br", "http://schemas.openxmlformats.org/drawingml/2006/main");
	public static final InternedKey hyperlinkClick = InternedKey.of("hlinkClick", "http://schemas.openxmlformats.org/drawingml/2006/main");
	/**
	 * These two column and row id keys use a separate extension namespace, not the DrawingML main
	 * one, so lookups must go through these keys rather than drawingRun's namespace.
	 */
	public static final InternedKey rowIdExt = InternedKey.of("rowId", "http://schemas.microsoft.com/office/drawing/2014/main");
	public static final InternedKey colIdExt = InternedKey.of("colId", "http://schemas.microsoft.com/office/drawing/2014/main");

	// PresentationML
	public static final InternedKey slide = InternedKey.of("sp", "http://schemas.openxmlformats.org/presentationml/2006/main");
	/**
	 * Keys in this group are bound to the PresentationML namespace; the slide key above matches
	 * the local name "sp".
	 */
	public static final InternedKey slideNvSpPr = InternedKey.of("nvSpPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
	public static final InternedKey nvPr = InternedKey.of("nvPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
	public static final InternedKey cNvPr = InternedKey.of("cNvPr", "http://schemas.openxmlformats.org/presentationml/2006/main");
	public static final InternedKey placeholderPh = InternedKey.of("ph", "http://schemas.openxmlformats.org/presentationml/2006/main");
	public static final InternedKey txBody = InternedKey.of("txBody", "http://schemas.openxmlformats.org/presentationml/2006/main");
	public static final InternedKey cSld = InternedKey.of("cSld", "http://schemas.openxmlformats.org/presentationml/2006/main");
	public static final InternedKey graphicFrame = InternedKey.of("graphicFrame", "http://schemas.openxmlformats.org/presentationml/2006/main");


	/**
	 * Attribute keys are created without a namespace, so they match only unprefixed attributes
	 * such as gridSpan or hMerge on a table cell.
	 */
	public static final InternedKey gridSpanAttr = InternedKey.of("gridSpan");
	public static final InternedKey rowSpanAttr = InternedKey.of("rowSpan");
	public static final InternedKey vMergeAttr = InternedKey.of("vMerge");
	public static final InternedKey hMergeAttr = InternedKey.of("hMerge");
	/**
	 * Local name "w"; PlaceholderReplacer reads and rewrites it on grid column elements when it
	 * widens a table.
	 */
	public static final InternedKey widthAttr = InternedKey.of("w");
	public static final InternedKey typeAttr = InternedKey.of("type");
	public static final InternedKey levelAttr = InternedKey.of("lvl");
	public static final InternedKey descrAttr = InternedKey.of("descr");
	public static final InternedKey valAttr = InternedKey.of("val");
	/**
	 * Built once at class initialisation and held in a public mutable HashSet, so any change made
	 * through it is seen by every user; the two ChartSeriesTemplate keys must be initialised
	 * before this line runs.
	 */
	public static final HashSet<InternedKey> contentSkipTags = new HashSet<>(Arrays.asList(
			drawingText,
			hyperlinkClick,
			ChartSeriesTemplate.chartNs,
			ChartSeriesTemplate.chartExNs,
			cNvPr
	));


}
