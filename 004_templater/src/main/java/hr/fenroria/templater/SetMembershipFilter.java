/*
 * Tests whether a value is in the HashSet given at construction; the set is kept by reference, so
 * later changes to it change the results.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class SetMembershipFilter extends AbstractFunction1<Object, Object> implements Serializable {
    public SetMembershipFilter(HashSet linkedBodySet) {
        this.linkedBodySet = linkedBodySet;
    }

    private final HashSet linkedBodySet;

    @Override
    public final Object apply(Object parent) {     return linkedBodySet.contains(parent);     }
}
