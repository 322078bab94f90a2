package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;

/** Template document factory interface */
public interface IDocumentFactory {
    /**
     * Opens given file as a template document
     * @param fileName file name for an existing template file
     * @return a new open and initialized template document
     */
    ITemplateDocument open(String fileName);

    /**
     * Opens a template stream as a template document using given file type and output stream
     * @param inputStream the input data stream
     * @param fileType the input document file type (doc, docx, odt, ...)
     * @param outputStream the output data stream
     * @return a new open and initialized template document
     */
    ITemplateDocument open(InputStream inputStream, String fileType, OutputStream outputStream);
}
