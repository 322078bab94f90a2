/*
 * Returns the part name from a node's metadata, one string for each node.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class SlideIdGetter extends AbstractFunction1<NodeInfo,String> implements Serializable {
    @Override
    public final String apply(NodeInfo node) {
        return node.meta.partName;
    }

    public SlideIdGetter() {}
}
