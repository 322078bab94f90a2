/*
 * Function0 whose apply never returns normally: it always throws IllegalArgumentException with
 * "Unable to find " plus the name, so its Nothing result fits wherever a value is expected.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class NotFoundThrower extends AbstractFunction0<Nothing$> implements Serializable {
	private final String name;
	public final Nothing$ throwNotFound() {
		throw new IllegalArgumentException((new StringBuilder()).append("Unable to find ").append(name).toString());
	}
	@Override
	public final Nothing$ apply() {
		return throwNotFound();
	}
	public NotFoundThrower(String name) {
		super();
		this.name = name;
	}
}
