/*
 * Predicate that is true when the value is in the given HashSet, as decided by equals and
 * hashCode.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.runtime.AbstractFunction1;

final class NodeSetContains extends AbstractFunction1<Object, Object> {
	private final HashSet lookupSet;

	public NodeSetContains(HashSet lookupSet) {
		this.lookupSet = lookupSet;
	}

	@Override
	public final Object apply(final Object e) {
		return lookupSet.contains(e);
	}
}
