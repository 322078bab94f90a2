/*
 * Supplies a failure: each call to fail throws IllegalArgumentException naming the sheet file that
 * could not be found.
 */
package hr.fenroria.templater;

final class MissingSheetFile extends Supplier<Nothing> implements Mapper {
    private final String sheetName;

    @Override
    public final Object fail() {
        throw new IllegalArgumentException(new TextBuilder().append("Can't find sheet file ").append(sheetName).toString());
    }

    public MissingSheetFile(String sheetName) {
        super();
        this.sheetName = sheetName;
    }
}
