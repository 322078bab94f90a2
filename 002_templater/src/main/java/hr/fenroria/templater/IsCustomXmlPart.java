/*
 * Predicate accepting part names under customXml/ that end in .xml, while excluding the
 * customXml/_rels/ folder. For example, customXml/item1.xml passes and customXml/_rels/item1.xml
 * fails.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class IsCustomXmlPart extends AbstractFunction1<TemplateSource, Object> implements Serializable {
    @Override
    public final Object apply(TemplateSource x) {
        return BoxesRunTime.boxToBoolean(x.name.startsWith("customXml/") && !x.name.startsWith("customXml/_rels/") && x.name.endsWith(".xml"));
    }

    public IsCustomXmlPart() {
    }
}
