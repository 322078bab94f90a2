package hr.fenroria.templater;

final class MsClosure47 extends AbstractFunction implements Mapper {
    private final TagList tagList;

    @Override
    public final Object apply(Object tc) {
        TemplateCell tc_1 = (TemplateCell) tc;
        tagList.add(tc_1);
        return UnitValue.VALUE;
    }

    public MsClosure47(final TagList tagList1) {
        tagList = tagList1;
    }
}
