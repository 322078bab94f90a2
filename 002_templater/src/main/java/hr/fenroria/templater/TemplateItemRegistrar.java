package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Parses each string with the template of the captured sheet and registers every resulting item.
 */
final class TemplateItemRegistrar extends AbstractFunction1<String, BoxedUnit> implements Serializable {
    public final ArrayList list;
    public final StringBuilder builder;
    public final Element element;
    public final Some some;

    @Override
    public final Object apply(Object v1) {
        String s = (String) v1;
        // The registrar reads this closure's public fields
        Predef$.MODULE$.refArrayOps((Object[]) ((TemplateSheet) this.some.x()).template.parse(s).items())
                .foreach(new NodeRegistrar(this));
        return BoxedUnit.UNIT;
    }

    /**
     * All four fields are public because NodeRegistrar reads them through this instance.
     */
    public TemplateItemRegistrar(ArrayList list2, StringBuilder sb, Element element2, Some some2) {
        this.list = list2;
        this.builder = sb;
        this.element = element2;
        this.some = some2;
    }
}
