package hr.fenroria.templater;

final class EvClosure61 extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        TemplateCell cell = (TemplateCell) o;
        OptionUtil options = OptionUtil.MODULE$;
        return OptionUtil.optionOf(cell.cellInfo.name);
    }

    public EvClosure61() {}
}
