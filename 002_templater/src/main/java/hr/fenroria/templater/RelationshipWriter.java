/*
 * Scala function that serializes a relationship element into a shared StringBuilder as an
 * empty-bodied Relationship tag, writing Id, Target, TargetMode and Type in that fixed order and
 * returning the builder.
 */
package hr.fenroria.templater;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RelationshipWriter extends AbstractFunction1<Element, StringBuilder> implements Serializable {
    private final OpcPackage.XmlSigner signer;
    private final StringBuilder builder;

    @Override
    public final StringBuilder apply(Element relationship) {
        RelationshipWriter relationshipWriter = this;
        Attr targetModeAttribute = relationship.getAttributeNode("TargetMode");
        relationshipWriter.builder.append("<Relationship");
        relationshipWriter.builder.append(" Id=\"").append(relationship.getAttribute("Id")).append("\"");
        // Only Target passes through escapeXml, using the signer's escape buffer; the other
        // attribute values are appended as read.
        relationshipWriter.builder.append(" Target=\"").append(DocxUtils.escapeXml(relationship.getAttribute("Target"), relationshipWriter.signer.escapeBuffer)).append("\"");
        // An absent TargetMode attribute is written out explicitly as Internal.
        relationshipWriter.builder.append(" TargetMode=\"").append(targetModeAttribute == null?"Internal":targetModeAttribute.getValue()).append("\"");
        relationshipWriter.builder.append(" Type=\"").append(relationship.getAttribute("Type")).append("\"");
        return relationshipWriter.builder.append("></Relationship>");
    }

    public RelationshipWriter(OpcPackage.XmlSigner signer, StringBuilder builder) {
        super();
        this.signer = signer;
        this.builder = builder;
    }
}
