/*
 * Deferred failure: calling apply raises a runtime error whose message is "Image relationship not
 * found for: " followed by the element's string form. It never returns normally, which the Nothing
 * result type records.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.sys.package$;

final class ImageRelationshipNotFound extends AbstractFunction0<Nothing$> implements Serializable {
    public final Element element;

    @Override
    public final Nothing$ apply() {
        try {
            // sys.error throws by itself; the catch only hands that Throwable on through rethrow,
            // unchanged.
            throw package$.MODULE$.error(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[])(new String[]{"Image relationship not found for: ", ""}))).s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{this.element})));
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public ImageRelationshipNotFound(Element element) {
        super();
        this.element = element;
    }

    // lets the checked Throwable raised by Scala's error pass without being declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
