/*
 * Function applied to each source part. It wraps that part's root element in a one-element list
 * and passes it to context.outer.processParagraphs, together with the fixed part given at
 * construction, two None options and PI.Kinds.instance.A. apply only delegates to copyPart and
 * returns Unit.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PartCopier extends AbstractFunction1<TemplateSource, BoxedUnit> implements Serializable {
    private final ParagraphCopyContext context;
    private final TemplateSource part;

    public final void copyPart(TemplateSource source) {
        ArrayList elements = new ArrayList<>(1);
        elements.add(source.getRootElement());
        context.outer.processParagraphs(elements, (Option) None$.MODULE$, part, (Option) None$.MODULE$, PI.Kinds.instance.A);
    }

    @Override
    public final BoxedUnit apply(TemplateSource v1) {
        this.copyPart(v1);
        return BoxedUnit.UNIT;
    }

    public PartCopier(ParagraphCopyContext context, TemplateSource part) {
        this.context = context;
        this.part = part;
    }
}
