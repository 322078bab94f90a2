/*
 * Appends each element's text content, which in DOM includes all descendant text, to a shared
 * StringAppender and returns what appendText returns.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class TextContentMapper extends AbstractFunction implements Mapper {
    private final StringAppender builder;

    @Override
    public final Object apply(Object v1) {
        return builder.appendText(((Element) v1).getTextContent());
    }

    public TextContentMapper(StringAppender builder) {
        this.builder = builder;
    }
}
