/*
 * Predicate over a DOM element that compares its r:id attribute with the relationship id that
 * table$1 reports for the enclosing builder's relationships.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class RelationshipIdMatcher extends AbstractFunction1<Element, Object> implements Serializable
{
    private final RangeTextBuilder $outer;
    private final TableWriter table$1;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element)v1;
        RelationshipIdMatcher self = this;
        String id = element.getAttribute("r:id");
        // The relationship id is requested again for every element tested, so it reflects the
        // builder's relationships as they are at call time.
        String relationshipId = self.table$1.getRelationshipId(self.$outer.relationships);
        // The attribute value is null-checked before equals, and two null values count as a match.
        return BoxesRunTime.boxToBoolean(id == null?relationshipId == null:id.equals(relationshipId));
    }

    public RelationshipIdMatcher(RangeTextBuilder $outer, TableWriter table$1) {
        this.$outer = $outer;
        this.table$1 = table$1;
    }
}
