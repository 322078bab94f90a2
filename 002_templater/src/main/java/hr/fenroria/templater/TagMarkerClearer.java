/*
 * Scala function applied to each tag name after a list is bound: it calls FlagChecker.matchCount
 * with an empty string on the captured templater and returns the boxed count.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TagMarkerClearer extends AbstractFunction1<String, Object> implements Serializable {
    private final ITemplater templater;

    @Override
    public final Object apply(String name) {
        return BoxesRunTime.boxToInteger(FlagChecker.matchCount(templater, name, ""));
    }

    TagMarkerClearer(ITemplater templater) {
        super();
        this.templater = templater;
    }
}
