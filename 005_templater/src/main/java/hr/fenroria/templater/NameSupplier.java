/*
 * The node's sheet field is read at each call, so the result follows any later change to that
 * field.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

// The name is ignored; the sheet of the node is returned.
final class NameSupplier extends AbstractFunction1<String, DocumentSource> implements Serializable {
    private final TemplateCell node;

    @Override
    public final Object apply(Object v1) {
        return this.node.sheet;
    }

    public NameSupplier(TemplateCell node) {
        this.node = node;
    }
}
