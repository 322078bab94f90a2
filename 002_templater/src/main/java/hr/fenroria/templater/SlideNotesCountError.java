/*
 * Supplies the error message that reports how many slide/notes relationships were found when
 * exactly one was expected, and builds it only when called.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxesRunTime;

final class SlideNotesCountError extends AbstractFunction0<String> implements Serializable {
    private final Seq parts;

    @Override
    public final String apply() {
        // parts.size() is placed after the fixed text, so two parts give "Expected 1 slide/notes
        // relationships, found: 2".
        return new StringContext(
            (Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Expected 1 slide/notes relationships, found: ", ""})
        ).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{BoxesRunTime.boxToInteger(parts.size())}));
    }

    public SlideNotesCountError(Seq seq) {
        this.parts = seq;
    }
}
