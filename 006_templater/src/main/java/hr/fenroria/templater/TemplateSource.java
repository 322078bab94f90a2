/*
 * Opens a template input; DefaultTemplateDocument treats a null result as "not handled" and tries
 * the next source.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

interface TemplateSource {
    TemplateResult open(InputStream inputStream, Supplier<OutputStream> outputStreamFactory, String outputName, DocumentFactory.CancellationToken cancellationToken);
}
