/*
 * Builds new arrays by appending or prepending one element, hands out shared zero-length arrays up
 * to six dimensions, and walks or maps nested arrays at a given depth. Mapping is copy-on-write:
 * each mapped value is compared with its original by identity, and the input array itself is
 * returned until one differs. mapAtDepth and rebuildAtDepth call each other so that only the
 * levels holding a change are copied. The instance methods are reached through INSTANCE, since the
 * constructor is private.
 */
package hr.fenroria.templater;

import java.lang.reflect.Array;
import java.util.Arrays;

final class ObjectArrays {

	public static final ObjectArrays INSTANCE = new ObjectArrays();

	/**
	 * Zero-length arrays have no slots to write, so one instance per depth can be shared by every
	 * caller.
	 */
	private static final Object[] EMPTY_OBJECTS = new Object[0];

	private static final Object[][] EMPTY_ARRAYS_DEPTH_2 = new Object[0][];

	private static final Object[][][] EMPTY_ARRAYS_DEPTH_3 = new Object[0][][];

	private static final Object[][][][] EMPTY_ARRAYS_DEPTH_4 = new Object[0][][][];

	private static final Object[][][][][] EMPTY_ARRAYS_DEPTH_5 = new Object[0][][][][];

	private static final Object[][][][][][] EMPTY_ARRAYS_DEPTH_6 = new Object[0][][][][][];

	/**
	 * The result is always an Object[] one slot longer, whatever the runtime type of ar; for
	 * example, [x, y] plus z gives [x, y, z].
	 */
	public static Object[] append(Object[] ar, Object toAppend) {
		int len;
		Object[] newAr;
		newAr = new Object[len = ar.length + 1];
		System.arraycopy(ar, 0, newAr, 0, len - 1);
		newAr[len - 1] = toAppend;
		return newAr;
	}

	/**
	 * Arrays.copyOf keeps the runtime component type of ar, so appending a value that is not
	 * assignable to it throws ArrayStoreException.
	 */
	public static <T> T[] appendTyped(T[] ar, T toAppend) {
		T[] c = Arrays.copyOf(ar, ar.length + 1);
		c[c.length - 1] = toAppend;
		return c;
	}

	public static <T> T[] prepend(T toPrepend, T[] ar) {
		// Allocated reflectively so the copy keeps ar's component type, with the old elements
		// shifted right by one.
		T[] newAr = (T[]) Array.newInstance(ar.getClass().getComponentType(), ar.length + 1);
		System.arraycopy(ar, 0, newAr, 1, ar.length);
		newAr[0] = toPrepend;
		return newAr;
	}

	public static Object[] emptyObjectArray() {
		return EMPTY_OBJECTS;
	}

	public static Object[][] emptyArrayDepth2() {
		return EMPTY_ARRAYS_DEPTH_2;
	}

	public static Object[][][] emptyArrayDepth3() {
		return EMPTY_ARRAYS_DEPTH_3;
	}

	public static Object[][][][] emptyArrayDepth4() {
		return EMPTY_ARRAYS_DEPTH_4;
	}

	public static Object[][][][][] emptyArrayDepth5() {
		return EMPTY_ARRAYS_DEPTH_5;
	}

	public static Object[][][][][][] emptyArrayDepth6() {
		return EMPTY_ARRAYS_DEPTH_6;
	}

	/**
	 * Depth 0 applies the consumer to the elements of array itself. Each higher depth casts every
	 * element to Object[] and descends one level, so depth 2 visits elements nested two arrays
	 * deep.
	 */
	public final <T, A, U> void forEachAtDepth(int depth, T[] array, Mapper<A, U> consumer) {
		boolean b = ImageInfo.b;
		if (depth == 0) {
			for (T element : array) {
				consumer.apply((A) element);
				if (b) break;
			}
		} else {
			for (T element : array) {
				Object[] next = (Object[]) element;
				forEachAtDepth(depth - 1, next, consumer);
				if (b) break;
			}
		}
	}

	// returns the same array when the mapper leaves every element unchanged
	public static <A, B> Object[] mapElements(Object[] array, Mapper<A, B> mapper) {
		boolean b = ImageInfo.b;
		for (int i = 0; i < array.length; i++) {
			Object element = array[i];
			B mappedElement = mapper.apply((A) element);
			// On the first identity mismatch the prefix is copied and every later element is
			// mapped without comparison. For example, [a, b, c] where only b changes yields a new
			// [a, b', f(c)], and the mapper runs once per element.
			if (element != mappedElement) {
				// changed
				Object[] newAr = new Object[array.length];
				if (i > 0) {
					System.arraycopy(array, 0, newAr, 0, i);
				}
				newAr[i] = mappedElement;
				for (int j = i + 1; j < array.length; j++) {
					newAr[j] = mapper.apply((A) array[j]);
					if (b) break;
				}
				return newAr;
			}
			if (b) break;
		}
		return array;
	}

