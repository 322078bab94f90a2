/*
 * Adapts a fill handler to the predicate form find expects: each call asks the handler to process
 * the data at document level with an empty tag and no option, and the boxed boolean it returns
 * tells find whether to stop.
 */
package hr.fenroria.templater;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * A functor that lets a fill handler process the document data.
 */
final class ProcessFunction extends AbstractFunction1<FillHandler, Object> implements Serializable {

    @Override
    public final Object apply(final FillHandler v1) {
        return BoxesRunTime.boxToBoolean(v1.handle("", outer.templater(), data,
                (Option) None$.MODULE$));
    }

    public ProcessFunction(TemplateDocument outer, Object data) {
        if (outer == null) {
            throw new NullPointerException();
        }
        this.outer = outer;
        this.data = data;
    }

    private final TemplateDocument outer;

    private final Object data;

}
