/*
 * Matches content entries whose part name equals the captured name; a null part name matches only
 * a null name.
 */
package hr.fenroria.templater;

final class ContentPartNameMatcher extends AbstractFunction implements Mapper {
    private final String name;

    @Override
    public final Object apply(Object o) {
        Workbook.ContentEntry entry = (Workbook.ContentEntry) o;
        String partName = entry.partName;
        return partName == null ? name == null : partName.equals(name);
    }

    public ContentPartNameMatcher(String name) {
        this.name = name;
    }
}
