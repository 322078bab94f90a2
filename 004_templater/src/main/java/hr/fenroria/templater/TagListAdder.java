/*
 * Appends each TemplateCell it is applied to onto the TagList given at construction and returns
 * Unit, so every call mutates that shared list.
 */
package hr.fenroria.templater;

final class TagListAdder extends AbstractFunction implements Mapper {
    private final TagList tagList;

    @Override
    public final Object apply(Object tc) {
        TemplateCell tc_1 = (TemplateCell) tc;
        tagList.add(tc_1);
        return UnitValue.VALUE;
    }

    public TagListAdder(final TagList tagList1) {
        tagList = tagList1;
    }
}
