/*
 * Maps a template cell to its cell info name, passed through OptionUtil.optionOf.
 */
package hr.fenroria.templater;

final class CellInfoNameGetter extends AbstractFunction implements Mapper {
    @Override
    public final Object apply(Object o) {
        TemplateCell cell = (TemplateCell) o;
        OptionUtil options = OptionUtil.MODULE$;
        return OptionUtil.optionOf(cell.cellInfo.name);
    }

    public CellInfoNameGetter() {}
}
