/*
 * Builds a fixed description of one template element: the WordprocessingML structures around it
 * and the cache keys that identify it. The constructor reads the element's ancestor chain once.
 * From it, in order, it derives the numbered-paragraph run, the kind of section that holds the
 * element, any content-control data binding, and last the lookup keys. The choice of keys depends
 * on everything derived before them. When the source is a ValueNode, the runtime type of its value
 * decides which deferred-field slots are filled; the others stay null.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.Predicate;

final class TemplateNode {
	public final XmlElement element;
	public final DocumentEntry part;
	/**
	 * True only when the paragraph found from the element passes isStyled and styleIdOf returns a
	 * non-empty id for it.
	 */
	public final boolean hasField;
	/**
	 * Numbering level of that paragraph as read by styleNumber, or 0 when hasField is false.
	 */
	public final int fieldId;
    public final XmlElement fieldBegin;
    public final XmlElement fieldSeparator;
    public final XmlElement fieldEnd;
    public final XmlElement fieldInstruction;
    /**
     * Table row holding fieldSeparator, or null outside a table.
     */
    public final XmlElement row;
    /**
     * Drawing whose picture description holds the tag, or null for any other tag.
     */
    public final XmlElement pictureField;
    /**
     * First paragraph of the numbered run that ends at fieldBegin; null when hasField is false.
     */
    public final XmlElement fieldResult;
    /**
     * Number of paragraphs walked in that run, fieldBegin included; 0 when hasField is false.
     */
    public final int fieldRunCount;

    /**
     * Ancestor chain of the element in the reverse of getAncestors order; the content-control
     * searches and the index-2 lookup below depend on this order.
     */
    public final ArrayList<XmlElement> siblings;
    public final XmlElement contentControl;
    public final XmlElement dataBinding;
    public final XmlElement dataBindingNode;
    public final String bindingName;
    public final String bindingPath;
    public final HashMap<String,String> bindingNamespaces;

    public final SectionKind sectionKind;
    public final boolean isParagraphLike;

    public final ChartDataBinder simpleField;
    public final TemplateRenderer.PendingValue complexField;
    public final TemplateRenderer.PendingJob hyperlink;
    public final TemplateRenderer.RenderResult bookmark;

    /**
     * Chosen by the precedence chain at the end of the constructor; never null, and EMPTY_KEYS
     * when no source applies.
     */
    public final String[] lookupKeys;
    /**
     * True whenever the caller passed no keys, even when the fallback chain ended in EMPTY_KEYS.
     */
    public final boolean hasGeneratedKeys;
    private static final String[] EMPTY_KEYS = new String[0];

    /**
     * The source serves twice: for its carried value when it is a ValueNode, and as the last key
     * fallback. The builder sb is only handed to cacheKeys or collectKeys in the final key step.
     */
    public TemplateNode(XmlElement element, DocumentEntry part, String[] keys, ForwardingTemplateNode source, DocxTemplater templater, StringBuilder sb) {
        XmlElement lastField = null;
		XmlElement element2 = null;

		// Stored before the element parameter is moved to the start of the numbered run, so this
		// field keeps the caller's node while later steps use the moved one.
		this.element = element;
        this.part = part;
        // Each of the next four fields is set only when the ValueNode's value is an instance of
        // that type; a source that is not a ValueNode leaves all four null.
        ValueNode valueNode = source instanceof ValueNode ? (ValueNode)source : null;
        simpleField = valueNode != null && valueNode.value instanceof ChartDataBinder ? (ChartDataBinder)valueNode.value : null;
        complexField = valueNode != null && valueNode.value instanceof TemplateRenderer.PendingValue ? (TemplateRenderer.PendingValue)valueNode.value : null;
        hyperlink = valueNode != null && valueNode.value instanceof TemplateRenderer.PendingJob ? (TemplateRenderer.PendingJob)valueNode.value : null;
        bookmark = valueNode != null && valueNode.value instanceof TemplateRenderer.RenderResult ? (TemplateRenderer.RenderResult)valueNode.value : null;
		siblings = element.getAncestors();
		Collections.reverse(siblings);

        // Found by following-element searches on the paragraph, table-cell and table tags.
        // fieldInstruction is searched from fieldSeparator and stays null when no separator is
        // found.
        fieldBegin = XmlUtils.findFollowing(element, WordmlNames.paragraphTag);
        fieldSeparator = XmlUtils.findFollowing(element, WordmlNames.tableCellTag);
        fieldInstruction = fieldSeparator == null ? null : XmlUtils.findFollowing(fieldSeparator, WordmlNames.tableTag);
        row = fieldSeparator == null ? null : fieldSeparator.parent;
        pictureField = WordmlNames.docPrTag.equals(element.name) ? XmlUtils.findFollowing(element, WordmlNames.drawingTag) : null;

        int result = 0;
        int fieldId = 0;
        int count = 0;
        // styleIdOf is only reached after isStyled is true, which guarantees the
        // paragraph-properties child it reads is present.
        if(templater.numberingProcessor.isStyled(fieldBegin)) {
            if(templater.numberingProcessor.styleIdOf(fieldBegin).length() != 0) {
                result = 1;
                fieldId = templater.numberingProcessor.styleNumber(fieldBegin);

                // Example: take paragraphs at levels 0, 1 and 2 with fieldBegin at level 2,
                // preceded by an unnumbered paragraph. The loop runs three times, element ends at
                // the level-0 paragraph and count is 3. A level-3 paragraph just before fieldBegin
                // would stop the walk after one step, and a missing previous sibling stops it
                // because isStyled(null) is false.
                int prevNum = fieldId;
                int lastNum;
                boolean styled;
                XmlElement n1 = fieldBegin;
                // walk back while the preceding paragraph is numbered at the same or a lower level;
                // element ends up as the earliest paragraph of that run
                do {
                    lastNum = prevNum;
                    count++;
                    element = n1;
                    n1 = n1.getPreviousSibling();
                    styled = templater.numberingProcessor.isStyled(n1);
                    prevNum = styled ? templater.numberingProcessor.styleNumber(n1) : 0;

                } while (styled && prevNum <= lastNum);

                lastField = element;
                element2 = element;

                // When the run start's parent is not the body element, fieldEnd becomes the entry
                // at index 2 of its reversed ancestor list, or null when that list has at most two
                // entries. Otherwise fieldEnd is the run start itself.
                if(!WordmlNames.bodyTag.equals(element2.parent.name)) {
                    ArrayList<XmlElement> ancestors = element2.getAncestors();
                    Collections.reverse(ancestors);
                    element2 = ancestors.size() > 2 ? ancestors.get(2) : null;
                }
            }
        }
        else {
            // Without a numbered paragraph, fieldEnd is taken from index 2 of the element's own
            // reversed ancestors.
            element2 = siblings.size() > 2 ? siblings.get(2) : null;
        }
        hasField = result > 0;
        this.fieldId = fieldId;
        this.fieldEnd = element2;
        this.fieldResult = lastField;
        this.fieldRunCount = count;

        // The root of fieldEnd, or of the element when fieldEnd is null, decides the section kind
        // by its local name: document, then hdr or ftr, with anything else as Other.
        XmlElement rootElem = element2 == null ? element.getRoot() : element2.getRoot();
        String rootName = rootElem.name.name;
        sectionKind = "document".equals(rootName) ? SectionKind.Document : ("ftr".equals(rootName) || "hdr".equals(rootName) ? SectionKind.HeaderFooter : SectionKind.Other);

        XmlElement dbElem = null;
        XmlElement contentElem = null;
        XmlElement sdtElem = null;
        String bindingPath = null;
        String bindingName = null;
        HashMap<String, String> bindingNs = null;

        // Both the first and the last sdtContent in siblings order are used. The first one's
        // parent becomes dataBinding. The last one's parent becomes dataBindingNode, and its data
        // binding is the one that is read. With a single content control both are the same
        // element.
        XmlElement sdtContentElem = XmlUtils.findFirst(siblings, new Predicate<XmlElement>() {
            @Override
            public boolean test(XmlElement n) {
                return WordmlNames.sdtContentTag.equals(n.name);
            }
        });
        if(sdtContentElem != null) {
            dbElem = sdtContentElem.parent;
            // lastIndexOfMatch always finds a match here because findFirst has just found one, so
            // the index is valid.
            sdtContentElem = siblings.get(XmlUtils.lastIndexOfMatch(siblings, new Predicate<XmlElement>() {
                @Override
                public boolean test(XmlElement n1) {
                    return WordmlNames.sdtContentTag.equals(n1.name);
                }
            }));

            contentElem = sdtContentElem.parent;
            XmlElement sdtPrElement = contentElem.getChild(WordmlNames.sdtPropertiesTag);
            XmlElement bindingElement = sdtPrElement != null ? sdtPrElement.getChild(WordmlNames.dataBindingTag) : null;
            String xpathText = bindingElement != null ? bindingElement.getAttributeValue(WordmlNames.xpathTag) : "";
            String storeItemId = bindingElement != null ? bindingElement.getAttributeValue(WordmlNames.storeItemIdTag) : "";
            String prefixMappingsText = bindingElement != null ? bindingElement.getAttributeValue(WordmlNames.prefixMappingsTag) : "";

            // A binding counts only when both xpath and storeItemId are non-empty; otherwise
            // bindingName, bindingPath and bindingNamespaces stay null even if prefix mappings are
            // present.
            if (xpathText.length() > 0 && storeItemId.length() > 0) {
                bindingName = xpathText;
                bindingPath = storeItemId;
                bindingNs = XmlUtils.parseNamespaceDeclarations(prefixMappingsText);
            }

			// contentControl is the first sdt in siblings order whose sdtPr holds a
			// repeating-section-item child. It stays null when none does, or when there is no
			// sdtContent ancestor at all.
			for(XmlElement n: siblings) {
                if(WordmlNames.sdtTag.equals(n.name)) {
                    XmlElement n1 = n.getChild(WordmlNames.sdtPropertiesTag);
                    if(n1 != null && n1.getChild(WordmlNames.repeatingSectionItemTag) != null) {
                        sdtElem = n;
                        break;
                    }
                }
            }
        }
        // Tested on the moved element, so with a numbered run the run's first paragraph decides,
        // not the node given by the caller.
        isParagraphLike = WordmlNames.listItemTag.equals(element.name);

        this.bindingPath = bindingPath;
        this.bindingName = bindingName;
        this.bindingNamespaces = bindingNs;
        this.dataBinding = dbElem;
        this.dataBindingNode = contentElem;
        this.contentControl = sdtElem;

        // Key precedence, in order: explicit keys; the binding key, which is _ci:b: followed by
        // the xpath and then the store item id; cacheKeys of the moved element, of fieldBegin, or
        // of fieldSeparator when fieldInstruction exists; the last path segment of the complex
        // field sink; a _ci:x: key built from the hyperlink owner's hash; the bookmark node's own
        // array, shared by reference; the source's collected keys; and finally EMPTY_KEYS.
        if(keys != null)
            lookupKeys = keys;
        else if(bindingName != null)
            lookupKeys = new String[] { new StringBuilder(55).append("_ci:b:").append(bindingName).append(bindingPath).toString() };
        else if(isParagraphLike)
            lookupKeys = element.cacheKeys(sb);
        else if(hasField)
            lookupKeys = fieldBegin.cacheKeys(sb);
        else if(fieldInstruction != null)
            lookupKeys = fieldSeparator.cacheKeys(sb);
        else if(complexField != null)
            lookupKeys = new String[] { complexField.sink.scope[complexField.sink.scope.length - 1] };
        else if(hyperlink != null)
            lookupKeys = new String[] { new StringBuilder(55).append("_ci:x:").append(Math.abs(hyperlink.entry.owner.hashCode())).toString() };
        else if(bookmark != null)
            lookupKeys = bookmark.sink.node.lookupKeys;
        else if(simpleField != null)
            lookupKeys = source.cacheKeys(sb);
        else
            lookupKeys = EMPTY_KEYS;
        hasGeneratedKeys = keys == null;
    }

    /**
     * True when this node, or through a bookmark the node it points to, still has something to
     * fill. Because && binds tighter than ||, the bookmark term recurses only when bookmark is
     * non-null.
     */
    public final boolean hasPendingFields() {
        return hasField || isParagraphLike || simpleField != null || fieldInstruction != null || complexField != null
                || hyperlink != null || bookmark != null && bookmark.sink.node.hasPendingFields();
    }

    /**
     * Chosen from the root element's local name: main document, header or footer, or anything
     * else.
     */
    public enum SectionKind { Document, HeaderFooter, Other }
}
