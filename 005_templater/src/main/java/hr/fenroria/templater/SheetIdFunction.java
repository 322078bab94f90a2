/*
 * Maps a sheet element to its unprefixed sheetId attribute as a boxed Integer. StringOps.toInt
 * throws NumberFormatException when the attribute is missing, which reads as an empty string, or
 * when it holds any non-numeric value, and nothing here catches it.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Predef$;
import scala.Serializable;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class SheetIdFunction extends AbstractFunction1<Element, Object> implements Serializable {
    @Override
    public final Object apply(Element s) {
        Predef$ predef = Predef$.MODULE$;
        String nameSheetId = "sheetId";
        String sheetId = s.getAttribute(nameSheetId);
        StringOps stringOps = new StringOps(sheetId);
        int id = stringOps.toInt();
        return BoxesRunTime.boxToInteger(id);
    }

    public SheetIdFunction() {
    }
}
