/*
 * Looks up a sheet by name in the processor's workbook and returns it. Any result that is not a
 * Some, such as None for an unknown name, raises IllegalArgumentException with the message
 * "Unknown sheet name: " followed by the name.
 */
package hr.fenroria.templater;

import scala.Option;
import scala.Predef$;
import scala.Serializable;
import scala.Some;
import scala.StringContext;
import scala.runtime.AbstractFunction1;

final class SheetByNameResolver extends AbstractFunction1<String, Sheet> implements Serializable {
    private final Processor processor;

    public SheetByNameResolver(Processor processor) {
        this.processor = processor;
    }

    @Override
    public final Object apply(Object v1) {
        String name = (String) v1;
        Option target = this.processor.context.workbook.getSheetByName(name);
        if (target instanceof Some) {
            return (Sheet) ((Some) target).x();
        }
        throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unknown sheet name: ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[]{name})));
    }
}
