package hr.fenroria.templater;

import java.util.ArrayList;

import scala.Serializable;
import scala.runtime.AbstractFunction0;

// Supplies a new, empty placeholder list each time it is applied.
final class ArrayListSupplier extends AbstractFunction0<ArrayList<TemplateSheet.Placeholder>>
        implements Serializable {
    @Override
    public final ArrayList<TemplateSheet.Placeholder> apply() {
        // A fresh list on every call, so callers never share or see each other's placeholders.
        return new ArrayList<>();
    }

    /**
     * No-arg constructor keeps the supplier serializable.
     */
    public ArrayListSupplier() {}
}
