/*
 * A singleton holding element and attribute names for WordprocessingML, VML, charts and diagrams
 * as prefixed qualified names, plus textTagSet built from some of them. The String fields are
 * compile-time constants and field initializers run before the constructor body, so each name is
 * set when textTagSet is built.
 */
package hr.fenroria.templater;

final class WordmlTags {
    public static WordmlTags MODULE$;

    static {
        new WordmlTags();
    }

    private WordmlTags() {
        MODULE$ = this;
        // setFactory comes from NumberChecks.MODULE$, so NumberChecks must be initialized before
        // this class's static block finishes.
        SetFactory setFactory = NumberChecks.MODULE$.setFactory;
        // Built from 11 names: text, hyperlink, simple field, field instruction text, chart,
        // shape, text path, footnote and endnote references, alias and tag.
        textTagSet = (ImmutableSet) setFactory.apply(NumberChecks.wrapArray((Object[]) new String[]{
                textTag, hyperlinkTag, simpleFieldTag, instrTextTag, chartTag, shapeTag, textpathTag,
                footnoteReferenceTag, endnoteReferenceTag, aliasTag, tagTag}));
    }

    /**
     * Each name carries its conventional prefix, so an equality check on getNodeName, as in
     * TagNameMatcher, matches only documents that use these same prefixes.
     */
    final String runTag = "w:r";
    final String textTag = "w:t";
    final String cellTag = "w:tc";
    final String rowTag = "w:tr";
    final String tableTag = "w:tbl";
    final String tableGridTag = "w:tblGrid";
    final String simpleFieldTag = "w:fldSimple";
    final String instrTag = "w:instr";
    final String instrTextTag = "w:instrText";
    final String cellPropsTag = "w:tcPr";
    final String cellWidthTag = "w:tcW";
    final String vMergeTag = "w:vMerge";
    /**
     * Unlike most entries here, w:w, w:orient, w:type, w:styleId, w:val, w:id, w:tooltip and
     * w:anchor are attribute names, not element names.
     */
    final String widthTag = "w:w";
    final String gridSpanTag = "w:gridSpan";
    final String paragraphTag = "w:p";
    final String paragraphPropsTag = "w:pPr";
    final String sectionPropsTag = "w:sectPr";
    final String paragraphStyleTag = "w:pStyle";
    final String pageSizeTag = "w:pgSz";
    final String orientTag = "w:orient";
    final String numPropsTag = "w:numPr";
    final String ilvlTag = "w:ilvl";
    final String typeTag = "w:type";
    final String breakTag = "w:br";
    /**
     * The wp: prefix belongs to WordprocessingML drawing, not the main w: namespace.
     */
    final String docPrTag = "wp:docPr";
    final String bodyTag = "w:body";
    final String styleTag = "w:style";
    final String styleIdTag = "w:styleId";
    final String valTag = "w:val";
    final String numTag = "w:num";
    final String numIdTag = "w:numId";
    final String abstractNumTag = "w:abstractNum";
    final String abstractNumIdTag = "w:abstractNumId";
    final String basedOnTag = "w:basedOn";
    final String nsidTag = "w:nsid";
    final String headerReferenceTag = "w:headerReference";
    final String footerReferenceTag = "w:footerReference";
    final String bookmarkStartTag = "w:bookmarkStart";
    final String bookmarkEndTag = "w:bookmarkEnd";
    final String idTag = "w:id";
    final String hyperlinkTag = "w:hyperlink";
    final String tooltipTag = "w:tooltip";
    final String anchorTag = "w:anchor";
    final String footnoteReferenceTag = "w:footnoteReference";
    final String endnoteReferenceTag = "w:endnoteReference";
    final String aliasTag = "w:alias";
    final String tagTag = "w:tag";
    /**
     * VML shape names use the v: prefix.
     */
    final String shapeTag = "v:shape";
    final String shapeTypeTag = "v:shapetype";
    final String textpathTag = "v:textpath";
    /**
     * Chart part names use c:, with c15: and c16: for later chart extension namespaces.
     */
    final String chartTag = "c:chart";
    final String externalDataTag = "c:externalData";
    final String chartFormulaTag = "c:f";
    final String strCacheTag = "c:strCache";
    final String strRefTag = "c:strRef";
    final String numCacheTag = "c:numCache";
    final String numRefTag = "c:numRef";
    final String dlblRangeCacheTag = "c15:dlblRangeCache";
    final String datalabelsRangeTag = "c15:datalabelsRange";
    final String c15FormulaTag = "c15:f";
    final String ptCountTag = "c:ptCount";
    final String ptTag = "c:pt";
    final String dPtTag = "c:dPt";
    final String idxTag = "c:idx";
    final String chartValueTag = "c:v";
    /**
     * Diagram part names use dgm:.
     */
    final String relIdsTag = "dgm:relIds";
    final String cxnTag = "dgm:cxn";
    /**
     * Content control and data binding names; ds:itemID uses the custom XML data store prefix, not
     * w:.
     */
    final String sdtContentTag = "w:sdtContent";
    final String sdtPropsTag = "w:sdtPr";
    final String dataBindingTag = "w:dataBinding";
    final String xpathTag = "w:xpath";
    final String itemIdTag = "ds:itemID";
    final String storeItemIdTag = "w:storeItemID";
    final String prefixMappingsTag = "w:prefixMappings";
    final String uniqueIdTag = "c16:uniqueId";

    // tags whose content is treated as text
    final ImmutableSet<String> textTagSet;
}
