package hr.fenroria.templater;

/** Easy-to-use helper class for building, configuring and creating the {@link IDocumentFactory} */
public final class Configuration {
    /**
     * Private constructor: this class only exposes static entry points and is never instantiated.
     */
    private Configuration() { }

    /**
     * Creates the default {@link IDocumentFactoryBuilder} with default configuration. For more details, see
     * {@link IDocumentFactoryBuilder}
     * @return new builder for building and configuring the {@link IDocumentFactory}
     */
    public static IDocumentFactoryBuilder builder() { return new DocumentFactoryBuilder(); }

    /**
     * Creates the default {@link IDocumentFactory}. For more details, see {@link IDocumentFactoryBuilder}
     * @return new template document factory with the default configuration
     */
    public static IDocumentFactory factory() { return builder().build(); }

    /**
     * Creates new {@link IDocumentFactory} with given license file
     * @param licenseFileName a license file name
     * @return new template document factory with the default configuration and given license file
     */
    public static IDocumentFactory configure(String licenseFileName) {
        // Each call starts from a fresh builder, so default settings are never shared between
        // factories.
        return builder().build(licenseFileName);
    }

    /**
     * Creates new {@link IDocumentFactory} with given license file and application secret
     * @param licenseFileName a license file name
     * @param applicationSecret an application secret
     * @return new template document factory with the default configuration and provided license and secret
     */
    public static IDocumentFactory configure(String licenseFileName, String applicationSecret) {
        // Same as the single-argument overload, but also passes the application secret to the
        // build step.
        return builder().build(licenseFileName, applicationSecret);
    }
}
