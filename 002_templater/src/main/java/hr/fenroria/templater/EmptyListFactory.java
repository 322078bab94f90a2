/*
 * Zero-argument function that returns a fresh empty ArrayList on every call, so callers never
 * share one mutable list.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

final class EmptyListFactory extends AbstractFunction0<ArrayList<TemplateItem>> implements Serializable {
    @Override
    public final ArrayList<TemplateItem> apply() {
        return new ArrayList<TemplateItem>();
    }

    public EmptyListFactory() {}
}
