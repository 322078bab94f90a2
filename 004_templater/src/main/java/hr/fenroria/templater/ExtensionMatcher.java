/*
 * Tests whether a content-types Default element's Extension attribute equals the given extension;
 * Workbook.addDefault uses it so that an extension is not declared twice.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ExtensionMatcher extends AbstractFunction implements Mapper {
    private final String extension;

    @Override
    public final Object apply(Object o) {
        Element element = (Element) o;
        String attribute = element.getAttribute("Extension");
        return attribute == null ? extension == null : attribute.equals(extension);
    }

    public ExtensionMatcher(String extension) {
        this.extension = extension;
    }
}
