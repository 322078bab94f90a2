/*
 * Static entry point that produces DocumentFactory instances through the builder. Every method
 * starts from a new builder, so factories built here share no builder state. The convenience
 * methods differ only in which build overload they call on that builder.
 */
package hr.fenroria.templater;

/**
 * Configurator class with builder-like interface 
 * to help locate, proper configure and instantiate
 * {@link DocumentFactory} instances.
 */
public final class Configuration {

    /**
     * Private constructor
     */
    private Configuration() {
    }

    /**
     * Instantiates new {@link DocumentFactoryBuilder} instance 
     * for the purpose of configuring {@link DocumentFactory} instances.
     * @return instance of a {@link DocumentFactoryBuilder}
     */
    public static DocumentFactoryBuilder builder() {
        // Each call returns a separate builder, so changes made to one never reach builders handed
        // out by other calls.
        return new DocumentFactoryBuilderImpl();
    }

    /**
     * Convenience method for creating default {@link DocumentFactory}.
     * @return default factory instance
     */
    public static DocumentFactory factory() {
        // Calls the no-argument build on an untouched builder, so no include or with-style
        // settings are applied.
        return builder().build();
    }

    /**
     * Convenience method for building a {@link DocumentFactory}
     * with the provided configuration file.
     * @param path path to a configuration file
     * @return instance of a {@link DocumentFactory}
     */
    public static DocumentFactory configure(String path) {
        // Same as calling builder().build(path) with no other builder settings applied first.
        return builder().build(path);
    }

    /**
     * Convenience method for building a {@link DocumentFactory}
     * with the provided configuration file and optional configuration override.
     * @param path path to a configuration file
     * @param content optional content for the override
     * @return instance of a {@link DocumentFactory}
     */
    public static DocumentFactory configure(String path, String content) {
        // Passes both the file path and the override content unchanged to the two-argument build.
        return builder().build(path, content);
    }
}
