/*
 * Groups relationship elements by the template part they belong to. It fills the signer's
 * relationshipsByPart map so that each part key gets a list of its elements in the order the pairs
 * arrive.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.MatchError;
import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class GroupPartsByKey extends AbstractFunction1<Tuple2<TemplateSource, Element>, Object> implements Serializable {
    private final OpenXmlPackage.XmlSigner signer;

    @Override
    public final Object apply(Tuple2<TemplateSource, Element> rs) {
        if (rs != null) {
            // A part seen for the first time gets a new empty list put into the map before the
            // add. Later pairs for the same part then append to that same list.
            ArrayList<Element> relationships = this.signer.relationshipsByPart.get(rs._1());
            if (relationships == null) {
                relationships = new ArrayList<>();
                this.signer.relationshipsByPart.put(rs._1(), relationships);
            }

            return BoxesRunTime.boxToBoolean(relationships.add(rs._2()));
        }
        // A null pair matches no case and is reported as a MatchError.
        throw new MatchError(rs);
    }

    public GroupPartsByKey(OpenXmlPackage.XmlSigner signer) {
        this.signer = signer;
    }
}
