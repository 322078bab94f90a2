/*
 * Function used to map a relationship element to the template sources it points at. The result
 * holds no element when the element's Type attribute differs from the expected type. Otherwise it
 * holds at most one element: the first source in the captured list that TargetFilter accepts for
 * the decoded Target attribute. The result is an Option viewed as an Iterable, so it has zero or
 * one element.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

import hr.fenroria.templater.CollectionHelpers.CollectionUtil;

import scala.None$;
import scala.Option;
import scala.Option$;
import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RelationshipTargets extends AbstractFunction1<Element, scala.collection.Iterable<TemplateSource>> implements Serializable {
    /**
     * Candidate sources searched in list order; the first match wins.
     */
    private final ArrayList list;
    private final String type;

    @Override
    public final scala.collection.Iterable<TemplateSource> apply(Element rel) {
        TextUtil textUtil;
        String attribute = rel.getAttribute("Type");
        String str = this.type;
        // A null attribute matches only a null expected type; any other mismatch returns an empty
        // iterable before Target is read.
        if (attribute == null) {
            if (str != null) {
                return Option$.MODULE$.option2Iterable((Option) None$.MODULE$);
            }
        } else if (!attribute.equals(str)) {
            return Option$.MODULE$.option2Iterable((Option) None$.MODULE$);
        }
        // The Target attribute passes through Base64Util.decode before it is matched.
        String decodeStripMS = Base64Util.decode(rel.getAttribute("Target"));
        Option$ option2Iterable = Option$.MODULE$;
        CollectionUtil collectionUtil = CollectionUtil.INSTANCE;
        textUtil = TextUtil.INSTANCE;
        // find returns an Option, and option2Iterable turns that Option into an iterable of zero
        // or one element.
        return option2Iterable.option2Iterable(CollectionUtil.find(TextUtil.identityCollection((Collection) this.list), new TargetFilter(decodeStripMS)));
    }

    public RelationshipTargets(ArrayList list, String type) {
        super();
        this.list = list;
        this.type = type;
    }
}
