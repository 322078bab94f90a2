/*
 * Reads paragraph-style and list-numbering definitions from a document package and renumbers list
 * paragraphs so that repeated content can get its own numbering. The constructor first scans each
 * given part for paragraph styles that carry numbering. It then reads the num and abstractNum
 * elements of the styles part, recording the highest ids, the last node of each kind as an
 * insertion point, and the nsid values in use. isStyled and styleNumber answer queries from that
 * data and cache each answer on the paragraph element. assignNumbering appends new num elements,
 * and abstractNum elements when cloning, after those insertion points and points the paragraphs at
 * them.
 */
package hr.fenroria.templater;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

final class StyleRegistry {
	private final OpcPackage opcPackage;
	private final DocumentEntry stylesPart;
	private final ArrayList<DocumentEntry> parts;
	/**
	 * Maps a paragraph style id to numbering info. collectStyles fills it first, then abstractNum
	 * levels that name a paragraph style add to it without overwriting entries already present.
	 */
	private final HashMap<String, StyleInfo> charStyles = new HashMap<>();
	/**
	 * num elements of the styles part keyed by their numId attribute, including those added by
	 * assignNumbering.
	 */
	private final HashMap<String, StyleEntry> styleEntries = new HashMap<>();
	/**
	 * abstractNum elements keyed by abstractNumId, including the copies made by assignNumbering.
	 */
	private final HashMap<String, NumberingEntry> numberingEntries = new HashMap<>();
	/**
	 * Every non-empty nsid value read in the constructor; nextUniqueId skips these.
	 */
	private final HashSet<String> usedNames = new HashSet<>();

    /**
     * Highest numId seen or assigned; each new num takes the next value.
     */
    private int maxStyleNumber = 0;
    private int maxNumberingNumber = 0;
    /**
     * Last num and abstractNum element seen. New copies are inserted after them and become the new
     * insertion point, so copies appear in creation order. Both are non-null whenever a matching
     * map entry exists, because entries and these nodes are set in the same loops.
     */
    private XmlElement lastStyleNode = null;
    private XmlElement lastNumberingNode = null;
    /**
     * Seeded from the last non-empty nsid parsed as hexadecimal; stays 0 when that text is not
     * valid hex.
     */
    private long uniqueCounter = 0;
    /**
     * Set when any part declares a style with id Hyperlink, or after ensureHyperlinkStyle adds
     * one.
     */
    private boolean hasHyperlinkStyle = false;

    /**
     * Character style with id Hyperlink, parsed and appended by ensureHyperlinkStyle.
     */
    private static final byte[] HYPERLINK_STYLE_XML = ("<w:style xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:styleId=\"Hyperlink\" "
            + "w:type=\"character\"><w:name w:val=\"Hyperlink\"/><w:basedOn w:val=\"DefaultParagraphFont\"/><w:uiPriority w:val=\"99\"/><w:unhideWhenUsed/>"
            + "<w:rsid w:val=\"00385366\"/><w:rPr><w:color w:val=\"0000FF\" w:themeColor=\"hyperlink\"/><w:u w:val=\"single\"/></w:rPr></w:style>")
                    .getBytes(StandardCharsets.UTF_8);

