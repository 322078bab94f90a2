/*
 * Scala predicate that accepts a DocumentSource whose name is exactly the given name, compared
 * case-sensitively and null-safely with a null name matching only a null name.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class PartNameChecker extends AbstractFunction1<DocumentSource, Object> implements Serializable {

    public Object apply(DocumentSource v1) {
        String partName = v1.name;
        String checkName = name;
        return BoxesRunTime.boxToBoolean(partName == null ? checkName == null : partName.equals(checkName));
    }


    private final String name;

    public PartNameChecker(String name) {
        this.name = name;
    }
}
