package hr.fenroria.templater;

final class NestedParamMatcher$1 extends Supplier<NoResult> implements Mapper {
   @Override
   public final Object get() {
      return null;
   }

   public NestedParamMatcher$1() {
   }
}
