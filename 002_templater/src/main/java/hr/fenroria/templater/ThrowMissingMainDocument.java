/*
 * Deferred failure that raises an error naming the main document path held in a shared ObjectRef.
 * The path is read at call time, so the message shows whatever the ref holds when the failure
 * fires.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;
import scala.runtime.ObjectRef;
import scala.sys.package$;

final class ThrowMissingMainDocument extends AbstractFunction0<Nothing$> implements Serializable {
    public final ObjectRef documentPath;

    @Override
    public final Nothing$ apply() {
        try {
            // sys.error throws a RuntimeException. For a ref holding "word/document.xml", its
            // message reads "Unable to find main document (eg: word/document.xml)".
            throw package$.MODULE$.error((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Unable to find main document (eg: ", ")"}))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{(String)this.documentPath.elem})));
        } catch (Throwable t) {
            // The catch passes whatever was thrown on unchanged through rethrow.
            throw rethrow(t);
        }
    }

    public ThrowMissingMainDocument(ObjectRef documentPath) {
        this.documentPath = documentPath;
    }

    // Rethrows any throwable without wrapping it or declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
