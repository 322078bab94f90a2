/*
 * Predicate matching relationship elements whose Target, after Base64Util.decodeName, equals the
 * given name; NameResolver.findSheetElement uses it to find a sheet's relationship.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TargetNameMatcher extends AbstractFunction1<Element, Object> implements Serializable {
    private final String name;

    @Override
    public final Object apply(Element elem) {
        String target = Base64Util.decodeName(elem.getAttribute("Target"));
        String expected = this.name;
        return BoxesRunTime.boxToBoolean(target == null ? expected == null : target.equals(expected));
    }

    public TargetNameMatcher(String name) {
        this.name = name;
    }
}
