/*
 * A Scala function that maps a template item to its close tag, the string used to key the tag
 * queues.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class NodeToName extends AbstractFunction1<TemplateItem, String>
        implements Serializable {
    @Override
    public final String apply(TemplateItem tmpl) {
        return tmpl.info.closeTag;
    }

    public NodeToName() {}
}
