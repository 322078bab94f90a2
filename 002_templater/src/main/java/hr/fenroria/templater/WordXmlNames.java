/*
 * Singleton holding prefixed WordprocessingML, DrawingML, VML, chart and diagram element and
 * attribute names, plus a set of tag names. The code shown compares them as plain strings with
 * getNodeName, or passes them to getAttribute and getAttributeNode. They therefore match only
 * where a document uses these exact prefixes, such as w: and wp:. The single instance is created
 * by the static initializer and assigned to instance at the start of the constructor.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.Set;

final class WordXmlNames {
    public static WordXmlNames instance;
    final String run;
    final String text;
    final String tableCell;
    final String tableRow;
    final String table;
    final String tableGrid;
    final String fieldSimple;
    final String instr;
    final String instrText;
    final String tableCellProps;
    final String tableCellWidth;
    final String vMerge;
    final String widthAttr;
    final String gridSpan;
    final String paragraph;
    final String paragraphProps;
    final String sectionProps;
    /**
     * LevelStyleRecorder reads this child, whose w:val names the style it records in pageEntries.
     */
    final String paragraphStyle;
    final String pageSize;
    final String orient;
    /**
     * ListStyleCollector looks for numPr under w:pPr, and then for ilvl and numId beneath it.
     */
    final String numberingProps;
    /**
     * Used both as the attribute name on the element LevelStyleRecorder visits and as the child
     * element name under w:numPr that ListStyleCollector reads.
     */
    final String ilvl;
    final String level;
    final String typeAttr;
    final String lineBreak;
    final String fieldChar;
    final String fieldCharType;
    final String drawing;
    final String docProps;
    final String body;
    final String style;
    /**
     * The style id read by ListStyleCollector; it keys pageEntries and is searched for Hyperlink.
     */
    final String styleId;
    /**
     * The common value attribute; LevelStyleRecorder and ListStyleCollector read it from the
     * w:pStyle, w:basedOn, w:ilvl and w:numId elements.
     */
    final String value;
    final String num;
    final String numId;
    final String abstractNum;
    final String abstractNumId;
    /**
     * Names the parent style that ListStyleCollector inherits a page entry from.
     */
    final String basedOn;
    final String nsid;
    final String headerReference;
    final String footerReference;
    public final String bookmarkStart;
    public final String bookmarkEnd;
    public final String id;
    final String hyperlink;
    final String tooltip;
    final String anchor;
    final String footnoteReference;
    final String endnoteReference;
    final String alias;
    final String tag;
    /**
     * Together with drawing, one of the two names PictOrDrawingFilter accepts.
     */
    final String pict;
    final String vShape;
    final String vShapeType;
    final String vTextpath;
    final String vRoundrect;
    public final String chart;
    public final String externalData;
    private final String chartAutoUpdate;
    final String diagramRelIds;
    final String diagramCxn;
    final String sdtContent;
    final String sdt;
    final String sdtPr;
    final String dataBinding;
    final String xpath;
    final String storeItemId;
    final String prefixMappings;
    /**
     * Immutable Scala set of twelve distinct names drawn from the fields above.
     */
    final Set<String> skippedTags;

    static {
        new WordXmlNames();
    }

    private WordXmlNames() {
        instance = this;
        run = "w:r";
        text = "w:t";
        tableCell = "w:tc";
        tableRow = "w:tr";
        table = "w:tbl";
        tableGrid = "w:tblGrid";
        fieldSimple = "w:fldSimple";
        instr = "w:instr";
        instrText = "w:instrText";
        tableCellProps = "w:tcPr";
        tableCellWidth = "w:tcW";
        vMerge = "w:vMerge";
        widthAttr = "w:w";
        gridSpan = "w:gridSpan";
        paragraph = "w:p";
        paragraphProps = "w:pPr";
        sectionProps = "w:sectPr";
        paragraphStyle = "w:pStyle";
        pageSize = "w:pgSz";
        orient = "w:orient";
        numberingProps = "w:numPr";
        ilvl = "w:ilvl";
        level = "w:lvl";
        typeAttr = "w:type";
        lineBreak = "w:br";
        fieldChar = "w:fldChar";
        fieldCharType = "w:fldCharType";
        drawing = "w:drawing";
        docProps = "wp:docPr";
        body = "w:body";
        style = "w:style";
        styleId = "w:styleId";
        value = "w:val";
        num = "w:num";
        numId = "w:numId";
        abstractNum = "w:abstractNum";
        abstractNumId = "w:abstractNumId";
        basedOn = "w:basedOn";
        nsid = "w:nsid";
        headerReference = "w:headerReference";
        footerReference = "w:footerReference";
        bookmarkStart = "w:bookmarkStart";
        bookmarkEnd = "w:bookmarkEnd";
        id = "w:id";
        hyperlink = "w:hyperlink";
        tooltip = "w:tooltip";
        anchor = "w:anchor";
        footnoteReference = "w:footnoteReference";
        endnoteReference = "w:endnoteReference";
        alias = "w:alias";
        tag = "w:tag";
        pict = "w:pict";
        vShape = "v:shape";
        vShapeType = "v:shapetype";
        vTextpath = "v:textpath";
        vRoundrect = "v:roundrect";
        chart = "c:chart";
        externalData = "c:externalData";
        chartAutoUpdate = "c:autoUpdate";
        diagramRelIds = "dgm:relIds";
        diagramCxn = "dgm:cxn";
        sdtContent = "w:sdtContent";
        sdt = "w:sdt";
        sdtPr = "w:sdtPr";
        dataBinding = "w:dataBinding";
        xpath = "w:xpath";
        storeItemId = "w:storeItemID";
        prefixMappings = "w:prefixMappings";
        // This line must stay after the assignments it reads, since a final field cannot be read
        // before it is assigned.
        skippedTags = (Set) Predef$.MODULE$.Set().apply((Seq) Predef$.MODULE$.wrapRefArray(new String[]{text, hyperlink, fieldSimple, instrText, chart, vShape, vTextpath, footnoteReference, endnoteReference, alias, tag, docProps}));
    }
}
