/*
 * A template opened by a DocumentFactory: values are fed with process, the tags are reachable
 * through templater, and close writes the output.
 */
package hr.fenroria.templater;

/**
 * Template document opened by a {@link DocumentFactory}.
 */
public interface TemplateDocument {

    /**
     * Returns the templater used to read and replace the template's tags.
     * @return the document's templater
     */
    Templater templater();

    /**
     * Fills the template with the specified value. May be called multiple times.
     * @param value the template data object
     * @return this document
     */
    <T> TemplateDocument process(T value);

    /**
     * Writes the processed document to its output.
     */
    void close();
}
