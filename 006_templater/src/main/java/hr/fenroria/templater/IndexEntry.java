/*
 * Pairs a template node with the cell range parsed from its range attribute, and writes the range
 * back to that attribute after edits.
 */
package hr.fenroria.templater;

final class IndexEntry {
	public final TemplateNode node;
	public final ArchiveEntry owner;
	private final StringBuilder scratch;
	public final CellRange range;
	/** Linked template, set by {@link NodeIndex#locateCursor}. */
	Template link = null;

	/**
	 * The range is parsed once here, so later shifts of range must be followed by refreshText to
	 * keep the attribute in step.
	 */
	public IndexEntry(TemplateNode node, ArchiveEntry owner, StringBuilder scratch) {
		this.node = node;
		this.owner = owner;
		this.scratch = scratch;
		this.range = CellRange.parseRange(owner, node.getAttribute(Keys.RANGE_REF));
	}

	/**
	 * The scratch builder can be handed to many entries, so it is cleared before the range text is
	 * written and copied out.
	 */
	public final void refreshText() {
		var sb = scratch;
		sb.setLength(0);
		range.appendTo(sb);
		node.setAttribute(Keys.RANGE_REF, sb.toString());
	}
}
