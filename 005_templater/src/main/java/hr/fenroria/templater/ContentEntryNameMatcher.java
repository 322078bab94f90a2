/*
 * Scala predicate that accepts a ContentEntry whose raw PartName equals the given name. That
 * attribute normally carries a leading "/", as in the "/" + name values written by addOverride, so
 * the argument must be given in the same form.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContentEntryNameMatcher extends AbstractFunction1<OpcPackage.ContentEntry, Object> implements Serializable {

    public Object apply(OpcPackage.ContentEntry v1) {
        String partName = v1.partName;
        String checkName = name;
        return BoxesRunTime.boxToBoolean(partName == null ? checkName == null : partName.equals(checkName));
    }


    private final String name;

    public ContentEntryNameMatcher(String name) {
        this.name = name;
    }
}
