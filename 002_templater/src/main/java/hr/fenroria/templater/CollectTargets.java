/*
 * Called once per table row. It collects the target elements of the members that pass through that
 * row, sorts them, and asks the owner to fill between the first and last target. targets and
 * parents are scratch lists shared between calls and cleared at the start of each one, so they
 * describe only the latest row. The tag set and name are fetched through the shared lazy holders.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import scala.Serializable;
import scala.Some;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class CollectTargets extends AbstractFunction1<Element, BoxedUnit> implements Serializable {
    private final TemplateBuilder owner;
    private final int depth;
    private final ArrayList group;
    private final ObjectRef lazyParent;
    private final LinkedHashSet names;
    private final boolean flag;
    private final ArrayList members;
    private final LinkedHashSet bindings;
    private final ArrayList targets;
    private final ArrayList parents;
    private final Some lazyName;
    private final VolatileByteRef lazyFlag;

    @Override
    public final BoxedUnit apply(Element row) {
        Template.DomUtil domUtil = Template.DomUtil.INSTANCE;
        DocxXmlUtils docxXmlUtils = DocxXmlUtils.INSTANCE;
        // The row's DOM depth indexes each member's resolvedNames: the entry at rowDepth is
        // compared with the row, and the entry at rowDepth+1 is the target.
        int rowDepth = Template.DomUtil.depth(DocxXmlUtils.asNode((Node) row));
        this.targets.clear();
        this.parents.clear();
        // matchAll starts true when there are fewer bindings than names; for example, 2 bindings
        // and 3 names start it true. With 3 and 3 it stays false until a bound member qualifies.
        // Once true, it stays true.
        boolean matchAll = this.bindings.size() < this.names.size();
        int i = 0;
        while (i < this.members.size()) {
            TemplateItem item = (TemplateItem) this.members.get(i);
            i++;
            ArrayList cells;
            // The list must hold both entries: rowDepth 2 needs at least 4 names. The row test
            // uses reference equality, so only this exact row object matches.
            if ((cells = item.node.resolvedNames).size() > rowDepth + 1 && cells.get(rowDepth) == row) {
                this.targets.add(cells.get(rowDepth + 1));
                matchAll = matchAll || item.node.binding;
                BoxesRunTime.boxToBoolean(this.parents.add(item));
                continue;
            }
            BoxedUnit unit = BoxedUnit.UNIT;
        }
        // Sorting with Templates.helper makes the first and last entries the bounds passed to
        // fillBetween.
        this.targets.sort(Templates.INSTANCE.helper);
        // At least one member must qualify for the row, because targets.get(0) is read without a
        // check.
        this.owner.fillBetween(this.owner.lazyTagSet(this.group, this.lazyParent, this.lazyFlag), this.depth,
                (Element) this.targets.get(0), (Element) this.targets.get(this.targets.size() - 1), this.lazyName,
                this.flag, matchAll, this.parents);
        return BoxedUnit.UNIT;
    }

    public CollectTargets(TemplateBuilder owner, int depth, ArrayList group, ObjectRef lazyParent, LinkedHashSet names, boolean flag, ArrayList members, LinkedHashSet bindings, ArrayList targets, ArrayList parents, Some lazyName, VolatileByteRef lazyFlag) {
        this.owner = owner;
        this.depth = depth;
        this.group = group;
        this.lazyParent = lazyParent;
        this.names = names;
        this.flag = flag;
        this.members = members;
        this.bindings = bindings;
        this.targets = targets;
        this.parents = parents;
        this.lazyName = lazyName;
        this.lazyFlag = lazyFlag;
    }
}
