/*
 * Partial function over element keys that is defined only where the key's element is non-null.
 * applyOrElse returns that element wrapped by ElementOps, and otherwise hands the input to the
 * fallback. Both methods apply the same null test, so isDefinedAt and applyOrElse agree on every
 * input.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class NonNullElementKeyExtractor extends AbstractPartialFunction implements Mapper {
    @Override
    public final boolean isDefinedAt(Object o) {
        Element element = ((ElementKey) o).element;
        ElementOps ops = ElementOps.MODULE$;
        boolean z;
        if (ElementOps.isNotNull(element)) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    @Override
    public final Object applyOrElse(Object o, Transformer2 fallback) {
        Element element = ((ElementKey) o).element;
        ElementOps ops = ElementOps.MODULE$;
        Object result;
        if (ElementOps.isNotNull(element)) {
            ElementOps ops2 = ElementOps.MODULE$;
            result = ElementOps.wrap(element);
        } else {
            // The fallback receives a new ElementKey holding the same null element, not the
            // original key object.
            result = fallback.apply(new ElementKey(element));
        }
        return result;
    }

    public NonNullElementKeyExtractor() {}
}
