/*
 * Links a cell to a value node and an optional target node, keeping the target's id attribute.
 * setValue converts a string with the engine options and writes it to the node with that id under
 * the engine root.
 */
package hr.fenroria.templater;

final class Binding {
	private final CellRef element;
	public final TemplateNode2 value;
	public final String target;
	public final TemplateNode2 resolved;
	public final boolean escaped;
	
	public Binding(CellRef element, TemplateNode2 value, TemplateNode2 target, boolean escaped) {
		this.element = element;
		this.value = value;
		// When no target node is given, both the stored id and resolved are null.
		this.target = target != null ? target.getAttributeValue(TemplateDocument.idKey) : null;
		this.resolved = target;
		this.escaped = escaped;
	}
	
	public final void setValue(String val) {
		// The engine is reached through the owning cell's current segment, so a cell moved with
		// moveTo writes through its new segment's engine.
		Engine2 e = element.template.engine;
		val = CollectionUtil.convert(val, e.options);
		e.source.nodes.setTarget(e.root, target, val);
	}
}
