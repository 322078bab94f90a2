/*
 * Builds a new TemplateBuilder from a TagWriter, reusing the owner's model, transforms, link
 * pattern and limit, passing false as the second argument and the given writer last.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class BuilderFromWriter extends AbstractFunction1<TagWriter, TemplateBuilder> implements Serializable {
    private final TemplateBuilder owner;

    @Override
    public final TemplateBuilder apply(TagWriter w) {
        return new TemplateBuilder(this.owner.model, false, this.owner.transforms, this.owner.linkPattern,
                this.owner.limit, w);
    }

    public BuilderFromWriter(TemplateBuilder outer) {
        this.owner = outer;
    }
}
