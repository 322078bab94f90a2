/*
 * Immutable index with locked and default flags; NONE carries index -1 with both flags false.
 */
package hr.fenroria.templater;

/**
 * An index with two flags; {@link #NONE} stands for no placement.
 */
final class Placement {
	public final int index;
	public final boolean isLocked, isDefault;
	public static final Placement NONE = new Placement(-1, false, false);

	public Placement(int index, boolean isLocked, boolean isDefault) {
		this.index = index;
		this.isLocked = isLocked;
		this.isDefault = isDefault;
	}
}
