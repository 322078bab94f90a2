/*
 * Scala function that appends one opc:RelationshipReference element, carrying the SourceId
 * attribute of the given element, to a StringBuilder shared with its creator, and returns that
 * builder so appends accumulate across calls.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RelationshipReferenceWriter extends AbstractFunction1<Element, StringBuilder> implements Serializable {
    private final StringBuilder builder;

    @Override
    public final StringBuilder apply(Element relationshipReference) {
        RelationshipReferenceWriter relationshipReferenceWriter = this;
        String sourceId = relationshipReference.getAttribute("SourceId");
        return relationshipReferenceWriter.builder.append("<opc:RelationshipReference SourceId=\"").append(sourceId).append("\"></opc:RelationshipReference>");
    }

    public RelationshipReferenceWriter(StringBuilder builder) {
        super();
        this.builder = builder;
    }
}
