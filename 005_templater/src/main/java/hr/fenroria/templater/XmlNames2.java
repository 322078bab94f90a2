/*
 * Singleton of qualified element and attribute names for WordprocessingML (w:, wp:), VML (v:),
 * chart (c:, c15:, c16:), diagram (dgm:) and data-store (ds:) markup, built once when the class
 * loads. Callers compare these strings with getNodeName or pass them to getAttribute and similar
 * lookups, so a match depends on the document using exactly these prefixes. The same namespace
 * bound to another prefix would not match.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.Set;

final class XmlNames2 {
    /**
     * Set first in the private constructor, which the static block runs.
     */
    public static XmlNames2 instance;

    final String run;
    final String text;
    final String tableCell;
    final String tableRow;
    final String table;
    final String tableGrid;
    final String simpleField;
    final String instr;
    final String instrText;
    final String tableCellProps;
    final String tableCellWidth;
    final String verticalMerge;
    final String width;
    final String gridSpan;
    final String paragraph;
    final String paragraphProps;
    final String sectionProps;
    final String paragraphStyle;
    final String numberingProps;
    final String numberingLevel;
    /**
     * An attribute name, not an element: findPageBoundary reads it from w:br to tell a page break
     * ("page") from other breaks.
     */
    final String type;
    final String lineBreak;
    /**
     * nextDocPrId reads the unprefixed id of these elements, and isContentElement counts them as
     * content.
     */
    final String drawingDocProps;
    final String body;
    final String style;
    final String styleId;
    final String valAttribute;
    final String num;
    final String numId;
    final String abstractNum;
    final String abstractNumId;
    final String basedOn;
    final String nsid;
    final String headerReference;
    final String footerReference;
    final String bookmarkStart;
    final String bookmarkEnd;
    /**
     * The prefixed w:id attribute that assignBookmarkIds rewrites; nextDocPrId reads the
     * unprefixed "id" instead.
     */
    final String idAttr;
    final String hyperlink;
    final String tooltip;
    final String anchor;
    final String footnoteReference;
    final String endnoteReference;
    final String alias;
    final String tag;
    final String vmlShape;
    final String shapeType;
    final String textpath;
    final String chart;
    final String externalData;
    final String chartFormula;
    final String strCache;
    final String strRef;
    final String numCache;
    final String numRef;
    final String dlblRangeCache;
    final String datalabelsRange;
    final String c15Formula;
    final String ptCount;
    final String chartPoint;
    final String dPt;
    final String idx;
    final String chartValue;
    final String relIds;
    final String cxn;
    final String sdtContent;
    final String sdtPr;
    final String dataBinding;
    final String xpath;
    final String itemID;
    final String storeItemID;
    final String prefixMappings;
    final String uniqueId;
    /**
     * Eleven names, from w:t to w:tag, gathered into an immutable set for membership tests.
     */
    final Set<String> textContainerTags;

    static {
        // Creating the object is enough, because the constructor stores itself in instance.
        new XmlNames2();
    }

    private XmlNames2() {
        instance = this;

        run = "w:r";
        text = "w:t";
        tableCell = "w:tc";
        tableRow = "w:tr";
        table = "w:tbl";
        tableGrid = "w:tblGrid";
        simpleField = "w:fldSimple";
        instr = "w:instr";
        instrText = "w:instrText";
        tableCellProps = "w:tcPr";
        tableCellWidth = "w:tcW";
        verticalMerge = "w:vMerge";
        width = "w:w";
        gridSpan = "w:gridSpan";
        paragraph = "w:p";
        paragraphProps = "w:pPr";
        sectionProps = "w:sectPr";
        paragraphStyle = "w:pStyle";
        numberingProps = "w:numPr";
        numberingLevel = "w:ilvl";
        type = "w:type";
        lineBreak = "w:br";
        drawingDocProps = "wp:docPr";
        body = "w:body";
        style = "w:style";
        styleId = "w:styleId";
        valAttribute = "w:val";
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
        idAttr = "w:id";
        hyperlink = "w:hyperlink";
        tooltip = "w:tooltip";
        anchor = "w:anchor";
        footnoteReference = "w:footnoteReference";
        endnoteReference = "w:endnoteReference";
        alias = "w:alias";
        tag = "w:tag";

        vmlShape = "v:shape";
        shapeType = "v:shapetype";
        textpath = "v:textpath";

        chart = "c:chart";
        externalData = "c:externalData";
        chartFormula = "c:f";
        strCache = "c:strCache";
        strRef = "c:strRef";
        numCache = "c:numCache";
        numRef = "c:numRef";
        dlblRangeCache = "c15:dlblRangeCache";
        datalabelsRange = "c15:datalabelsRange";
        c15Formula = "c15:f";
        ptCount = "c:ptCount";
        chartPoint = "c:pt";
        dPt = "c:dPt";
        idx = "c:idx";
        chartValue = "c:v";

        relIds = "dgm:relIds";
        cxn = "dgm:cxn";
        sdtContent = "w:sdtContent";
        sdtPr = "w:sdtPr";
        dataBinding = "w:dataBinding";
        xpath = "w:xpath";
        itemID = "ds:itemID";
        storeItemID = "w:storeItemID";
        prefixMappings = "w:prefixMappings";
        uniqueId = "c16:uniqueId";
        Predef$ predef = Predef$.MODULE$;
        // Built last because it reads eleven fields assigned above; if placed earlier, it would
        // hold nulls.
        textContainerTags = (Set) predef.Set().apply((Seq) predef.wrapRefArray((Object[]) new String[]{text, hyperlink, simpleField, instrText, chart, vmlShape, textpath, footnoteReference, endnoteReference, alias, tag}));
    }
}
