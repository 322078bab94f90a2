/*
 * Maps a SlideCopier.CopiedPart to its part, for callers that need only the copied TemplateSource.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PartSelector extends AbstractFunction1<SlideCopier.CopiedPart, TemplateSource> implements Serializable {
    @Override
    public final Object apply(Object v1) {
        return ((SlideCopier.CopiedPart) v1).part;
    }

    public PartSelector() {}
}