	public StyleRegistry(OpcPackage opcPackage, DocumentEntry stylesPart, ArrayList<DocumentEntry> parts) {
		this.opcPackage = opcPackage;
		this.stylesPart = stylesPart;
		this.parts = parts;
        // Parts are scanned in list order, so a style can only inherit numbering from a base style
        // recorded earlier.
        for(DocumentEntry part : parts)
            collectStyles(part);

        if(stylesPart != null) {
            // A num without a numId attribute is not registered but still becomes the insertion
            // point.
            ArrayList<XmlElement> children = stylesPart.getTree().findDescendants(WordmlNames.numTag);
            for(XmlElement n: children) {
                StyleEntry entry = new StyleEntry(n);
                if(entry.styleId.length() != 0) {
                    styleEntries.put(entry.styleId, entry);
                    if(entry.numericValue > maxStyleNumber)
                        maxStyleNumber = entry.numericValue;
                }
                lastStyleNode = n;
            }
            String lastName = "";
            children = stylesPart.getTree().findDescendants(WordmlNames.abstractNumTag);
            for(XmlElement n: children) {
                NumberingEntry entry = new NumberingEntry(n);
                if(entry.abstractNumId.length() != 0) {
                    numberingEntries.put(entry.abstractNumId, entry);
                    if(entry.numericValue > maxNumberingNumber)
                        maxNumberingNumber = entry.numericValue;
                    if(entry.linkedName().length() != 0) {
                        lastName = entry.linkedName();
                        usedNames.add(entry.linkedName());
                    }
                }
                // Each lvl element with a level attribute and a paragraph style maps that style to
                // the level; a level parsed as -1 is stored as null. The entry names the style
                // itself and has fromNumbering false.
                for(XmlElement e: n.getChildrenNamed(WordmlNames.levelTag)) {
                    String levelId = e.getAttributeValue(WordmlNames.listLevelTag);
                    XmlElement pStyle = e.getChild(WordmlNames.paragraphStyleTag);
                    if(!levelId.isEmpty() && pStyle != null) {
                        String pStyleId = pStyle.getAttributeValue(WordmlNames.valueAttr);
                        // The containsKey test keeps entries from collectStyles, which ran first.
                        if(pStyleId.length() > 0 && !charStyles.containsKey(pStyleId)) {
                            int lvlNum = XmlUtils.parseDigitsRange(0, levelId, levelId.length());
                            charStyles.put(pStyleId, new StyleInfo(lvlNum == -1 ? null : lvlNum, pStyleId, false));
                        }
                    }
                }
                lastNumberingNode = n;
            }
            // Only the nsid of the last abstractNum that has one seeds the counter; for example, a
            // last nsid of 00000010 starts it at 16.
            if(lastName.length() != 0) {
                try {
                    uniqueCounter = Long.parseLong(lastName, 16);
                }
                catch(NumberFormatException ignored) {
                }
            }
        }
	}

    /**
     * Records the styles of one part whose paragraph properties contain numbering and whose base
     * style is already in charStyles or is ListParagraph. It also notes a style with id Hyperlink,
     * even one without paragraph properties.
     */
    private void collectStyles(DocumentEntry entry) {
        for(XmlElement n: entry.getTree().getChildrenNamed(WordmlNames.styleTag)){
            String styleName = n.getAttributeValue(WordmlNames.styleIdAttr);
            if("Hyperlink".equals(styleName))
                hasHyperlinkStyle = true;
            XmlElement paraProps = n.getChild(WordmlNames.paragraphPropertiesTag);
            if(paraProps == null || styleName.isEmpty())
                continue;
            XmlElement basedOn = n.getChild(WordmlNames.basedOnTag);
            if(basedOn != null) {
                XmlElement numPr = paraProps.getChild(WordmlNames.numberingPropertiesTag);
                if(numPr != null) {
                    String basedOnStyle = basedOn.getAttributeValue(WordmlNames.valueAttr);
                    Integer num = null;
                    String aliasOf = "";
                    StyleInfo info = charStyles.get(basedOnStyle);
                    boolean isStyled;
                    // A base style already in charStyles passes on its alias and number. Only the
                    // literal ListParagraph qualifies without an entry, and it then starts with a
                    // null number and an empty alias.
                    if(info != null) {
                        isStyled = true;
                        aliasOf = info.styleName;
                        num = info.number;
                    }
                    else {
                        isStyled = "ListParagraph".equals(basedOnStyle);
                    }
                    if(isStyled) {
                        XmlElement level = numPr.getChild(WordmlNames.listLevelTag);
                        if(level != null) {
                            String levelStr = level.getAttributeValue(WordmlNames.valueAttr);
                            // A negative parse result keeps the inherited number instead.
                            int levelNum = XmlUtils.parseDigitsRange(0, levelStr, levelStr.length());
                            if(levelNum >= 0)
                                num = levelNum;
                        }
                        XmlElement numId = numPr.getChild(WordmlNames.numIdTag);
                        if(numId != null)
                            aliasOf = numId.getAttributeValue(WordmlNames.valueAttr);

                        // Stored with fromNumbering true, which isListStyled relies on; a later
                        // style with the same id replaces this entry.
                        charStyles.put(styleName, new StyleInfo(num, aliasOf, true));
                    }
                }
            }
        }
    }

    /**
     * Caches the answer in the paragraph's flagValue, so later changes to the paragraph or to
     * charStyles are not seen. A null paragraph is never styled.
     */
    public final boolean isStyled(XmlElement paragraph) {
        if(paragraph == null)
            return false;
        if(paragraph.flagValue != null)
            return paragraph.flagValue;
        boolean styled = computeStyled(paragraph);
        paragraph.flagValue = styled;
        return styled;
    }

