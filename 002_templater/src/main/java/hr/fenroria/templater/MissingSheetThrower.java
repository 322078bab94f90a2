/*
 * A Scala zero-argument function that never returns normally. Invoking it throws an
 * IllegalArgumentException whose message is "Unable to find sheet: " followed by the captured
 * sheet name, built with Scala string interpolation.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingSheetThrower extends AbstractFunction0<Nothing$> implements Serializable
{
    private final String sheetName;

    @Override
    public final Nothing$ apply()
    {
        throw new IllegalArgumentException(new StringContext((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new String[]{"Unable to find sheet: ", ""})).
                s((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{sheetName})));
    }

    public MissingSheetThrower(String sheetName)
    {
        this.sheetName = sheetName;
    }
}
