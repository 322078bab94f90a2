package hr.fenroria.templater;

final class NestedParamMatcher$2 extends AbstractFunction implements Mapper {
   private final String prefix;

   @Override
   public final Object apply(Object unbound) {
      return ((String)unbound).startsWith(this.prefix);
   }

   public NestedParamMatcher$2(String prefix) {
      super();
      this.prefix = prefix;
   }
}
