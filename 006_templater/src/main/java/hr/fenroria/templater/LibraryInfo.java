/*
 * Reports the library's version and release date, read from the properties resource templater.ini
 * next to the class. The resource is loaded lazily on first lookup. main prints these values as a
 * framed banner followed by a short notice.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.util.Properties;

/**
 * Library version information
 */
final class LibraryInfo {

    /**
     * Filled at most once by a successful load. While it stays empty, every lookup tries the load
     * again.
     */
    private static final Properties properties = new Properties();
    private static String lookup(String key) {
        if (properties.isEmpty()) {
            try (InputStream in = LibraryInfo.class.getResourceAsStream("templater.ini")) {
                // Any failure is swallowed, including a missing resource that makes the stream
                // null. The properties then stay empty and getProperty returns null.
                properties.load(in);
            } catch (Throwable t) {
                // missing or unreadable resource leaves the properties empty
            }
        }
        return properties.getProperty(key);
    }

    /**
     * Returns Templater version
     * @return Templater version
     */
    public static String getVersion() {
        // Returns null when the resource could not be loaded or has no version key.
        return lookup("version");
    }

    /**
     * Returns Templater version date
     * @return version date
     */
    public static String getReleaseDate() {
        return lookup("date");
    }

    public static void main(String[] args) {
        var format = "Acme.Templater v%s (released on: %s)";
        // A missing value is formatted as the text "null" rather than causing an error.
        var msg = String.format(format, getVersion(), getReleaseDate());
        System.out.println();
        System.out.println(msg);
        // The regex dot turns every character into a dash, so the underline is exactly as long as
        // the banner line.
        System.out.println(msg.replaceAll(".", "-"));
        System.out.println();
        System.out.println("This is a Java version of the reporting library");
        System.out.println("and is not intended to be run as a standalone application.");
        System.out.println();
        System.out.println("For more information, visit https://templater.example/");
        System.out.println();
    }
}
