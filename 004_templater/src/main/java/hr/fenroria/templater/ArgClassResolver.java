/*
 * Finds the most specific element class of an array. It looks past a declared Object component
 * type at the first non-null element.
 */
package hr.fenroria.templater;

/*
 * Finds component class of array.
 */
final class ArgClassResolver {

	public static ArgClassResolver MODULE$;

	static {
		new ArgClassResolver();
	}

	/**
	 * Example: String[] gives String.class; Object[]{null, "a"} gives String.class; Object[]{null,
	 * null} or an empty Object[] gives Object.class.
	 */
	public static Class<?> componentClass(Object[] array) {
		Class<?> cls = array.getClass().getComponentType();
		if ((cls != null) && cls.equals(Object.class) && ArrayOps.wrap(array).nonEmpty()) {
			Object first = array[0];
			if (first == null) {
				final class NotNullCheck extends AbstractFunction<Object, Object> implements Mapper {
					@Override
					public Object apply(Object obj) {
						return obj != null;
					}
				}
				Optional<Object> check = ArrayOps.wrap(array).find(new NotNullCheck());
				if (check instanceof Box) {
					return ((Box) check).value.getClass();
				} else {
					return cls;
				}
			} else {
				return first.getClass();
			}
		} else {
			return cls;
		}
	}

	/**
	 * The singleton is published through MODULE$ when the static initializer runs.
	 */
	private ArgClassResolver() {
		MODULE$ = this;
		new ArgExtractor();
	}

}
