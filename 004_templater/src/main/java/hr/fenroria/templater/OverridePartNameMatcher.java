/*
 * Finds the Override element that belongs to a part; it is used by Workbook.removePart.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class OverridePartNameMatcher extends AbstractFunction implements Mapper {
    private final DocumentSource part;

    @Override
    public final Object apply(Object o) {
        Element element = (Element) o;
        String attribute = element.getAttribute("PartName");
        // Override PartName values carry a leading slash that systemIds lack, so a part with
        // systemId "xl/sheet1.xml" is compared with "/xl/sheet1.xml".
        String expected = new StringAppender().append("/").append(part.systemId).toString();
        return attribute == null ? expected == null : attribute.equals(expected);
    }

    public OverridePartNameMatcher(DocumentSource part) {
        this.part = part;
    }
}
