/*
 * processSheet runs its passes in a fixed order, each depending on maps filled by the one before.
 * First, each cursor item goes through SheetDuplicator along with an initially empty stream and
 * the id and name maps. Next, EntryCollector builds newIdMap from that stream, and
 * ReferenceUpdater visits the cursor items plus the collected ones. After NameMapper fills
 * formulaMap from nodes, formulas are rewritten in the collected sheet parts and in newIdMap's
 * values. The element buffer is shared with both rewriters.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;

final class SheetProcessor extends IntProcedure implements Mapper {
	public final TemplateContext context;
	public final Stream stream;
	private Stream2 cursor;
	public final LazyStringSetHolder holder;
	private Stream nodes;
	public final Transformer2 visitor;
	public final ArrayList elements;

	@Override
	public final void processSheet(final int sheetNo) {
		// Starts empty, and SheetDuplicator receives it for this run.
		final Stream sharedStringsPart = (Stream) Scheduler.MODULE$.create(EmptyList.MODULE$);
		final HashMap idMap = new HashMap();
		final HashMap nameMap = new HashMap();
		final Stream2 items = this.cursor;
		final Transformer2 duplicator = new SheetDuplicator(this, sharedStringsPart, idMap, nameMap);
		for (Stream2 rest = items; !rest.isEmpty(); rest = (Stream2) rest.tail()) {
			duplicator.apply(rest.head());
		}
		final HashMap newIdMap = new HashMap();
		sharedStringsPart.foreach(new EntryCollector(newIdMap));
		// Concatenated so that references are updated in both the original items and those
		// collected by the duplicator pass.
		final Stream2 nodes = (Stream2) cursor.concat((ItemSeq) sharedStringsPart, (BuilderFactory) CursorFactory.MODULE$.builder());
		final Transformer2 updater = new ReferenceUpdater(this, newIdMap);
		for (Stream2 rest = nodes; !rest.isEmpty(); rest = (Stream2) rest.tail()) {
			updater.apply(rest.head());
		}
		final HashMap formulaMap = new HashMap();
		this.nodes.foreach(
			new NameMapper(newIdMap, formulaMap)
		);
		// Formula rewriting comes last, because it needs all three maps to be complete.
		sharedStringsPart.foreach(new SharedTextRewriter(this, idMap, nameMap, formulaMap));
		IterableOps.foreach(
			JavaCollections.wrap(newIdMap.values()),
			new CellTextRewriter(this, idMap, nameMap, formulaMap)
		);
	}

	/**
	 * The impl delegates to processSheet
	 *
	 * @param v1 Object
	 * @return Object
	 */
	@Override
	public final Object apply(final Object v1) {
		// The argument is converted to an int before processSheet runs.
		processSheet(DefaultUnprocessedHandler.toInt(v1));
		return UnitValue.INSTANCE;
	}

	public SheetProcessor(final TemplateContext context, final Stream stream, final Stream2 cursor, final LazyStringSetHolder holder, final Stream nodes, final Transformer2 visitor, final ArrayList elements) {
		this.nodes = nodes;
		this.stream = stream;
		this.cursor = cursor;
		this.holder = holder;
		this.context = context;
		this.visitor = visitor;
		this.elements = elements;
	}
}
