/*
 * Predicate that matches a relationship element whose Target, after DomUtil$.normalizeTarget,
 * equals the name given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TargetMatchFilterA extends AbstractFunction implements Mapper {
    private final String targetName;

    @Override
    public final Object apply(Object v1) {
        Element element = (Element) v1;
        TargetMatchFilterA targetMatchFilterA = this;
        String normalizeTarget = DomUtil$.normalizeTarget(element.getAttribute("Target"));
        String str = targetMatchFilterA.targetName;
        // The comparison uses the normalized Target, so the name must be given in that same form;
        // a null result matches only a null name.
        return normalizeTarget == null ? str == null : normalizeTarget.equals(str);
    }

    public TargetMatchFilterA(String targetName) {
        this.targetName = targetName;
    }
}
