/*
 * Deferred failure for a relationship id that cannot be resolved. fail throws
 * IllegalArgumentException with "Unable to find relation: " followed by the id. apply delegates to
 * fail, so the object also works as a Scala Function0; ChartRelinker calls fail directly.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class MissingRelationError extends AbstractFunction0<Nothing$> implements Serializable {
    private final String relationId;

    public final Nothing$ fail() {
        throw new IllegalArgumentException((new StringContext(Predef$.MODULE$.wrapRefArray(new String[]{"Unable to find relation: ", ""}))).s(Predef$.MODULE$.genericWrapArray(new Object[]{this.relationId})));
    }

    @Override
    public final Nothing$ apply() {
        return this.fail();
    }

    public MissingRelationError(String relationId) {
        this.relationId = relationId;
    }
}
