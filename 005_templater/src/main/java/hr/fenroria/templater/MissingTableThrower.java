package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

/**
 * Zero-argument function that always throws IllegalArgumentException with a message naming the
 * table. Its Nothing$ result type lets it stand where a value-producing function is expected,
 * although it never returns normally.
 */
final class MissingTableThrower extends AbstractFunction0<Nothing$> implements Serializable {
	public MissingTableThrower(String tableName) {
		this.tableName = tableName;
	}

	public Nothing$ fail() {
		throw new IllegalArgumentException(new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Can't find table ", ""})).s(Predef$.MODULE$.genericWrapArray(new Object[] {tableName})));
	}

	@Override
	public Nothing$ apply() {
		return fail();
	}

	private final String tableName;
}
