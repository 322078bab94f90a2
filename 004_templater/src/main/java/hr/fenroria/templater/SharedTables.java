/*
 * Singleton holder created by the static initializer. The private constructor publishes itself in
 * INSTANCE and creates one shared ElementComparator and a Box holding an empty String array.
 */
package hr.fenroria.templater;

final class SharedTables {
    public static SharedTables INSTANCE;
    final WordTemplater.ElementComparator emptyTable;
    final Box<String[]> emptyTableValue;

    static {
        new SharedTables();
    }

    private SharedTables() {
        INSTANCE = this;
        this.emptyTable = new WordTemplater.ElementComparator();
        this.emptyTableValue = new Box<>(new String[0]);
    }
}
