package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Creates instances of {@link ITemplateDocument} objects.
 */
public interface IDocumentFactory {

    /**
     * Opens template document stored at the given file path.
     *
     * @param path Path to a the template.
     * @throws java.io.FileNotFoundException Thrown if file at provided path doesn't exist.
     * @throws IllegalArgumentException Thrown if file has unknown file extension.
     */
    ITemplateDocument open(String path);

    /**
     * Opens template document using provided stream. The document is written to the
     * output stream when the template is flushed.
     *
     * @param input Template document data
     * @param ext File extension for the document, for example "docx" or "xlsx"
     * @param output Output stream where document will be saved.
     */
    ITemplateDocument open(InputStream input, String ext, OutputStream output);
    
}
