/*
 * Adapts a template source to a Scala one-argument function so that a foreach can pass each source
 * to the owning scanner; it holds no state beyond that scanner reference.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

// Scans the root element of each template source with no parent and the default tags.
final class SourceScanFunction extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
    private final TemplateScanner this$0;

    @Override
    public final Object apply(Object v1) {
        TemplateSource source = (TemplateSource) v1;
        SourceScanFunction self = this;
        ArrayList list;
        (list = new ArrayList<>(1)).add(source.getRootElement());
        self.this$0.scanElements(list, (Option) None$.MODULE$, source.name, TemplateScanner.emptyTags());
        return BoxedUnit.UNIT;
    }

    public SourceScanFunction(TemplateScanner scanner) {
        super();
        this$0 = scanner;
    }
}
