/*
 * Interface for reading a template's tags and metadata, replacing tag values, resizing tag groups
 * and cloning the template. TagPosition pairs a tag name with a position that is not negative.
 */
package hr.fenroria.templater;

public interface Templater {
	String[] tags();
	String[] getMetadata(String tag, boolean v);
	String[] getMetadata(String tag, int index);

	boolean replace(String tag, Object value);

	int replace(String tag, int index, Object value);

	boolean resize(String[] tag, int length);

	boolean resize(TagPosition[] positions, int length);

	Templater[] clone(int count);

	public final class TagPosition {
        public final String tag;
        public final int position;
        public TagPosition(String tag, int position) {
            // Both checks run before any assignment, so every TagPosition has a tag that is not
            // null and a position of zero or more.
            if (tag == null)
                throw new IllegalArgumentException("tag can't be null");
            if (position < 0)
                throw new IllegalArgumentException("position can't be negative");
            this.tag = tag;
            this.position = position;
        }
    }
}
