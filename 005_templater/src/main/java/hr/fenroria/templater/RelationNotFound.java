/*
 * Function0 whose apply never returns normally: it always throws IllegalArgumentException whose
 * message is "Unable to find relation: " followed by the relation name given to the constructor.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class RelationNotFound extends AbstractFunction0<Nothing$> implements Serializable {
	private final String relationName;
	public final Nothing$ throwNotFound() {
		throw new IllegalArgumentException((new StringBuilder()).append("Unable to find relation: ").append(relationName).toString());
	}
	@Override
	public final Nothing$ apply() {
		return throwNotFound();
	}
	public RelationNotFound(String relationName) {
		super();
		this.relationName = relationName;
	}
}
