package hr.fenroria.templater;

final class ClClosure16 extends AbstractFunction implements Mapper {
    private final String name;

    @Override
    public final Object apply(Object o) {
        Workbook.ContentEntry entry = (Workbook.ContentEntry) o;
        String partName = entry.partName;
        return partName == null ? name == null : partName.equals(name);
    }

    public ClClosure16(String name) {
        this.name = name;
    }
}