    /**
     * Styled means the paragraph properties contain numbering properties, or name a paragraph
     * style found in charStyles.
     */
    private boolean computeStyled(XmlElement paragraph) {
        XmlElement paragraphProps = paragraph.getChild(WordmlNames.paragraphPropertiesTag);
        if(paragraphProps == null)
            return false;
        XmlElement numPr = paragraphProps.getChild(WordmlNames.numberingPropertiesTag);
        if(numPr != null)
            return true;
        XmlElement pStyle = paragraphProps.getChild(WordmlNames.paragraphStyleTag);
        return pStyle != null && charStyles.containsKey(pStyle.getAttributeValue(WordmlNames.valueAttr));
    }

    /**
     * Like computeStyled but uncached. A named style only counts when collectStyles recorded it
     * (fromNumbering true), not when it came from an abstractNum level.
     */
    public final boolean isListStyled(XmlElement paragraph) {
        if(paragraph == null)
            return false;
        XmlElement paragraphProps = paragraph.getChild(WordmlNames.paragraphPropertiesTag);
        if(paragraphProps == null)
            return false;
        XmlElement numPr = paragraphProps.getChild(WordmlNames.numberingPropertiesTag);
        if(numPr != null)
            return true;
        XmlElement pStyle = paragraphProps.getChild(WordmlNames.paragraphStyleTag);
        if(pStyle == null)
            return false;
        StyleInfo style = charStyles.get(pStyle.getAttributeValue(WordmlNames.valueAttr));
        return style != null && style.fromNumbering;
    }

    /**
     * Caches in numberValue the same way isStyled caches; a null paragraph gives 0.
     */
    public final int styleNumber(XmlElement paragraph) {
        if(paragraph == null)
            return 0;
        if(paragraph.numberValue != null)
            return paragraph.numberValue;
        int number = computeStyleNumber(paragraph);
        paragraph.numberValue = number;
        return number;
    }

    /**
     * Uses the paragraph's own numbering level when present, with an unparseable value giving 0.
     * Otherwise it uses the number recorded for its paragraph style, or 0. Example: ilvl 2 gives
     * 2; no numPr and a style recorded at level 1 gives 1.
     */
    private int computeStyleNumber(XmlElement paragraph) {
        XmlElement parentPr = paragraph.getChild(WordmlNames.paragraphPropertiesTag);
        if(parentPr == null)
            return 0;
        XmlElement numPr = parentPr.getChild(WordmlNames.numberingPropertiesTag);
        if(numPr == null)
            return charStyleNumber(parentPr);
        XmlElement lvl = numPr.getChild(WordmlNames.listLevelTag);
        if(lvl == null)
            return charStyleNumber(parentPr);
        String s = lvl.getAttributeValue(WordmlNames.valueAttr);
        int lvlInt = XmlUtils.parseDigitsRange(0, s, s.length());
        if(lvlInt == -1)
            return 0;
        return lvlInt;
    }

    /**
     * Receives the paragraph-properties element, not the paragraph, because it reads the pStyle
     * child directly.
     */
    private int charStyleNumber(XmlElement paragraph) {
        XmlElement pStyle = paragraph.getChild(WordmlNames.paragraphStyleTag);
        if(pStyle == null)
            return 0;
        StyleInfo info = charStyles.get(pStyle.getAttributeValue(WordmlNames.valueAttr));
        return info == null || info.number == null ? 0 : info.number;
    }

    /**
     * Returns the alias recorded for the style, which is a numId or a base style name, or empty
     * when the style is unknown.
     */
    private String charStyleId(XmlElement paragraph) {
        XmlElement pStyle = paragraph.getChild(WordmlNames.paragraphStyleTag);
        if(pStyle == null)
            return "";
        StyleInfo info = charStyles.get(pStyle.getAttributeValue(WordmlNames.valueAttr));
        return info == null ? "" : info.styleName;
    }

    /**
     * Text of the paragraph's text elements, joined in document order.
     */
    public static String textOf(XmlElement paragraph) {
        StringBuilder text = new StringBuilder();
        for (XmlElement t : paragraph.findDescendants(WordmlNames.textTag))
            text.append(t.text);
        return text.toString();
    }

