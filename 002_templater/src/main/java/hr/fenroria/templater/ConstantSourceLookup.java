/*
 * Function that ignores its String argument and always returns the TemplateSource captured at
 * construction, acting as a constant lookup.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class ConstantSourceLookup extends AbstractFunction1<String, TemplateSource> implements Serializable {
    private final TemplateSource value;

    @Override
    public final TemplateSource apply(String v1) {
        return this.value;
    }

    public ConstantSourceLookup(TemplateSource value) {
        this.value = value;
    }
}
