/*
 * For one element, fills a range with the owner's tag set. The tag set is obtained through
 * lazyTagSet from the captured group and the shared holder cells. Members are narrowed to those
 * that OwnerElementMatcher accepts for the element. fillRangeWithTag then runs at the captured
 * depth with the captured name and flag.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class RelayoutGroup extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final TemplateBuilder owner;
    private final int depth;
    private final ArrayList group;
    /**
     * These are ObjectRef and VolatileByteRef cells, the shape Scala uses for a local lazy value.
     * Whatever lazyTagSet writes into them persists between calls and across closures holding the
     * same cells.
     */
    private final ObjectRef lazyParent;
    private final String name;
    private final boolean flag;
    private final ArrayList members;
    private final VolatileByteRef lazyElement;

    @Override
    public final BoxedUnit apply(Element index) {
        Some tagSet;
        TemplateBuilder templateBuilder = this.owner;
        tagSet = this.owner.lazyTagSet(this.group, this.lazyParent, this.lazyElement);
        int i = this.depth;
        TemplateNode.ListUtil listUtil = TemplateNode.ListUtil.INSTANCE;
        TextUtil textUtil = TextUtil.INSTANCE;
        // Members not matched for this element are dropped, so each call fills only the part
        // belonging to the given element.
        templateBuilder.fillRangeWithTag(tagSet, i,
                TemplateNode.ListUtil.filter(TextUtil.identityList(this.members), new OwnerElementMatcher(index)),
                this.name, this.flag);
        return BoxedUnit.UNIT;
    }

    public RelayoutGroup(TemplateBuilder owner, int depth, ArrayList group, ObjectRef lazyParent, String name, boolean flag, ArrayList members, VolatileByteRef lazyElement) {
        this.owner = owner;
        this.depth = depth;
        this.group = group;
        this.lazyParent = lazyParent;
        this.name = name;
        this.flag = flag;
        this.members = members;
        this.lazyElement = lazyElement;
    }
}
