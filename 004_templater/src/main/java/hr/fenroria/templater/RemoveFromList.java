/*
 * Removes a node from a list the caller supplies and shares, returning a boxed Boolean that tells
 * whether the list held it.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

final class RemoveFromList extends AbstractFunction<Object, Object> implements Mapper {

	private final ArrayList list;
	@Override
	public final Object apply(Object node) {
		// ArrayList.remove(Object) drops only the first equal occurrence, so duplicates remain.
		return Boolean.valueOf(this.list.remove(node));
	}

	public RemoveFromList(ArrayList list) {
		super();
		this.list = list;
	}

}
