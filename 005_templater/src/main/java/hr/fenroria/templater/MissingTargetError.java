/*
 * Deferred failure for findSheetPartByTarget: apply always throws IllegalArgumentException and
 * never returns. With prefix drawing and a target whose fileName is drawing1.xml, the message
 * reads "Can't find drawing drawing1.xml".
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingTargetError extends AbstractFunction0<Nothing$> implements Serializable {
    private final String prefix;
    private final String target;

    @Override
    public final Nothing$ apply() {
        StringContext context = new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Can't find ", " ", ""}));
        throw new IllegalArgumentException(context.s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{this.prefix, DocxXmlUtils.fileName(this.target)})));
    }

    public MissingTargetError(String str, String str2) {
        this.prefix = str;
        this.target = str2;
    }
}
