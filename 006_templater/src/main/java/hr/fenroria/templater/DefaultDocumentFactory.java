/*
 * Creates renderable template documents, either from a file on disk with the result written back
 * to the same path, or from streams the caller supplies. Both ways pass the same shared handlers,
 * resolver chain and XML factories to a StreamTemplateDocument. Each open call also takes a fresh
 * SchemaBuilder from the supplier, so documents never share builder state.
 */
package hr.fenroria.templater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Factory for document templates
 */
final class DefaultDocumentFactory implements DocumentFactory {
    private final Supplier<SchemaBuilder> templateSupplier;
    private final ExtensionHandler[] handlers;
    private final TagContainer resolverChain;
    private final DocumentBuilderFactory documentBuilderFactory;
    private final TransformerFactory transformerFactory;

    public DefaultDocumentFactory(
        Supplier<SchemaBuilder> templateSupplier,
        ExtensionHandler[] handlers,
        TagContainer resolverChain,
        DocumentBuilderFactory documentBuilderFactory,
        TransformerFactory transformerFactory
    ) {
        this.templateSupplier = templateSupplier;
        this.handlers = handlers;
        this.resolverChain = resolverChain;
        this.documentBuilderFactory = documentBuilderFactory;
        this.transformerFactory = transformerFactory;
    }

    /**
     * Open template document from file on disk
     *
     * @param path - path to template file
     * @return document ready to render
     * @throws IOException file exception
     */
    @Override
    public TemplateDocument open(final String path) throws IOException {
        // Rejects directories and missing paths before any stream is opened.
        if (!new File(path).isFile())
            throw new FileNotFoundException("Can't find template file: " + path);

        // The output stream is created lazily, so FileOutputStream does not truncate the template
        // file until the document asks for its output. The checked FileNotFoundException is
        // wrapped because a Supplier cannot throw it.
        Supplier<OutputStream> outputStreamSupplier = () -> {
            try {
                return new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        };

        // The input stream is opened here and handed to the document. The extension is taken from
        // the path, and file-based documents always get CancellationToken.NONE.
        return new StreamTemplateDocument(templateSupplier.get(), new FileInputStream(path),
            Utils.getExtension(path), outputStreamSupplier, true, CancellationToken.NONE, handlers, resolverChain,
            documentBuilderFactory, transformerFactory);
    }

    /**
     * Open template document from InputStream, and output to the OutputStream
     *
     * @param inputStream - input stream
     * @param extension   - extension of the input data
     * @param os          - output stream
     * @return document ready to render
     */
    @Override
    public TemplateDocument open(final InputStream inputStream, final String extension, final OutputStream os, final CancellationToken cancellationToken) throws IOException {
        if (inputStream == null || os == null)
            throw new IllegalArgumentException("input or output stream not provided");

        if (extension == null || extension.length() == 0)
            throw new IllegalArgumentException("extension not provided");

        // The caller's output stream is wrapped in a supplier that always returns that same
        // instance. Unlike the file-based open, the caller's cancellation token is passed through.
        return new StreamTemplateDocument(templateSupplier.get(), inputStream, extension, () -> os, false,
            cancellationToken,
            handlers, resolverChain, documentBuilderFactory, transformerFactory);
    }
}
