/*
 * Orders accessors so that leaf names come before nested ones; two leaves or two non-leaves
 * compare equal.
 */
package hr.fenroria.templater;

import java.util.Comparator;

final class PropertyOrdering implements Comparator<PropertyBinder.PropertyAccessor> {
    @Override
    public final int compare(final PropertyBinder.PropertyAccessor o1, final PropertyBinder.PropertyAccessor o2) {
        return (o2.isLeaf && !o1.isLeaf) ? 1 :
                (o1.isLeaf != o2.isLeaf ? -1 : 0);
    }
}
