/*
 * Parses a spreadsheet row element's r attribute into a row number and exposes a shared empty
 * String array wrapped in Some.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Array$;
import scala.Some;
import scala.reflect.ClassTag$;

final class ColumnResolver {
    public final static ColumnResolver INSTANCE = new ColumnResolver();

    public final Some<String[]> emptyNames = new Some(Array$.MODULE$.empty(ClassTag$.MODULE$.apply(String.class)));

    public static int parseRowNumber(Element row) {
        final int rowNumber;
        // When ElementUtil reports the row absent, the result is 0 instead of a parse.
        if(ElementUtil.isPresent(row)) {
            final Element sameRow = ElementUtil.same(row);

            final String idx = sameRow.getAttribute("r");
            rowNumber = DocxUtils.parseInt(idx);
        } else {
            rowNumber = 0;
        }
        return rowNumber;
    }

    private ColumnResolver() {
    }
}
