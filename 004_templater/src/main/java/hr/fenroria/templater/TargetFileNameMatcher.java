/*
 * Tests whether a DOM element's Target attribute, reduced to a file name by DomUtil.fileName,
 * equals the target string given at construction.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TargetFileNameMatcher extends AbstractFunction implements Mapper {
    private final String target;

    @Override
    public final Object accept(Object o) {
        Element element = (Element) o;
        TargetFileNameMatcher self = this;
        DomUtil dom = DomUtil.MODULE$;
        String fileName = DomUtil.fileName(element.getAttribute("Target"));
        String target = self.target;
        // A null file name matches only a null target.
        return fileName == null ? target == null : fileName.equals(target);
    }

    public TargetFileNameMatcher(String target) {
        super();
        this.target = target;
    }
}
