/*
 * Scala function applied to each remaining key of an empty list: it calls FlagChecker.matchCount
 * with an empty string on the captured templater and returns the boxed count.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

final class TagMarkerClearer2 extends AbstractFunction1<String, Object> implements Serializable {
    private final ITemplater templater;

    @Override
    public final Object apply(String name) {
        return BoxesRunTime.boxToInteger(FlagChecker.matchCount(templater, name, ""));
    }

    TagMarkerClearer2(ITemplater templater) {
        super();
        this.templater = templater;
    }
}
