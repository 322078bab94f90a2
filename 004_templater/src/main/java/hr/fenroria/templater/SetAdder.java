package hr.fenroria.templater;

import java.util.LinkedHashSet;

final class SetAdder extends AbstractFunction<String, Object> implements Mapper {
   @Override
   public Object apply(String name) {
      // Returns add's result, false for a duplicate name, which is ignored by foreach callers.
      return set.add(name);
   }
   
   private final LinkedHashSet<String> set;

   public SetAdder(LinkedHashSet<String> set) { 
      this.set = set; 
   }   
}
