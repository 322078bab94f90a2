/*
 * Defines shared InternedKey constants for WordprocessingML element and attribute names, each
 * pairing a local name with its namespace URI, so parsing and templating code can compare element
 * names against one prebuilt key instead of rebuilding name strings. Most keys use the main
 * wordprocessingml namespace, and the rest use the drawing, VML, diagram, relationships and Word
 * 2010/2012 extension namespaces, or no namespace. The closing inlineTags set gathers keys for
 * content-carrying elements, including two keys taken from ChartSeriesTemplate, into a HashSet for
 * membership tests. Java initializes static fields in textual order, so the set must stay below
 * every field it lists, or it would collect nulls.
 */
package hr.fenroria.templater;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Pre-interned WordprocessingML element and attribute names.
 * Entries are grouped by XML namespace.
 */
abstract class WordmlNames {

    // --- Main WordprocessingML namespace ---
    public static final InternedKey runTag = InternedKey.of("r", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:t holds the literal text of a run and is one of the keys in inlineTags.
     */
    public static final InternedKey textTag = InternedKey.of("t", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * Table structure: w:tc is a cell inside a w:tr row, and the row sits inside a w:tbl table.
     */
    public static final InternedKey tableCellTag = InternedKey.of("tc", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey tableRowTag = InternedKey.of("tr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey tableTag = InternedKey.of("tbl", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:tblGrid holds the table's column definitions that cells are laid out against.
     */
    public static final InternedKey tableGridTag = InternedKey.of("tblGrid", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:fldSimple is a field written as a single element, and it is in inlineTags.
     */
    public static final InternedKey simpleFieldTag = InternedKey.of("fldSimple", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * instr carries the field code of a simple field.
     */
    public static final InternedKey instructionTag = InternedKey.of("instr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:instrText holds field code text inside a complex field delimited by fldChar runs, and it
     * is in inlineTags.
     */
    public static final InternedKey instructionTextTag = InternedKey.of("instrText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:tcPr is the property block of a table cell.
     */
    public static final InternedKey cellPropertiesTag = InternedKey.of("tcPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:tcW gives the preferred width of a cell.
     */
    public static final InternedKey cellWidthTag = InternedKey.of("tcW", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:vMerge marks a cell as part of a vertically merged range.
     */
    public static final InternedKey verticalMergeTag = InternedKey.of("vMerge", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w and h are the width and height values on sizing elements such as tcW and pgSz.
     */
    public static final InternedKey widthTag = InternedKey.of("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey heightTag = InternedKey.of("h", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:gridSpan is the number of grid columns a single cell covers.
     */
    public static final InternedKey gridSpanTag = InternedKey.of("gridSpan", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:p is a paragraph, the usual container of runs.
     */
    public static final InternedKey paragraphTag = InternedKey.of("p", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:pPr holds paragraph formatting.
     */
    public static final InternedKey paragraphPropertiesTag = InternedKey.of("pPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:sectPr defines section layout such as page size and header and footer references.
     */
    public static final InternedKey sectionPropertiesTag = InternedKey.of("sectPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:pStyle names the style applied to a paragraph through its val attribute.
     */
    public static final InternedKey paragraphStyleTag = InternedKey.of("pStyle", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:pgSz is the page size element inside sectPr.
     */
    public static final InternedKey pageSizeTag = InternedKey.of("pgSz", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * orient selects portrait or landscape on pgSz.
     */
    public static final InternedKey orientationAttr = InternedKey.of("orient", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:numPr attaches list numbering to a paragraph.
     */
    public static final InternedKey numberingPropertiesTag = InternedKey.of("numPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:ilvl is the list level within numPr.
     */
    public static final InternedKey listLevelTag = InternedKey.of("ilvl", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:lvl defines one level inside an abstractNum definition.
     */
    public static final InternedKey levelTag = InternedKey.of("lvl", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * type is the kind attribute, for example on a w:br break.
     */
    public static final InternedKey typeAttr = InternedKey.of("type", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:br is a break inside a run, and its kind comes from the type attribute.
     */
    public static final InternedKey breakTag = InternedKey.of("br", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:tab is a tab character inside a run.
     */
    public static final InternedKey tabTag = InternedKey.of("tab", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:fldChar marks the boundaries of a complex field.
     */
    public static final InternedKey fieldCharTag = InternedKey.of("fldChar", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * fldCharType on fldChar tells begin, separate or end.
     */
    public static final InternedKey fieldCharTypeAttr = InternedKey.of("fldCharType", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:drawing wraps DrawingML content placed in a run.
     */
    public static final InternedKey drawingTag = InternedKey.of("drawing", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:body is the root of the main document content.
     */
    public static final InternedKey bodyTag = InternedKey.of("body", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:style is one style definition, identified by styleId.
     */
    public static final InternedKey styleTag = InternedKey.of("style", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey styleIdAttr = InternedKey.of("styleId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * val is the generic value attribute shared by many WordprocessingML elements.
     */
    public static final InternedKey valueAttr = InternedKey.of("val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:num maps a numId to an abstractNum through abstractNumId.
     */
    public static final InternedKey numTag = InternedKey.of("num", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey numIdTag = InternedKey.of("numId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey abstractNumTag = InternedKey.of("abstractNum", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey abstractNumIdTag = InternedKey.of("abstractNumId", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * w:basedOn names the parent style a style inherits from.
     */
    public static final InternedKey basedOnTag = InternedKey.of("basedOn", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:nsid is an identifier on numbering definitions.
     */
    public static final InternedKey nsidTag = InternedKey.of("nsid", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * Header and footer references inside sectPr point to header and footer parts.
     */
    public static final InternedKey headerReferenceTag = InternedKey.of("headerReference", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey footerReferenceTag = InternedKey.of("footerReference", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * Bookmark start and end elements are paired by their id attribute.
     */
    public static final InternedKey bookmarkStartTag = InternedKey.of("bookmarkStart", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey bookmarkEndTag = InternedKey.of("bookmarkEnd", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * id is the identifier attribute used by bookmarks and other paired elements.
     */
    public static final InternedKey idAttr = InternedKey.of("id", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:hyperlink wraps runs, and it is in inlineTags.
     */
    public static final InternedKey hyperlinkTag = InternedKey.of("hyperlink", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    /**
     * tooltip and anchor are hyperlink attributes: the hover text and an in-document bookmark
     * target.
     */
    public static final InternedKey tooltipAttr = InternedKey.of("tooltip", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey anchorAttr = InternedKey.of("anchor", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * Footnote and endnote reference marks inside runs, and both are in inlineTags.
     */
    public static final InternedKey footnoteReferenceTag = InternedKey.of("footnoteReference", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey endnoteReferenceTag = InternedKey.of("endnoteReference", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:alias and w:tag are content-control properties (a display name and a tag string), and both
     * are in inlineTags.
     */
    public static final InternedKey aliasTag = InternedKey.of("alias", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey tagTag = InternedKey.of("tag", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:listItem is one entry of a combo-box or drop-down content control, with value and
     * displayText attributes, and it is in inlineTags.
     */
    public static final InternedKey listItemTag = InternedKey.of("listItem", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey valueTag = InternedKey.of("value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey displayTextTag = InternedKey.of("displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:pict wraps legacy VML graphics.
     */
    public static final InternedKey pictTag = InternedKey.of("pict", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * Structured document tag (content control): sdt holds sdtPr properties and sdtContent.
     */
    public static final InternedKey sdtContentTag = InternedKey.of("sdtContent", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey sdtTag = InternedKey.of("sdt", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey sdtPropertiesTag = InternedKey.of("sdtPr", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:dataBinding binds a content control to a custom XML part through xpath, storeItemID and
     * prefixMappings.
     */
    public static final InternedKey dataBindingTag = InternedKey.of("dataBinding", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey xpathTag = InternedKey.of("xpath", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey storeItemIdTag = InternedKey.of("storeItemID", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
    public static final InternedKey prefixMappingsTag = InternedKey.of("prefixMappings", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    /**
     * w:altChunk imports external content into the document, and it is in inlineTags.
     */
    public static final InternedKey altChunkTag = InternedKey.of("altChunk", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

    // --- Word processing drawing ---
    public static final InternedKey docPrTag = InternedKey.of("docPr", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");

    // --- VML (legacy Word drawings) ---
    public static final InternedKey vmlShapeTag = InternedKey.of("shape", "urn:schemas-microsoft-com:vml");
    /**
     * VML shape-related keys, and textpath is in inlineTags.
     */
    public static final InternedKey vmlShapeTypeTag = InternedKey.of("shapetype", "urn:schemas-microsoft-com:vml");
    public static final InternedKey vmlTextPathTag = InternedKey.of("textpath", "urn:schemas-microsoft-com:vml");
    public static final InternedKey vmlRoundRectTag = InternedKey.of("roundrect", "urn:schemas-microsoft-com:vml");

    // --- DrawingML diagram (SmartArt) ---
    public static final InternedKey relIdsTag = InternedKey.of("relIds", "http://schemas.openxmlformats.org/drawingml/2006/diagram");
    /**
     * cxn is a connection entry in a SmartArt data model.
     */
    public static final InternedKey diagramConnectionTag = InternedKey.of("cxn", "http://schemas.openxmlformats.org/drawingml/2006/diagram");
    /** {@code dm} in the relationships namespace. */
    public static final InternedKey dmTag = InternedKey.of("dm", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

    // --- Non-namespaced names (local names alone) ---
    public static final InternedKey descrAttr = InternedKey.of("descr");
    /**
     * string has no namespace, so its key is built from the local name alone.
     */
    public static final InternedKey stringTag = InternedKey.of("string");

    /**
     * alt is another name without a namespace.
     */
    public static final InternedKey altAttr = InternedKey.of("alt");

    // --- Word 2012 / 2010 ML extensions ---
    public static final InternedKey repeatingSectionItemTag = InternedKey.of("repeatingSectionItem", "http://schemas.microsoft.com/office/word/2012/wordml");
    /**
     * textId and paraId are Word 2010 identifiers carried on paragraphs.
     */
    public static final InternedKey textIdTag = InternedKey.of("textId", "http://schemas.microsoft.com/office/word/2010/wordml");
    public static final InternedKey paraIdTag = InternedKey.of("paraId", "http://schemas.microsoft.com/office/word/2010/wordml");

    // --- Inline content-carrier elements ---
    public static final Set<InternedKey> inlineTags = new HashSet<>(Arrays.asList(
            textTag, hyperlinkTag, simpleFieldTag, instructionTextTag,
            ChartSeriesTemplate.chartNs, ChartSeriesTemplate.chartExNs,
            vmlShapeTag, vmlTextPathTag, altChunkTag,
            footnoteReferenceTag, endnoteReferenceTag,
            aliasTag, tagTag, docPrTag, listItemTag));
}
