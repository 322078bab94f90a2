/*
 * Captures, once at construction, where a template node sits: its reversed ancestor chain, the
 * enclosing outer and frame elements, whether it needs a wrapper, and which names it is bound to.
 * Every field is final and set in the constructor. The wrapper decision depends on the render
 * mode, and DETAILED mode also inspects the properties of the surrounding container. Names come
 * from the caller when given, otherwise from the source, then the frame element, then the outer
 * element.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;

final class ElementBinding
{
    private static final String[] EMPTY_ARRAY;
    private static final String blankValue;
    public final TemplateNode element;
    public final ArrayList<TemplateNode> children;
    public final BlockContext ownerBlock;
    public final TemplateNode outerElement;
    public final TemplateNode frameElement;
    public final TemplateNode frameTarget;
    public final boolean needsWrapper;
    public final String[] names;
    public final boolean namesAbsent;
    public final RenderMode mode;
    public final TemplateNode fourthChild;

    public ElementBinding(final TemplateNode templateNode, final String[] names, final TemplateSource2 templateSource, final RenderMode mode) {
        this.element = templateNode;
        this.mode = mode;
        // ownerBlock is non-null only when the source is a WrappingSource whose owner is a
        // BlockContext.
        Object source = null;
        if (templateSource instanceof WrappingSource) {
            source = ((WrappingSource) templateSource).owner;
        }
        this.ownerBlock = ((source instanceof BlockContext) ? ((BlockContext) source) : null);
        this.children = templateNode.getAncestors();
        // Reverses the list from getAncestors in place, so index 3 used for fourthChild counts in
        // the reversed order.
        Collections.reverse(this.children);
        this.outerElement = ElementUtil.findElement(templateNode, TagKeys.OUTER_ELEMENT);
        this.frameElement = ElementUtil.findElement(templateNode, TagKeys.FRAME_ELEMENT);
        // The frame target is searched only beneath the frame element and stays null without one.
        this.frameTarget = ((this.frameElement == null) ? null : ElementUtil.findElement(this.frameElement, TagKeys.FRAME_TARGET));
        boolean needsWrapper;
        // A wrapper is considered only with no frame element and an outer element whose parent is
        // named OUTER_PARENT; that parent must be non-null here.
        if (this.frameElement == null && this.outerElement != null && TagKeys.OUTER_PARENT.equals(this.outerElement.parent.name)) {
            final TemplateNode child = this.outerElement.findChildByName(TagKeys.ELEMENT_PROPERTIES);
            if (mode == RenderMode.DETAILED) {
                // DETAILED mode assumes the outer element has a grandparent, which must also be
                // named CONTAINER for a wrapper.
                final TemplateNode parent = this.outerElement.parent.parent;
                final TemplateNode child2 = parent.findChildByName(TagKeys.CONTAINER_PROPERTIES);
                final TemplateNode t = (child2 != null) ? child2.findChildByName(TagKeys.CONTAINER_GROUP) : null;
                final TemplateNode t2 = (t != null) ? t.findChildByName(TagKeys.CONTAINER_ITEM) : null;
                final String s = (t2 != null) ? t2.getAttributeValue(TagKeys.ITEM_VALUE) : "";
                final TemplateNode child3 = this.outerElement.parent.findChildByName(TagKeys.ELEMENT_PROPERTIES);
                if (child3 != null) {
                    ElementUtil.checkValue(child3.getAttributeValue(TagKeys.CHECK_VALUE));
                }
                final boolean value = hasLabel(child) || hasLabel(child3);
                // Example: no render marker, no label on either properties node, and an item whose
                // value is empty gives true here.
                final boolean needsWrapper2 = isRenderable(child) || (!value && t2 != null && (s.isEmpty() || blankValue.equals(s)));
                needsWrapper = (TagKeys.CONTAINER.equals(parent.name) && needsWrapper2);
            }
            else {
                needsWrapper = isRenderable(child);
            }
        }
        else {
            needsWrapper = false;
        }
        this.needsWrapper = needsWrapper;
        // Null when the reversed chain has three or fewer entries.
        this.fourthChild = ((this.children.size() > 3) ? this.children.get(3) : null);
        if (names != null) {
            this.names = names;
        }
        else if (source != null) {
            // Once the caller passes null names, a source wins over a frame element, even when
            // both exist.
            this.names = new String[] { ElementUtil.sourceName(templateSource) };
        }
        else if (this.frameElement != null) {
            this.names = new String[] { ElementUtil.nameOf(this.frameElement) };
        }
        else if (needsWrapper) {
            this.names = new String[] { ElementUtil.nameOf(this.outerElement) };
        }
        else {
            this.names = ElementBinding.EMPTY_ARRAY;
        }
        // Records whether the caller passed null, even when names were then derived.
        this.namesAbsent = (names == null);
    }

    private static boolean hasLabel(final TemplateNode templateNode) {
        return templateNode != null && templateNode.findChildByName(TagKeys.LABEL) != null;
    }

    private static boolean isRenderable(final TemplateNode templateNode) {
        return templateNode != null && (templateNode.findChildByName(TagKeys.RENDER_MARKER) != null || templateNode.findChildByName(TagKeys.ALT_RENDER_MARKER) != null);
    }

    static {
        final char[] charArray = "".toCharArray();
        blankValue = new String(charArray).intern();
        // Shared zero-length array used whenever no name can be derived.
        EMPTY_ARRAY = new String[0];
    }
}
