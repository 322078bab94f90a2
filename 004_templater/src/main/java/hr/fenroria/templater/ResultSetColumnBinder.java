/*
 * Writes one named column of the current ResultSet row into the template. Each call reads the
 * value with getObject, lets TemplateWriter.processValue render it into the element held in cell,
 * and stores the element that processValue returns back in cell, so the next column continues from
 * it. The shared firstFlag is passed in and then cleared, so across all binders sharing one
 * BooleanRef only the first column written gets true.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;

import org.w3c.dom.Element;

final class ResultSetColumnBinder extends AbstractFunction1 implements Serializable {
    public ResultSetColumnBinder(TemplateWriter writer, ResultSet resultSet, TemplateRenderer context,
                                 boolean repeatFlag, boolean headerFlag, LazyStringSetHolder cell,
                                 BooleanRef firstFlag) {
        this.writer = writer;
        this.resultSet = resultSet;
        this.context = context;
        this.repeatFlag = repeatFlag;
        this.headerFlag = headerFlag;
        this.cell = cell;
        this.firstFlag = firstFlag;
    }

    private final TemplateWriter writer;
    private final ResultSet resultSet;
    private final TemplateRenderer context;
    private final boolean repeatFlag;
    private final boolean headerFlag;
    private final LazyStringSetHolder cell;
    private final BooleanRef firstFlag;

    @Override
    public final Object apply(Object o) {
        try {
            String column = (String) o;
            // The cursor must already be on a row; the string is used as the JDBC column label.
            Object columnValue = resultSet.getObject(column);
            cell.value =
                    writer.processValue((Element) cell.value, context, repeatFlag, headerFlag, firstFlag.elem,
                            columnValue);
            // Cleared only after processValue returns, so if it throws the flag stays true.
            firstFlag.elem = false;
            return BoxedUnit.UNIT;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
