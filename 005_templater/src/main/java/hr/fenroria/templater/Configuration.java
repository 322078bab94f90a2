/*
 * Static entry points that all go through a fresh DocumentFactoryBuilder, so each call yields an
 * independent factory with default settings. Callers that need formatters, handlers or a tag
 * pattern use builder() directly and chain include and withMatcher before build.
 */
package hr.fenroria.templater;

/**
 * Offers factory methods to create document factories.
 */
public final class Configuration {

    /**
     * Gets a builder for document factory.
     */
    public static IDocumentFactoryBuilder builder() {
        // A new builder is made on every call, so settings on one builder never leak into another.
        return new DocumentFactoryBuilder();
    }

    /**
     * Creates a document factory with default configuration.
     */
    public static IDocumentFactory factory() {
        return builder().build();
    }

    /**
     * Creates a document factory with default configuration using provided license file
     * path.
     * 
     * @param licensePath Path to the license file.
     */
    public static IDocumentFactory configure(String licensePath) {
        return builder().build(licensePath);
    }

    /**
     * Creates a document factory with default configuration using provided license file
     * path and signature file path.
     * 
     * @param licensePath Path to the license file.
     * @param signaturePath Path to the signature file for the {@code licensePath} file.
     */
    public static IDocumentFactory configure(String licensePath, String signaturePath) {
        return builder().build(licensePath, signaturePath);
    }
    
    // hide the constructor
    private Configuration() {

    }
    
}
