/*
 * Recognises the same sequence shapes as IterableBinder and converts them to Object[].
 */
package hr.fenroria.templater;

import java.util.Enumeration;
import java.util.Iterator;

final class ArgExtractor extends AbstractPredicate<Object, Object[]> implements Mapper {


   /**
    * Returns true for exactly the shapes that valueOr converts; the two methods must stay in step
    * or valueOr will fall back on values that test accepted.
    */
   @Override
	public boolean test(Object obj) {
		if (ArrayOps2.isArray(obj, 1)) {
			return true;
		} else if (obj instanceof Iterable) {
			return true;
		} else if (obj instanceof Iterator) {
			return true;
		} else if (obj instanceof Enumeration) {
			return true;
		} else if ((obj instanceof Class<?>) && (((Class<?>) obj).getSuperclass() == Enum.class)) {
			return true;
		} else if (obj instanceof Traversable<?>) {
			return true;
      } else if (obj instanceof Mappable) {
			return true;
		} else {
			return false;
		}
	}

	@Override
   @SuppressWarnings("unchecked")
   public <A1, B1> B1 valueOr(A1 obj, Transformer2<A1, B1> fallback) {
      try {
         Object obj2 = obj;
		   if (ArrayOps2.isArray(obj2, 1)) {
			   return (B1) (Object[]) obj2;
		   } else if (obj2 instanceof Iterable) {
			   Iterable iter = (Iterable) obj2;
			   return (B1) ((SeqView) IterableOps.wrap(iter).view()).toArray(ClassTags.MODULE$.OBJECT);
		   } else if (obj2 instanceof Iterator) {
			   Iterator iter2 = (Iterator) obj2;
			   return (B1) ((SeqView) IterableOps.wrap(iter2).view()).toArray(ClassTags.MODULE$.OBJECT);
		   } else if (obj2 instanceof Enumeration) {
			   Enumeration iter3 = (Enumeration) obj2;
			   return (B1) ((SeqView) IterableOps.wrap(iter3).view()).toArray(ClassTags.MODULE$.OBJECT);
		   } else if ((obj2 instanceof Class<?>) && (((Class<?>) obj2).getSuperclass() == Enum.class)) {
			   return (B1) (Object[]) ((Class) obj2).getMethod("values").invoke(null);
		   } else if (obj2 instanceof Traversable<?>) {
			   return (B1) ((Traversable) obj2).toArray(ClassTags.MODULE$.OBJECT);
		   } else if (obj2 instanceof Mappable) {
            return (B1) ((Mappable) obj2).keys().toArray(ClassTags.MODULE$.OBJECT);
		   } else {
			   return fallback.apply(obj);
		   }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
	}

   public ArgExtractor() {
   }

   /*
    * Rethrows any throwable without having to declare checked exceptions.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
