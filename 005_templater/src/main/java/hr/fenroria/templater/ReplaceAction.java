/*
 * Action run on each path in list mode, passing the path and empty text to
 * TemplaterHelper.replaceAll.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ReplaceAction extends AbstractFunction1<String, Object> implements Serializable {
    private final ITemplater templater;

    @Override
    public final Object apply(final String value) {
        return TemplaterHelper.instance.replaceAll(templater, value, "");
    }

    public ReplaceAction(final ITemplater templater) {
        this.templater = templater;
    }
}
