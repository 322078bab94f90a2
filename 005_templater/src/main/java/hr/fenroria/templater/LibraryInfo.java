/*
 * Reads the version and release date from the templater.ini resource beside this class and prints
 * them as a banner when run from the command line. The properties load lazily on the first lookup
 * and are shared by all callers.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.util.Properties;

/**
 * Provides the library version.
 */
final class LibraryInfo {

    private static final Properties properties = new Properties();

    private static final String lookup(String key) {
        // Loading is retried on every lookup while the table is still empty, so a missing resource
        // yields null values rather than an error.
        if (properties.isEmpty()) {
            try (InputStream in = LibraryInfo.class.getResourceAsStream("templater.ini")) {
                properties.load(in);
            } catch (Throwable t) {
                // ignore a missing or unreadable resource
            }
        }
        return properties.getProperty(key);
    }

    /**
     * Gets the libary version.
     */
    public static String getVersion() {
        return lookup("version");
    }

    /**
     * Gets the libary release date.
     */
    public static String getReleaseDate() {
        return lookup("date");
    }

    /**
     * Prints the library version and where to find more information.
     * 
     * @param args The command line arguments passed to application.
     */
    public static void main(String[] args) {
        String text = String.format("Acme.Templater v%s (released on: %s)", getVersion(),
                getReleaseDate());
        System.out.println();
        System.out.println(text);
        // Underlines the header with one dash per character of the text.
        System.out.println(text.replaceAll(".", "-"));
        System.out.println();
        System.out.println("This is a Scala (JVM) version of the reporting library");
        System.out.println("and is not intended to be run as a standalone application.");
        System.out.println();
        System.out.println("For more information, visit http://acme.example/");
        System.out.println();
    }
}