	/**
	 * The leaf level here is depth 1, one more than in forEachAtDepth, so depth must be at least
	 * 1. Leaf copies are plain Object[], while outer copies keep the input's component type.
	 */
	public final <A, B, T> T[] mapAtDepth(int depth, T[] array, Mapper<A, B> mapper) {
		boolean b = ImageInfo.b;
		if (depth == 1) {
			for (int i = 0; i < array.length; i++) {
				Object element = array[i];
				B mappedElement = mapper.apply((A) element);
				if (element != mappedElement) {
					// changed
					Object[] newAr = new Object[array.length];
					if (i > 0) {
						System.arraycopy(array, 0, newAr, 0, i);
					}
					newAr[i] = mappedElement;
					for (int j = i + 1; j < array.length; j++) {
						newAr[j] = mapper.apply((A) array[j]);
						if (b) break;
					}
					return (T[]) newAr;
				}
				if (b) break;
			}
		} else {
			for (int i = 0; i < array.length; i++) {
				Object element = array[i];
				Object[] next = mapAtDepth(depth - 1, (Object[]) element, mapper);
				if (element != next) {
					// changed                    
					Object[] newAr = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length);
					if (i > 0) {
						System.arraycopy(array, 0, newAr, 0, i);
					}
					newAr[i] = next;
					// Later children are also mapped copy-on-write, so an untouched subarray is
					// stored as the same instance. This loop inlines one level of mapAtDepth and
					// hands deeper changes to rebuildAtDepth.
					for (int j = i + 1; j < array.length; j++) {
						Object[] o = (Object[]) array[j];
						int d2 = depth - 1;
						if (d2 == 1) {
							// inner map
							for (int k = 0; k < o.length; k++) {
								Object e = o[k];
								B mappedE = mapper.apply((A) e);
								if (e != mappedE) {
									// changed
									Object[] newAr2 = new Object[o.length];
									if (k > 0) {
										System.arraycopy(o, 0, newAr2, 0, k);
									}
									newAr2[k] = mappedE;
									for (int l = k + 1; l < o.length; l++) {
										newAr2[l] = mapper.apply((A) o[l]);
										if (b) break;
									}
									o = newAr2;
									break;
								}
								if (b) break;
							}
						} else {
							for (int k = 0; k < o.length; k++) {
								Object e = o[k];
								Object[] r2 = mapAtDepth(d2 - 1, (Object[]) e, mapper);
								if (e != r2) {
									// changed
									o = rebuildAtDepth(d2, o, mapper, k, r2);
									break;
								}
								if (b) break;
							}
						}

						newAr[j] = o;
						if (b) break;
					}
					return (T[]) newAr;
				}
				if (b) break;
			}
		}
		return array;
	}

	// copies the first i elements, puts oo at index i and maps the remaining elements
	public final <A, B, T> T[] rebuildAtDepth(int depth, T[] ar, Mapper<A, B> p, int i, Object oo) {
		// Requires 0 <= i < ar.length and a depth of at least 2, since each element after i is
		// cast to Object[] and mapped at depth - 1.
		boolean b = ImageInfo.b;
		Object[] newAr = (Object[]) Array.newInstance(ar.getClass().getComponentType(), ar.length);
		if (i > 0) {
			System.arraycopy(ar, 0, newAr, 0, i);
		}
		newAr[i] = oo;
		for (int j = i + 1; j < ar.length; j++) {
			Object[] o = (Object[]) ar[j];
			int d2 = depth - 1;
			if (d2 == 1) {
				// inner map
				for (int k = 0; k < o.length; k++) {
					Object e = o[k];
					B mappedE = p.apply((A) e);
					if (e != mappedE) {
						// changed
						Object[] newAr2 = new Object[o.length];
						if (k > 0) {
							System.arraycopy(o, 0, newAr2, 0, k);
						}
						newAr2[k] = mappedE;
						for (int l = k + 1; l < o.length; l++) {
							newAr2[l] = p.apply((A) o[l]);
							if (b) break;
						}
						o = newAr2;
						break;
					}
					if (b) break;
				}
			} else {
				for (int k = 0; k < o.length; k++) {
					Object e = o[k];
					// Finds the first grandchild whose mapping at d2 - 1 returns a new array, then
					// rebuilds o from that index by recursing.
					Object[] r2 = mapAtDepth(d2 - 1, (Object[]) e, p);
					if (e != r2) {
						// changed
						o = rebuildAtDepth(d2, o, p, k, r2);
						break;
					}
					if (b) break;
				}
			}

			newAr[j] = o;
			if (b) break;
		}
		return (T[]) newAr;
	}

	private ObjectArrays() {
	}
}
