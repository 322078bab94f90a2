package hr.fenroria.templater;

final class EmClosure6 extends AbstractFunction implements Mapper {
   private final int count;

   @Override
   public final Object apply(Object o) {
      ((SheetTemplate.RowBinding) o).flags.extendRows(count);
      return Unit.VALUE;
   }

   public EmClosure6(int count) {
      this.count = count;
   }
}
