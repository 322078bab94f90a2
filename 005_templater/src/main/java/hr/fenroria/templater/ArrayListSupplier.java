/*
 * Function0 that builds a new, empty ArrayList of TemplateSheet bindings on every apply call, so
 * no two calls hand out the same list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

/**
 * Supplies ArrayList instances
 */
final class ArrayListSupplier extends AbstractFunction0<ArrayList<TemplateSheet.Binding>> implements Serializable {
	@Override
	public final ArrayList<TemplateSheet.Binding> apply() {
		return new ArrayList<TemplateSheet.Binding>();
	}
	public ArrayListSupplier() {}
}