    /**
     * Returns an empty string when the properties, numbering or numId element is absent.
     */
    public static String numIdOf(XmlElement paragraph) {
        XmlElement parentPr = paragraph.getChild(WordmlNames.paragraphPropertiesTag);
        if(parentPr == null)
            return "";
        XmlElement numPr = parentPr.getChild(WordmlNames.numberingPropertiesTag);
        if(numPr == null)
            return "";
        XmlElement numId = numPr.getChild(WordmlNames.numIdTag);
        return numId != null ? numId.getAttributeValue(WordmlNames.valueAttr) : "";
    }

    /**
     * Prefers the paragraph's own numId and falls back to the style's alias. Expects the
     * paragraph-properties child to exist, which isStyled being true guarantees.
     */
    public final String styleIdOf(XmlElement paragraph) {
        XmlElement parentPr = paragraph.getChild(WordmlNames.paragraphPropertiesTag);
        XmlElement numPr = parentPr.getChild(WordmlNames.numberingPropertiesTag);
        if(numPr == null)
            return charStyleId(parentPr);
        XmlElement numId = numPr.getChild(WordmlNames.numIdTag);
        return numId != null ? numId.getAttributeValue(WordmlNames.valueAttr) : charStyleId(parentPr);
    }

    /**
     * Does nothing unless the paragraph already has a numId element to overwrite.
     */
    private static void setNumId(XmlElement paragraph, int id) {
        XmlElement parentPr = paragraph.getChild(WordmlNames.paragraphPropertiesTag);
        if (parentPr == null)
            return;
        XmlElement numPr = parentPr.getChild(WordmlNames.numberingPropertiesTag);
        if(numPr == null)
            return;
        XmlElement numId = numPr.getChild(WordmlNames.numIdTag);
        if (numId == null)
            return;
        numId.setAttribute(WordmlNames.valueAttr, Integer.toString(id));
    }

    /**
     * For each styled paragraph, every distinct numbering id gets one fresh num copy, shared by
     * all paragraphs with that id in this call, and the paragraphs' numId is rewritten. With clone
     * set, the abstract definition is copied too, once per abstractNumId per call. Example: with
     * maxStyleNumber 7 and three paragraphs with numId 3, one num with numId 8 is added and all
     * three point to 8.
     */
    public final void assignNumbering(ArrayList<XmlElement> paragraphs, boolean clone) {
        if(stylesPart == null)
            return;

        // Only paragraph elements that pass isStyled are processed; without a styles part nothing
        // changes.
        paragraphs = XmlUtils.filterList(XmlUtils.collectByName(paragraphs, WordmlNames.paragraphTag), this::isStyled);

        if(paragraphs.isEmpty())
            return;

        // Both maps live for one call only, so a second call creates new copies again.
        HashMap<String,Integer> absKeys = clone ? new HashMap<>() : null;
        HashMap<String,Integer> numIds = new HashMap<>();

        for(XmlElement paragraph : paragraphs) {
            String styleName = styleIdOf(paragraph);
            if(styleName.length() == 0)
                continue;

            StyleEntry style = styleEntries.get(styleName);
            // Paragraphs whose id has no num element, or an empty one, keep their numbering.
            if(style == null || !style.element.hasChildren())
                continue;

            NumberingEntry entry;
            if(clone) {
                // A num's abstractNumId is read once and kept on its StyleEntry.
                if(style.numberingKey == null) {
                    XmlElement abstractNumId = style.element.getChild(WordmlNames.abstractNumIdTag);
                    style.numberingKey = abstractNumId != null ? abstractNumId.getAttributeValue(WordmlNames.valueAttr) : "";
                }
                entry = numberingEntries.get(style.numberingKey);
            }
            else
                entry = null;

            int id;
            if(numIds.containsKey(styleName))
                id = numIds.get(styleName);
            else {
                id = ++maxStyleNumber;
                numIds.put(styleName, id);

                // The copy gets the new numId and goes right after the previous insertion point.
                XmlElement newNode = new XmlElement(style.element);
                lastStyleNode.insertAfter(newNode);
                lastStyleNode = newNode;

                newNode.setAttribute(WordmlNames.numIdTag, Integer.toString(id));
                
                if(clone && entry != null) {
                    int numId;
                    if(absKeys.containsKey(entry.abstractNumId))
                        numId = absKeys.get(entry.abstractNumId);
                    else {
                        numId = ++maxNumberingNumber;
                        absKeys.put(entry.abstractNumId, numId);

                        XmlElement absNode = new XmlElement(entry.element);
                        lastNumberingNode.insertAfter(absNode);
                        lastNumberingNode = absNode;

                        absNode.setAttribute(WordmlNames.abstractNumIdTag, Integer.toString(numId));
                        // A copied abstractNum that carried an nsid gets a fresh one, so the two
                        // definitions do not share that value.
                        if (entry.linkedName().length() != 0) {
                            String key = nextUniqueId();
                            XmlElement n = absNode.getChild(WordmlNames.nsidTag);
                            n.setAttribute(WordmlNames.valueAttr, key);
                        }
                        // The copy is registered under its new id so later lookups find it.
                        numberingEntries.put((entry = new NumberingEntry(absNode)).abstractNumId, entry);
                    }

                    // lastStyleNode is the num copy just inserted, so its abstractNumId child is
                    // redirected to the copied abstract definition.
                    lastStyleNode.getChild(WordmlNames.abstractNumIdTag).setAttribute(WordmlNames.valueAttr, Integer.toString(numId));
                }
                // Registering the copy under its new numId lets a later call find it as a source.
                style = new StyleEntry(newNode);
                styleEntries.put(style.styleId, style);
            }
            // Runs for every paragraph, including those whose id was already mapped earlier in
            // this call.
            setNumId(paragraph, id);
        }
    }

