/*
 * Scala predicate reporting, as a boxed Boolean, whether a content override's contentType is the
 * same string as the value captured by the constructor.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class ContentEntryNameMatcher2 extends AbstractFunction1<OpcPackage.ContentOverride, Object> implements Serializable {
    private final String value;

    @Override
    public final Object apply(OpcPackage.ContentOverride entry) {
        ContentEntryNameMatcher2 contentEntryNameMatcher2 = this;
        String contentType = entry.contentType;
        String expected = contentEntryNameMatcher2.value;
        // A null contentType matches only a null value; a non-null one is compared with equals, so
        // case and spacing must agree exactly.
        if(contentType == null) {
            if(expected == null) {
                return BoxesRunTime.boxToBoolean(true);
            }
        } else if(contentType.equals(expected)) {
            return BoxesRunTime.boxToBoolean(true);
        }

        return BoxesRunTime.boxToBoolean(false);
    }

    public ContentEntryNameMatcher2(String value) {
        super();
        this.value = value;
    }
}
