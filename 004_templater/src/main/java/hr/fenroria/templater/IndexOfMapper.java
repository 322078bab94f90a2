/*
 * Converts a node to an int with ObjectInts.toInt, returning -1 for null, boxed.
 */
package hr.fenroria.templater;

final class IndexOfMapper extends AbstractFunction1<Object, Object> implements Serializable {
    @Override
    public final Object apply(Object node) {
        int index = node == null ? -1 : ObjectInts.toInt(node);
        return index;
    }
}