    /**
     * Returns the next counter value as eight uppercase hex digits, skipping values read in the
     * constructor. Example: a counter at 0x1A yields 0000001B; for larger values only the low
     * eight digits are kept.
     */
    private String nextUniqueId() {
        String key;
        do {
            uniqueCounter++;
            key = new StringBuilder(15).append("0000000")
                    .append(Long.toHexString(uniqueCounter)).toString();
            key = key.substring(key.length() - 8).toUpperCase(Locale.ROOT);
        }
        while(usedNames.contains(key));
        return key;
    }

    /**
     * Adds the Hyperlink character style to the first part's root once, and only when no part
     * declared one; does nothing when there are no parts.
     */
    public final void ensureHyperlinkStyle() {
        if(hasHyperlinkStyle || parts.isEmpty())
            return;
        parts.get(0).getTree().addChild(XmlElement.fromDocument(opcPackage.toXmlDocument(HYPERLINK_STYLE_XML)));
        hasHyperlinkStyle = true;
    }

    /**
     * number is a list level or null, styleName is the alias returned through styleIdOf, and
     * fromNumbering marks entries made by collectStyles.
     */
    static final class StyleInfo {
        public final String styleName;
        public final Integer number;
        public final boolean fromNumbering;

        public StyleInfo(Integer number, String styleName, boolean fromNumbering) {
            this.number = number;
            this.styleName = styleName;
            this.fromNumbering = fromNumbering;
        }
    }

    static final class StyleEntry {
        public final XmlElement element;
        public final String styleId;
        public final int numericValue;
        /**
         * Set lazily by assignNumbering from the num's abstractNumId child; empty when that child
         * is missing.
         */
        String numberingKey;

        public StyleEntry(XmlElement element) {
            this.element = element;
            // styleId holds the numId attribute, and numericValue is its decimal value, 0 when
            // empty, used to track maxStyleNumber.
            styleId = element.getAttributeValue(WordmlNames.numIdTag);
            numericValue = styleId.length() > 0 ? XmlUtils.parseDecimal(styleId) : 0;
        }
    }

    static final class NumberingEntry {
        public final XmlElement element;
        public final String abstractNumId;
        public final int numericValue;
        private String linkedNameCache;

        /**
         * Reads the nsid value once and caches it; empty when there is no nsid child.
         */
        public final String linkedName() {
            if(linkedNameCache == null) {
                XmlElement n = element.getChild(WordmlNames.nsidTag);
                linkedNameCache = n != null ? n.getAttributeValue(WordmlNames.valueAttr) : "";
            }
            return linkedNameCache;
        }

        public NumberingEntry(XmlElement element) {
            this.element = element;
            abstractNumId = element.getAttributeValue(WordmlNames.abstractNumIdTag);
            // numericValue feeds maxNumberingNumber and is 0 when the id is empty.
            numericValue = abstractNumId.length() > 0 ? XmlUtils.parseDecimal(abstractNumId) : 0;
        }
    }
}
