package hr.fenroria.templater;

import java.util.LinkedHashSet;

final class NestedParamMatcher$3 extends AbstractFunction<Object, Object> implements Mapper {
   private final LinkedHashSet bn;

   @Override
   public final Object apply(Object item) {
      return this.bn.add(item);
   }

   public NestedParamMatcher$3(LinkedHashSet bn) {
      super();
      this.bn = bn;
   }
}
