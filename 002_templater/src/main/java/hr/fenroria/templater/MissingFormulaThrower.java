/*
 * Provides a function that takes no arguments and never returns: calling it fails with a message
 * naming the cell reference attribute of the element held in a shared mutable holder.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.runtime.ObjectRef;
import scala.sys.package$;

final class MissingFormulaThrower extends AbstractFunction0<Nothing$> implements Serializable {
    private final ObjectRef elementRef;

    @Override
    public final Nothing$ apply() {
        // The element is read from the holder at call time, not at construction, so the message
        // names whatever element was assigned last.
        try {
            throw package$.MODULE$.error(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Unable to find formula for ",
                    ""})).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{((Element) elementRef.elem).getAttribute(XmlTags.instance.refAttr)})));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public MissingFormulaThrower(ObjectRef elementRef) {
        super();
        this.elementRef = elementRef;
    }

    /**
     * Rethrows the throwable unchanged; the generic cast lets checked exceptions pass without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
}
