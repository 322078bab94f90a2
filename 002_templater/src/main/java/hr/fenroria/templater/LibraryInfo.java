package hr.fenroria.templater;

import java.io.InputStream;
import java.util.Properties;

/** Library helper info, read from the bundled templater.ini resource */
final class LibraryInfo {
    private static final Properties properties = new Properties();
    private static final String lookup(String key) {
        // Loads the resource lazily on first lookup; any failure is swallowed, so a lookup then
        // returns null.
        if (properties.isEmpty()) {
            try (final InputStream stream = LibraryInfo.class.getResourceAsStream("templater.ini")) {
                properties.load(stream);
            } catch (Throwable t) {
            }
        }
        return properties.getProperty(key);
    }

    /** Get the current library version */
    public static String getVersion() { return lookup("version"); }

    /** Get the current library release date */
    public static String getReleaseDate() { return lookup("date"); }

    /** Prints library information; the library is not intended for standalone execution */
    public static void main(String[] args) {
        final String message = String.format("NGS.Templater v%s (released on: %s)", getVersion(), getReleaseDate());
        System.out.println();
        System.out.println(message);
        // Prints a dashed underline exactly as long as the message.
        System.out.println(message.replaceAll(".", "-"));
        System.out.println();
        System.out.println("This is a Scala (JVM) version of the reporting library");
        System.out.println("and is not intended to be run as a standalone application.");
        System.out.println();
        System.out.println("For more information, visit https://reporting.example/");
        System.out.println();
    }
}
