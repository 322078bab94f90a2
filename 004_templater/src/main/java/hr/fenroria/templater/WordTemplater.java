/*
 * Finds template placeholders in a Word document's XML DOM and fills, repeats or removes them.
 * refreshRows walks a set of elements and joins the text of every tag-bearing run, attribute,
 * field and chart into textBuffer, keeping a parallel list of the elements or wrappers that
 * produced each piece. collectAndRender then hands that text to Patterns.bind, which fills
 * placeholders, an insertion-ordered map from tag name to its writers. replace runs the transforms
 * and writes through setValue. resize groups writers, then clones or deletes the enclosing
 * paragraphs, rows or sections; each clone is rescanned by refreshRows so its placeholders join
 * the same map. lastBlock, contentsEnd and lastPlaceholders carry table-of-contents bounds between
 * scans so resize leaves that region alone.
 */
package hr.fenroria.templater;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class WordTemplater implements ITemplater {
	public final TemplateRenderer source;
	/**
	 * Applied in array order to every value passed to either replace overload; each function's
	 * output is the next one's input.
	 */
	public final Transformer2<Object, Object>[] transforms;
	public final TemplateOptions options;
	/**
	 * Forwarded unchanged to Patterns.verifyResize whenever resize asks for more than one copy.
	 */
	public final int mode;

	/**
	 * Insertion order decides the order of tags(). removeValue drops an entry as soon as its list
	 * becomes empty, and collectMatches reads index 0 of each list it finds here.
	 */
	final LinkedHashMap<String, TagList<TemplateWriter>> placeholders;

	/**
	 * Shared scratch buffer: refreshRows clears it at the start of every scan and turns it into a
	 * String before binding.
	 */
	final StringBuilder textBuffer;

	/**
	 * Only ever incremented, so each id returned by nextId differs from every earlier id of this
	 * instance.
	 */
	private int idCounter;

	/**
	 * Block that holds the " TOC " field instruction. It is set at most once, while it is still
	 * empty, and only during scans without sub-variables.
	 */
	Element lastBlock;
	/**
	 * End of the table-of-contents region. It is fixed once in refreshRows; resize removes body
	 * elements up to and including it before it looks for ranges to copy or delete.
	 */
	Element contentsEnd;
	/**
	 * PAGEREF instruction elements seen inside the contents block; the last one can move where
	 * contentsEnd is placed.
	 */
	private final ArrayList<Element> lastPlaceholders;
	/**
	 * Last element or wrapper collected by the most recent collectAndRender, or null when that
	 * scan found nothing.
	 */
	Element lastElement;
	/**
	 * Map size at the time tagNames was built; -1 until the first call to tags().
	 */
	private int tagCountCache;
	private String[] tagNames;
	/**
	 * One-entry memo for getMetadata(tag, index), so repeated lookups of the same tag skip the
	 * map.
	 */
	private String lastTag;
	private TagList<TemplateWriter> lastTagList;

	public final String nextId() {
		// Pre-increment, so the first id handed out is "1", the next "2", and so on.
		idCounter++;
		return Integer.valueOf(idCounter).toString();
	}

	/**
	 * Calls reset on every writer list. The constructor does this right after the initial
	 * collection over the renderer's resources.
	 */
	public final void resetPlaceholders() {
		for (TagList<TemplateWriter> list : placeholders.values()) {
			list.reset();
		}
	}

	/**
	 * The rows and every matching descendant are first gathered into texts. Each text-bearing
	 * piece then adds its string to sb and one entry to list in the same order, so the joined text
	 * can be traced back to its sources. Example: runs "Hi [[na" and "me]]" produce "Hi [[name]]"
	 * with both runs in list. An empty subVars marks a top-level scan; only such scans update the
	 * table-of-contents tracking.
	 */
	public final void refreshRows(final ArrayList<Element> rows, final Optional<HashSet<String>> processedFootnotes, final String targetId, final Optional<String[]> subVars) {
		final DomUtil domUtil = DomUtil.MODULE$;
		final TagSet textTags = WordmlTags.MODULE$.textTagSet;
		final ArrayList<Element> texts = new ArrayList<>();
		int index = 0;
		while (index < rows.size()) {
			final Element element = rows.get(index);
			index++;
			// A row that is itself a text tag is added ahead of the matches found beneath it.
			if (textTags.contains(element.getNodeName())) {
				texts.add(element);
			}
			domUtil.collectMatching(element, textTags, texts);
		}
		final ArrayList<Element> list = new ArrayList<>(texts.size());
		final StringBuilder sb = textBuffer;
		// The builder is reused, so it must start empty for every scan.
		sb.setLength(0);
		for (int i = 0; i < texts.size(); i++) {
			final Element e = texts.get(i);
			final String name = e.getNodeName();
			// Plain text runs always contribute their full text, whether or not it holds a tag, so
			// tags split across several runs can still be joined.
			if (name != null && name.equals(WordmlTags.MODULE$.textTag)) {
				sb.append(e.getTextContent());
				list.add(e);
			} else if (name != null && name.equals(WordmlTags.MODULE$.hyperlinkTag)) {
				if (e.hasAttribute(DomUtil.MODULE$.relationshipIdAttribute)) {
					final String src = e.getAttribute(DomUtil.MODULE$.relationshipIdAttribute);
					// The hyperlink element only carries a relationship id; the actual URL is the
					// Target attribute of the matching relationship in binaryParts.
					final Element target = source.binaryParts.get(src);
					final String trg = (target == null) ? null : target.getAttribute("Target");
					if (trg != null) {
						// hyperlink targets keep tag delimiters percent-encoded
						final String decoded = trg.replace("%5b", "[").replace("%5B", "[").replace("%5d", "]").replace("%5D", "]").replace("%7b", "{").replace("%7B", "{").replace("%7d", "}").replace("%7D", "}").replace("%3c", "<").replace("%3C", "<").replace("%3e", ">").replace("%3E", ">");
						// Unlike text runs, a target is appended only when it matches the tag
						// pattern, so a link without a tag leaves the joined text unchanged.
						if (Patterns.matches(decoded, options)) {
							sb.append(decoded);
							// Writes a replacement back into the relationship's Target through
							// resolvePath with the image table. The relationship is looked up by
							// id when the value is applied, and nothing is written if it is gone
							// by then.
							final class HyperlinkTargetSetter extends AbstractMapper implements SerializableFunction {
								private final String relationshipId;

								@Override
								public final Object apply(final Object value) {
									final Element relationship = source.binaryParts.get(relationshipId);
									if (relationship != null) {
										relationship.setAttribute("Target", DomUtil.MODULE$.resolvePath((String) value, source.imageTable));
									}
									return UnitValue.VALUE;
								}

								HyperlinkTargetSetter(final String relationshipId) {
									this.relationshipId = relationshipId;
								}
							}
							list.add(new ElementWrapper(e, decoded, new HyperlinkTargetSetter(src), DefaultValueHolder.MODULE$.emptyProvider));
						}
					}
				}
				// The tooltip is checked whether or not the target matched, so one hyperlink can
				// add two entries.
				addAttributeResult(list, sb, e, WordmlTags.MODULE$.tooltipTag);
			} else if (name != null && name.equals(WordmlTags.MODULE$.simpleFieldTag)) {
				addAttributeResult(list, sb, e, WordmlTags.MODULE$.instructionAttribute);
			} else if (name != null && name.equals(WordmlTags.MODULE$.instrTextTag)) {
				// Instruction text is appended unconditionally, like text runs, so field codes
				// take part in tag matching.
				sb.append(e.getTextContent());
				list.add(e);
				// On the first " TOC " instruction, lastBlock becomes the third element from the
				// end of the parent's ancestor list. With two or fewer ancestors it stays empty.
				if (subVars.isEmpty() && ElementOps.isEmpty(lastBlock) && e.getTextContent().startsWith(" TOC ") && e.getParentNode() != null) {
					final ArrayList<Element> blocks = XmlNodes.ancestorElements(DomUtil.asElement(e.getParentNode()));
					if (blocks.size() > 2) {
						lastBlock = ElementOps.identity(blocks.get(blocks.size() - 3));
					}
				} else if (subVars.isEmpty() && ElementOps.isDefined(lastBlock) && e.getTextContent().startsWith(" PAGEREF ") && e.getParentNode() != null) {
					boolean anchored = false;
					final Node grandParent = e.getParentNode().getParentNode();
					if (grandParent != null) {
						final String grandParentName = grandParent.getNodeName();
						anchored = grandParentName != null && grandParentName.equals(WordmlTags.MODULE$.hyperlinkTag)
								&& XmlNodes.findChild(DomUtil.asElement(grandParent)).getAttributeNode(WordmlTags.MODULE$.anchorTag) != null;
					}
					if (anchored) {
						lastPlaceholders.add(e);
					} else {
						final Element last = DomUtil.firstAncestor((Node) e, ElementOps.unwrap(lastBlock).getNodeName());
						if (last == null ? lastBlock == null : last.equals(lastBlock)) {
							lastPlaceholders.add(e);
						}
					}
				}
			} else if (name != null && name.equals(WordmlTags.MODULE$.chartTag)) {
				final Optional<ChartDataBinder> binder = source.chartRef(e);
				// Only a boxed binder means the element belongs to a known chart; every tag of
				// that chart's own templater is then added to list and sb.
				if (binder instanceof Box) {
					final Box<ChartDataBinder> box = (Box<ChartDataBinder>) binder;
					ArrayHelpers.asSequence((Object[]) box.value.templater.tags()).forEach(new ChartTagPlaceholderCollector(list, sb, e, box));
				}
			} else if (name != null && name.equals(WordmlTags.MODULE$.textpathTag)) {
				addAttributeResult(list, sb, e, "string");
			} else if (name != null && name.equals(WordmlTags.MODULE$.shapeTag)) {
				addAttributeResult(list, sb, e, "alt");
			} else if (name != null && name.equals(WordmlTags.MODULE$.headerReferenceTag)) {
				// Header and endnote references contribute the text of the fragment the renderer
				// resolves for them, when there is one.
				addFieldResult(list, sb, e, source.headerFragment(e));
			} else if (name != null && name.equals(WordmlTags.MODULE$.endnoteReferenceTag)) {
				addFieldResult(list, sb, e, source.footerFragment(e));
			} else if (name != null && name.equals(WordmlTags.MODULE$.aliasTag)) {
				addAttributeResult(list, sb, e, WordmlTags.MODULE$.valTag);
			} else if (name != null && name.equals(WordmlTags.MODULE$.tagTag)) {
				addAttributeResult(list, sb, e, WordmlTags.MODULE$.valTag);
			}
		}
		// Runs once per instance, after the first top-level scan that found a contents block. It
		// starts from lastBlock, or from the block of the last recorded PAGEREF, and moves to the
		// next sibling paragraph when that sibling holds a break.
		if (subVars.isEmpty() && ElementOps.isDefined(lastBlock) && ElementOps.isEmpty(contentsEnd)) {
			Element block = lastBlock;
			if (lastPlaceholders.size() > 0) {
				final ArrayList<Element> blocks = XmlNodes.ancestorElements(DomUtil.asElement((Node) ListOps.last(ListViews.wrap(lastPlaceholders))));
				if (blocks.size() > 2) {
					block = ElementOps.identity(blocks.get(blocks.size() - 3));
				}
			}
			final String blockName = ElementOps.unwrap(block).getNodeName();
			if (blockName != null && blockName.equals(WordmlTags.MODULE$.paragraphTag)) {
				final Element el = XmlNodes.nextElementSibling(DomUtil.asElement((Node) ElementOps.unwrap(block)));
				if (ElementOps.isDefined(el) && DomUtil.MODULE$.collectChildren(ElementOps.unwrap(el), WordmlTags.MODULE$.breakTag).size() > 0) {
					block = el;
				}
			}
			contentsEnd = block;
		}
		// The joined text is taken as a String here, so later reuse of textBuffer does not affect
		// the binding.
		collectAndRender(targetId, processedFootnotes, subVars, list, sb.toString(), (Optional) EmptyOptional.MODULE$);
	}

	public static Optional<String[]> noVariables() {
		// Shared empty value, cast to the String-array element type callers expect.
		return (Optional<String[]>) (Optional) EmptyOptional.MODULE$;
	}

	/**
	 * An empty fragment, or fragment text that does not match the tag pattern, adds nothing.
	 * Otherwise the text is appended and a TagWrapper carrying the fragment is added, writing
	 * through SharedTableWriter.
	 */
	private void addFieldResult(final ArrayList<Element> list, final StringBuilder sb, final Element el, final Optional<TemplateRenderer.Fragment> oh) {
		if (oh instanceof Box) {
			final Box<TemplateRenderer.Fragment> box = (Box<TemplateRenderer.Fragment>) oh;
			final String trg = box.value.text();
			if (Patterns.matches(trg, options)) {
				sb.append(trg);
				list.add(new TagWrapper(el, el.getNodeName(), trg, new SharedTableWriter(this, box), DefaultValueHolder.MODULE$.emptyProvider, box.value));
			}
		}
	}

	/**
	 * A missing or non-matching attribute adds nothing; a match is written back into that same
	 * attribute by AttributeSetter.
	 */
	private void addAttributeResult(final ArrayList<Element> list, final StringBuilder sb, final Element e, final String name) {
		if (e.hasAttribute(name)) {
			final String trg = e.getAttribute(name);
			if (Patterns.matches(trg, options)) {
				sb.append(trg);
				list.add(new ElementWrapper(e, trg, new AttributeSetter(e, name), DefaultValueHolder.MODULE$.emptyProvider));
			}
		}
	}

	private void collectAndRender(final String targetId, final Optional<HashSet<String>> processedFootnotes, final Optional<String[]> subVars, final ArrayList<Element> list, final String text, final Optional<ArrayList<TemplateWriter>> processedWriters) {
		// Recorded before binding so the last collected entry is already set while Patterns.bind
		// runs.
		lastElement = (list.size() > 0) ? list.get(list.size() - 1) : null;
		Patterns.MODULE$.bind(TemplateWriter.class, options, placeholders, text, new CandidateFilter(this, targetId, processedFootnotes, subVars, list, processedWriters));
	}

	@Override
	public final String[] tags() {
		// The cache is rebuilt only when the map's size differs from the cached count. The initial
		// -1 forces a build on the first call, and the same array is returned until then.
		if (tagCountCache != placeholders.size()) {
			tagNames = placeholders.keySet().toArray(ListViews.MODULE$.emptyStrings);
			tagCountCache = tagNames.length;
		}
		return tagNames;
	}

	@Override
	public final String[] getMetadata(final String tag, final boolean all) {
		// An unknown tag yields the shared empty array. all returns the list's combined metadata;
		// otherwise the first writer's metadata is returned, or the empty array when the list is
		// empty.
		final TagList<TemplateWriter> list = placeholders.get(tag);
		if (list == null) {
			return ListViews.MODULE$.emptyStrings;
		}
		if (all) {
			return list.allMetadata;
		}
		return list.isEmpty() ? ListViews.MODULE$.emptyStrings : list.first().metadata;
	}

	@Override
	public final String[] getMetadata(final String tag, final int index) {
		// A negative index, an unknown tag or an index past the list's end returns null. Example:
		// calls for ("a", 0) and then ("a", 1) fetch the list from the map once, and the second
		// call reuses the memo.
		if (index >= 0) {
			// A memo hit needs the same tag and an index inside the cached list; a miss refetches,
			// because the list may have changed since.
			if ((lastTag == null ? tag == null : lastTag.equals(tag)) && (lastTagList != null && index < lastTagList.size())) {
				return lastTagList.get(index).metadata;
			}
			lastTag = tag;
			lastTagList = placeholders.get(tag);
			if (lastTagList != null && index < lastTagList.size()) {
				return lastTagList.get(index).metadata;
			}
		}
		return null;
	}

	private Object transform(Object v) {
		// With an empty array the value passes through unchanged.
		for (int i = 0; i < transforms.length; i++) {
			v = transforms[i].apply(v);
		}
		return v;
	}

	@Override
	public final boolean replace(final String tag, final Object value) {
		// Returns false when no writer is found for the tag, and then the value is neither
		// transformed nor written.
		final TemplateWriter writer = Patterns.find(placeholders, tag, true);
		if (writer == null) {
			return false;
		}
		setValue(writer, transform(value));
		return true;
	}

	@Override
	public final int replace(final String tag, final int index, final Object value) {
		final TemplateWriter writer = Patterns.findAt(placeholders, tag, index);
		int newIndex = -1;
		if (writer != null) {
			setValue(writer, transform(value));
			// The scan runs after setValue, which may already have removed entries from this list
			// or dropped the list, so positions refer to the updated list.
			if (writer.referenced) {
				final TagList<TemplateWriter> list = placeholders.get(tag);
				if (list != null) {
					final String ref = writer.referenceId;
					boolean found = false;
					int i = index;
					final int size = list.size();
					while (!found && i < size) {
						final TemplateWriter w2 = list.get(i);
						found = w2.referenced && ((w2.referenceId == null) ? (ref == null) : w2.referenceId.equals(ref));
						++i;
					}
					if (found) {
						// i was incremented past the match, hence the minus one.
						newIndex = i - 1;
					}
				}
			}
		}
		return newIndex;
	}

	private void setValue(final TemplateWriter writer, final Object v) {
		final TemplateRenderer source = this.source;
		// A second write to the same writer throws IllegalArgumentException naming its tag.
		if (writer.replaced) {
			throw new IllegalArgumentException(new Interpolator(ArrayHelpers.asParts(new String[] {"Multiple replace call on ", ""})).format(ArrayHelpers.asArguments((Object) new Object[] {writer.tagName})));
		}
		writer.replaced = true;
		// Chart writers write through their binder. Writers with both a part and a reference
		// become a text replacement in that part, with null written as an empty string. All others
		// write into their target element.
		if (writer.options.chart.isDefined()) {
			writer.options.chart.get().write(writer, v);
		} else if (writer.options.part.isDefined() && writer.options.reference.isDefined()) {
			source.replaceText(writer.options.part.get(), writer.options.reference.get(), writer.tagName, (v == null) ? "" : v.toString());
		} else {
			writer.write(writer.target, v, source, true);
		}
		if (writer.options.reference.isDefined()) {
			// Once written, every writer of this tag that shares the reference is dropped, so it
			// is not offered again.
			removeValue(writer.tag.name, writer.options.reference.get());
		}
	}

	/**
	 * Removes every writer whose options.reference equals ref. The index stays put after a removal
	 * so adjacent matches are not skipped, and an emptied list is removed from the map, which
	 * shrinks tags().
	 */
	private void removeValue(final String tag, final String ref) {
		final TagList<TemplateWriter> list = placeholders.get(tag);
		if (list != null) {
			int i = 0;
			while (i < list.size()) {
				final Optional<String> oh = list.get(i).options.reference;
				if (oh instanceof Box) {
					final Object value = ((Box) oh).value;
					if (value == null ? ref == null : value.equals(ref)) {
						list.removeAt(i);
						continue;
					}
				}
				i++;
			}
			if (list.isEmpty()) {
				placeholders.remove(tag);
			}
		}
	}

	/**
	 * Extends writers with further writers of the same tags and returns true when an added writer
	 * lies in a different table, row, depth or container than the first writer of its tag. When
	 * every writer passes MarkedBlockFilter, consecutive resizable, unreferenced writers are
	 * added. When none does, writers sharing a reference id are added instead; mixed input adds
	 * nothing and returns false.
	 */
	private boolean collectMatches(final String[] tags, final ArrayList<TemplateWriter> writers, final String classesBindId) {
		// Any writer that passes NoRepeatOptionFilter stops grouping at once, with no writers
		// added.
		if (ListOps.anyMatch(ListViews.wrap(writers), new NoRepeatOptionFilter())) {
			return false;
		}
		boolean otherContainer = false;
		final int resizable;
		if ((resizable = ListOps.count(ListViews.wrap(writers), new MarkedBlockFilter())) == writers.size()) {
			int i = 0;
			while (i < tags.length) {
				final String tag = tags[i];
				i++;
				final TagList<TemplateWriter> list = placeholders.get(tag);
				if (list != null) {
					// The first writer is the comparison base; the walk starts at index 1, so it
					// is never added twice.
					final TemplateWriter first = list.get(0);
					final boolean firstTopIndex = first.options.level == SeriesKinds.Kind.MODULE$.topLevel;
					int j = 1;
					final int count = list.size();
					while (j < count) {
						final TemplateWriter next = list.get(j);
						final boolean nextTopIndex = next.options.level == SeriesKinds.Kind.MODULE$.topLevel;
						j++;
						if (next.options.resizable && !next.referenced) {
							final String nextBindId = next.bindId;
							// A writer joins when its bindId equals the group's or when its
							// top-level flag differs from the first writer's.
							if ((nextBindId == null ? classesBindId == null : nextBindId.equals(classesBindId)) || firstTopIndex != nextTopIndex) {
								// Once a differing container is seen the result is settled, so
								// later writers are added without comparing.
								if (!otherContainer) {
									final Element table = next.options.table;
									final Element firstTable = first.options.table;
									final Element row = next.options.row;
									final Element firstRow = first.options.row;
									final Optional container = next.options.container;
									final Optional firstContainer = first.options.container;
									otherContainer = !((table == null ? firstTable == null : table.equals(firstTable))
											&& next.options.depth == first.options.depth
											&& (row == null ? firstRow == null : row.equals(firstRow))
											&& (container == null ? firstContainer == null : container.equals(firstContainer)));
								}
								writers.add(next);
								continue;
							}
						}
						// stop at the first writer outside of the group
						j = count;
					}
				}
			}
		} else if (resizable == 0) {
			// Reference ids of the selected writers; writers of other tags that carry one of these
			// ids and the same bindId are pulled in.
			final HashSet<String> ids = new HashSet<>();
			for (int i = 0; i < writers.size(); i++) {
				final TemplateWriter writer = writers.get(i);
				if (writer.referenced) {
					ids.add(writer.referenceId);
				}
			}
			if (!ids.isEmpty()) {
				int i = 0;
				while (i < tags.length) {
					final String tag = tags[i];
					i++;
					final TagList<TemplateWriter> list = placeholders.get(tag);
					if (list != null) {
						int j = 1;
						final int count = list.size();
						while (j < count) {
							final TemplateWriter next = list.get(j);
							j++;
							if (next.referenced && ids.contains(next.referenceId)) {
								final String nextBindId = next.bindId;
								if (nextBindId == null ? classesBindId == null : nextBindId.equals(classesBindId)) {
									writers.add(next);
								}
							}
						}
					}
				}
			}
		}
		return otherContainer;
	}

	@Override
	public final boolean resize(final String[] tags, final int count) throws InterruptedException {
		final LazyFlags flags = LazyFlags.create();
		// The interrupt check comes before any DOM change, so an interrupted call leaves the
		// document as it was.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("Current thread has been interrupted");
		}
		final ArrayList<TemplateWriter> writers;
		if ((writers = Patterns.select(tags, placeholders, count == 0)).size() > 0) {
			final LazyStringSetHolder rowsRef = LazyStringSetHolder.create();
			// The first selected writer's bindId is the group id that collectMatches and the later
			// filters compare against.
			final String classesBindId = writers.get(0).bindId;
			final boolean noTables;
			// Any writer passing PageOptionFilter means no table grouping; sameContainer starts
			// equal to that flag.
			boolean sameContainer = noTables = ListOps.anyMatch(ListViews.wrap(writers), new PageOptionFilter());
			final Optional tables;
			if (noTables) {
				tables = EmptyOptional.MODULE$;
			} else {
				tables = new Box<>(ListOps.toSet(ListViews.wrap(writers), new ScopeRelationshipsGetter()));
			}
			final boolean varClassChanged = collectMatches(tags, writers, classesBindId);
			// Checked only after collectMatches, so the full group is verified, and only when real
			// copies are needed.
			if (count > 1) {
				Patterns.verifyResize(mode, writers);
			}
			final boolean allRows;
			if (!noTables) {
				allRows = ListOps.allMatch(ListViews.wrap(writers), new HasScopeTargetFilter());
			} else {
				allRows = false;
			}
			// Runs only when there are tables, every writer has a scope target and more than one
			// distinct table is involved. With all writers marked, sameContainer starts true and,
			// after a container change, stays true until some tag's tables match through
			// ElementMapper.
			if (!noTables && allRows && ((ValueSet) tables.get()).size() > 1) {
				if (ListOps.allMatch(ListViews.wrap(writers), new MarkedWriterFilter())) {
					sameContainer = true;
					final ValueSet tableSet = (ValueSet) tables.get();
					if (varClassChanged) {
						int i = 0;
						while (sameContainer && i < tags.length) {
							final String tag = tags[i];
							i++;
							final ValueSet tagTables = ListOps.toSet(ListViews.wrap(ListOps.filter(ListViews.wrap(writers), new AliasMatcher(tag))), new ScopeRelationshipsGetter2());
							sameContainer = !tableSet.exists(new ElementMapper(tagTables));
						}
					}
				}
			}
			// Per-container path: charts, then row sets, then paragraphs, then grouped tables each
			// take the writers they can handle. removeFrom sets varLinksUpdated once a stage
			// covers all remaining writers, which skips the later stages.
			if (!sameContainer && allRows) {
				// Link id made of the spot marker, "r:" and a fresh id, for example spot + "r:7".
				final String refBindId = new StringAppender().append(Markers.MODULE$.spot).append("r:").append(nextId()).toString();
				final ValueSet rowSets = ListOps.toSet(ListViews.wrap(writers), new FirstRepeatedItemMapper());
				final ValueSet moduleValues = ListOps.toSet(ListViews.wrap(writers), new ModuleValueSupplier());
				final ValueSet charts = ListOps.toSet(ListViews.wrap(writers), new ScopeValueOutsideSetMapper(moduleValues));
				// More than one distinct chart, row set or module value in total, or a container
				// change found by collectMatches, means copies must stay linked through refBindId.
				final boolean reportChanged = charts.size() + rowSets.size() + moduleValues.size() > 1 || varClassChanged;
				if (reportChanged && count > 0) {
					for (int i = 0; i < writers.size(); i++) {
						final TemplateWriter replica = writers.get(i);
						replica.setReference(refBindId, placeholders.get(replica.tag.name));
					}
				}
				// With count 1 the flag starts true, so every duplication stage below is skipped.
				final SetBool varLinksUpdated = SetBool.create(count == 1);
				if (!varLinksUpdated.value && charts.nonEmpty()) {
					final ArrayList<TemplateWriter> chartWriters = ListOps.filter(ListViews.wrap(writers), new HasScopeValueFilter());
					// A single chart is bound directly with its writer's binder; several charts
					// are each resolved by ColumnValueResolver.
					if (charts.size() == 1) {
						bindChart(tags, elementSet(writers, rowsRef, flags), count, chartWriters.get(0).options.chart.get(), classesBindId, refBindId);
					} else {
						charts.forEach(new ColumnValueResolver(this, count, writers, rowsRef, refBindId, chartWriters, flags));
					}
					removeFrom(chartWriters, writers, varLinksUpdated);
				}
				if (!varLinksUpdated.value && rowSets.nonEmpty()) {
					if (ListOps.allMatch(ListViews.wrap(writers), new AttributeValueMatcher(classesBindId))) {
						rowSets.forEach(new ElementBinder(this, count, writers, rowsRef, refBindId, reportChanged, flags));
						varLinksUpdated.value = true;
					}
				}
				if (!varLinksUpdated.value) {
					if (rowSets.nonEmpty()) {
						final ArrayList<TemplateWriter> rowWriters = ListOps.filter(ListViews.wrap(writers), new RepeatingWithoutElementFilter());
						if (rowWriters.size() > 0) {
							rowSets.forEach(new ElementListBinder(this, count, writers, rowsRef, refBindId, reportChanged, rowWriters, flags));
							removeFrom(rowWriters, writers, varLinksUpdated);
						}
					}
					final ArrayList<TemplateWriter> matching = ListOps.filter(ListViews.wrap(writers), new HasScopeElementFilter());
					final Element firstTable;
					if (matching.size() > 0) {
						firstTable = matching.get(0).options.table;
					} else {
						firstTable = null;
					}
					// When every writer has a scope element in one table, all paragraphs are
					// duplicated together and no later stage runs.
					if (matching.size() == writers.size() && ListOps.allMatch(ListViews.wrap(matching), new ElementIdentityMatcher(firstTable))) {
						duplicateParagraphs(elementSet(writers, rowsRef, flags), count, writers, refBindId, reportChanged);
						varLinksUpdated.value = true;
					} else if (ListOps.allMatch(ListViews.wrap(matching), new UnsetAttributeMatcher(classesBindId))) {
						if (moduleValues.size() == 1) {
							duplicateParagraphs(elementSet(writers, rowsRef, flags), count, matching, refBindId, reportChanged);
						} else {
							ListOps.toSet(ListViews.wrap(ListOps.filter(ListViews.wrap(matching), new SingleCandidateInSetFilter(moduleValues))), new ScopeElementGetter())
									.forEach(new NestedListBinder(this, count, writers, rowsRef, refBindId, reportChanged, matching, flags));
						}
						removeFrom(matching, writers, varLinksUpdated);
					}
					if (!varLinksUpdated.value) {
						// Whatever is left is grouped by the key that CandidateKeyPairer gives
						// each writer, and each group is handed to SharedTableResolver.
						SeqOps.groupBy((CollectionView) ListOps.view(ListViews.wrap(ListOps.map(ListViews.wrap(writers), new CandidateKeyPairer()))), (Transformer2) new PairFirstElement())
								.mapValues(new NodeStreamToList()).values()
								.forEach(new SharedTableResolver(this, tags, count, writers, rowsRef, refBindId, reportChanged, flags));
					}
				}
				return true;
			}
			// Single-container path: a container change with a nonzero count still links all
			// writers under one new reference id.
			if (varClassChanged && count > 0) {
				final String refBindId = new StringAppender().append(Markers.MODULE$.spot).append("r:").append(nextId()).toString();
				for (int i = 0; i < writers.size(); i++) {
					final TemplateWriter replica = writers.get(i);
					replica.setReference(refBindId, placeholders.get(replica.tag.name));
				}
			}
			boolean changed = true;
			if (count != 1) {
				final ArrayList<Element> bodyElements = XmlNodes.childElements(DomUtil.asElement((Node) source.body()));
				if (ElementOps.isDefined(contentsEnd)) {
					// Body elements up to and including contentsEnd are dropped from the candidate
					// list, so anchors inside the table of contents are not found.
					final int indexOf = bodyElements.indexOf(ElementOps.unwrap(contentsEnd));
					if (indexOf != -1) {
						// the table of contents and everything above it is left untouched
						bodyElements.removeAll(new ArrayList<>(bodyElements.subList(0, indexOf + 1)));
					}
				}
				final ElementSeq blocks;
				// Each writer's anchor is resolved, kept only when it is inside the document, and
				// paired with its position among the remaining body elements.
				if ((blocks = (ElementSeq) ((CollectionView) ListOps.view(ListViews.wrap(writers)).map(new WriterAnchorResolver(this), SeqBuilders.MODULE$.canBuild()))
						.filter(new AnchorInDocumentFilter()).collect(new BodyPositionCollector(bodyElements), SeqBuilders.MODULE$.canBuild())).nonEmpty()) {
					final ElementSeq sorted = (ElementSeq) ((CollectionView) SeqOps.sortBy(blocks, new PairSecondValueGetter(), Comparison.Default.MODULE$))
							.map(new PairSecondElement(), SeqBuilders.MODULE$.canBuild());
					// After sorting by position, the first block starts the range and the last one
					// ends it.
					final Element rangeEnd = (Element) sorted.last();
					// Deleting all copies removes whole sections. Both section boundaries give the
					// range between them; only an end boundary starts from the first body element;
					// only a start runs to the next boundary. With neither, nothing is removed and
					// changed becomes false.
					if (count == 0 && !sameContainer) {
						final Element sectionStart = RowFactory.findSectionProperties((Element) SeqOps.head(sorted), false, contentsEnd);
						final Element sectionEnd = RowFactory.findSectionProperties(rangeEnd, true, null);
						final Element lastBodyElement = (Element) ListOps.last(ListViews.wrap(bodyElements));
						final Optional<ArrayList<Element>> removal;
						if (ElementOps.isDefined(sectionStart) && ElementOps.isDefined(sectionEnd)) {
							removal = new Box<>(DomUtil.elementsBetween(ElementOps.unwrap(sectionStart), ElementOps.unwrap(sectionEnd)));
						} else if (ElementOps.isDefined(sectionEnd)) {
							removal = new Box<>(DomUtil.elementsBetween((Element) ListOps.first(ListViews.wrap(bodyElements)), ElementOps.unwrap(sectionEnd)));
						} else if (ElementOps.isDefined(sectionStart)) {
							Element to = RowFactory.findSectionBoundary(rangeEnd, true, null);
							Element from = ElementOps.unwrap(sectionStart);
							final String toName = to.getNodeName();
							// When the range would reach the body's final section properties, it
							// stops at the element before them and takes in the preceding
							// paragraph if that paragraph has at most one run that is missing,
							// empty or holds only a break.
							if (toName != null && toName.equals(WordmlTags.MODULE$.sectionPropsTag) && to != from && to == lastBodyElement) {
								to = bodyElements.get(bodyElements.size() - 2);
								final Element previous = XmlNodes.previousElementSibling(DomUtil.asElement((Node) from));
								if (ElementOps.isDefined(previous)) {
									if (XmlNodes.childrenNamed(DomUtil.asElement((Node) ElementOps.unwrap(previous)), WordmlTags.MODULE$.runTag).size() < 2) {
										final Element run = XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(previous)), WordmlTags.MODULE$.runTag);
										if (ElementOps.isDefined(run)) {
											final ArrayList<Element> runChildren = XmlNodes.childElements(DomUtil.asElement((Node) ElementOps.unwrap(run)));
											if (!runChildren.isEmpty()) {
												if (runChildren.size() == 1) {
													final String childName = ((Node) runChildren.get(0)).getNodeName();
													if (childName != null && childName.equals(WordmlTags.MODULE$.breakTag)) {
														from = ElementOps.unwrap(previous);
													}
												}
											} else {
												from = ElementOps.unwrap(previous);
											}
										} else {
											from = ElementOps.unwrap(previous);
										}
									}
								}
							}
							removal = new Box<>(DomUtil.elementsBetween(from, to));
						} else {
							changed = false;
							removal = (Optional) EmptyOptional.MODULE$;
						}
						if (removal.isDefined()) {
							final ArrayList<Element> removed = removal.get();
							// Positions are taken from bodyElements, a separate list, before the
							// removal, so start and end still describe the deleted span for
							// shiftSeries.
							final int start = bodyElements.indexOf(ListOps.first(ListViews.wrap(removed)));
							final int end = start + removed.size();
							removeAll(removed);
							shiftSeries(bodyElements, lastBodyElement, start, end);
						}
					} else {
						final boolean needsRemap = ListOps.anyMatch(ListViews.wrap(writers), new PageBreakOptionFilter());
						// source.copyRange receives count - 1 along with the first and last
						// blocks, so with count 3 the original plus two copies remain.
						final ArrayList<TemplateRenderer.Copy> copies = source.copyRange(count - 1, placeholders, (Element) SeqOps.head(sorted), rangeEnd, needsRemap, contentsEnd);
						// The trailing "." lets each copy's position be appended, giving every
						// copy's variables a distinct prefix.
						final Box<String> copyPrefix = new Box<>(new StringAppender().append(Markers.MODULE$.spot).append("r:").append(nextId()).append(".").toString());
						int i = 0;
						while (i < copies.size()) {
							final TemplateRenderer.Copy copy = copies.get(i);
							i++;
							// Each copy is rescanned so its placeholders enter the map under
							// nested variable names, with the copy's targetId.
							refreshRows(copy.elements, (Optional) EmptyOptional.MODULE$, copy.targetId, DomUtil.nestedVariables(copyPrefix, copy.position, varClassChanged));
						}
					}
				}
			}
			return changed;
		}
		if (writers.size() > 0) {
			return true;
		}
		// Reached only when Patterns.select found no writers for the tags.
		return false;
	}

	/**
	 * After a section range is deleted, it keeps the last section's page orientation consistent
	 * with the section before the deleted span. It acts only when the body ends with section
	 * properties holding a page size, and only when no element from startShift onward carries its
	 * own page size.
	 */
	private static void shiftSeries(final ArrayList<Element> sequence, final Element filteredStartElement, final int sequenceStart, int startShift) {
		if (startShift >= sequence.size()) {
			return;
		}
		final String nodeName = filteredStartElement.getNodeName();
		if (nodeName == null || !nodeName.equals(WordmlTags.MODULE$.sectionPropsTag)) {
			return;
		}
		final Element old = XmlNodes.firstChild(DomUtil.asElement((Node) filteredStartElement), WordmlTags.MODULE$.pageSizeTag);
		if (!ElementOps.isDefined(old)) {
			return;
		}
		boolean hasNewPortrait = false;
		// startShift begins at the end of the deleted span; any later section with a page size
		// means the last section is not affected.
		for (; !hasNewPortrait && startShift < sequence.size(); startShift++) {
			final Element props = XmlNodes.firstChild(DomUtil.asElement((Node) sequence.get(startShift)), WordmlTags.MODULE$.paragraphPropsTag);
			if (ElementOps.isDefined(props)) {
				final Element section = XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(props)), WordmlTags.MODULE$.sectionPropsTag);
				hasNewPortrait = ElementOps.isDefined(section)
						&& ElementOps.isDefined(XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(section)), WordmlTags.MODULE$.pageSizeTag));
			}
		}
		if (hasNewPortrait) {
			return;
		}
		Element prev = null;
		// Walks back from the element before the deleted span to the nearest section properties
		// that hold a page size.
		int j = sequenceStart - 1;
		while (ElementOps.isEmpty(prev) && j >= 0) {
			final Element props = XmlNodes.firstChild(DomUtil.asElement((Node) sequence.get(j)), WordmlTags.MODULE$.paragraphPropsTag);
			if (ElementOps.isDefined(props)) {
				final Element section = XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(props)), WordmlTags.MODULE$.sectionPropsTag);
				if (ElementOps.isDefined(section)) {
					prev = XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(section)), WordmlTags.MODULE$.pageSizeTag);
				}
			}
			j--;
		}
		if (!ElementOps.isDefined(prev)) {
			return;
		}
		final Element current = ElementOps.unwrap(old);
		final Attr pv = ElementOps.unwrap(prev).getAttributeNode(WordmlTags.MODULE$.orientTag);
		final Attr nv = current.getAttributeNode(WordmlTags.MODULE$.orientTag);
		// True when both orient attributes are present or both absent. Both absent, or both equal,
		// leaves the page size untouched.
		if ((pv != null || nv == null) && (pv == null || nv != null)) {
			if (pv == null || nv == null) {
				return;
			}
			final String value = pv.getValue();
			final String value1 = nv.getValue();
			if (value == null ? value1 == null : value.equals(value1)) {
				return;
			}
		}
		// orientation differs from the previous section, so swap the page dimensions
		final Attr width = current.getAttributeNode("w:w");
		final Attr height = current.getAttributeNode("w:h");
		if (width != null && height != null) {
			final String temp = width.getValue();
			width.setValue(height.getValue());
			height.setValue(temp);
			// When only the current section had an orient attribute it is removed; when only the
			// previous one had it, its value is copied. Otherwise the value is overwritten.
			if (pv == null && nv != null) {
				current.removeAttributeNode(nv);
				return;
			}
			if (pv != null && nv == null) {
				current.setAttribute(WordmlTags.MODULE$.orientTag, pv.getValue());
				return;
			}
			nv.setValue(pv.getValue());
		}
	}

	/**
	 * Returns false, changing nothing, when the binder reports no series. Otherwise each produced
	 * cell becomes a TagWrapper on the chart element, and their texts are joined and bound like a
	 * scan.
	 */
	public final boolean bindChart(final String[] classes, final Optional<HashSet<String>> processedFootnotes, final int rows, final ChartDataBinder binder, final String targetId, final String bindId) {
		final ArrayList<TemplateCell> writers = new ArrayList<>();
		if (binder.bindSeries(classes, rows, writers, bindId)) {
			final ArrayList<Element> replicas = new ArrayList<>();
			final StringAppender sa = new StringAppender();
			for (int i = 0; i < writers.size(); i++) {
				final TemplateCell cell = writers.get(i);
				sa.appendText(cell.text);
				replicas.add(new TagWrapper(binder.element, binder.element.getTagName(), cell.text, (Transformer2) new TemplateCellValueSetter(cell), DefaultValueHolder.MODULE$.emptyProvider, binder));
			}
			final ArrayList<TemplateWriter> copies = new ArrayList<>(replicas.size());
			// The boxed list receives the writers created by this binding, in the same order as
			// the cells.
			collectAndRender(targetId, processedFootnotes, RenderDefaults.MODULE$.emptyVariables, replicas, sa.toString(), new Box(copies));
			// Pairs created writers with cells by position, stopping at the shorter list, and
			// links each writer to its cell's reference id.
			for (int i = 0; i < writers.size() && i < copies.size(); i++) {
				final TemplateCell cell = writers.get(i);
				copies.get(i).setReference(cell.referenceId, placeholders.get(cell.tag.name));
			}
			return true;
		}
		return false;
	}

	/**
	 * The range runs from the earliest to the latest writer under the ScopeWrapperGetter ordering,
	 * using their paragraph elements; each element falls back to the supplier given to getOrElse
	 * when absent. Renumbering is requested when any writer passes RepeatingScopeFilter.
	 */
	public final void duplicateParagraphs(final Optional<HashSet<String>> processedFootnotes, final int count, final ArrayList<TemplateWriter> existing, final String bindId, final boolean linked) {
		final Pair bounds = ListOps.minMaxBy(ListViews.wrap(existing), new ScopeWrapperGetter(), RenderDefaults.MODULE$.ordering);
		final TemplateWriter start = (TemplateWriter) bounds.first();
		final TemplateWriter end = (TemplateWriter) bounds.second();
		final Element startRun = ElementOps.getOrElse(start.options.paragraph, (Supplier) new NotRowError());
		final Element endRun = ElementOps.getOrElse(end.options.paragraph, (Supplier) new NotRowError2());
		final Box<String> bindBox = new Box<>(bindId);
		renderRange(processedFootnotes, count, startRun, endRun, bindBox, linked, ListOps.anyMatch(ListViews.wrap(existing), new RepeatingScopeFilter()), existing);
	}

	public final void duplicateRows(final Optional<HashSet<String>> processedFootnotes, final int count, final ArrayList<TemplateWriter> existing, final String bindId, final boolean linked) {
		final Pair bounds = ListOps.minMaxBy(ListViews.wrap(existing), new ScopeItemCount(), Comparison.Default.MODULE$);
		final TemplateWriter start = (TemplateWriter) bounds.first();
		final TemplateWriter end = (TemplateWriter) bounds.second();
		// List level of the start row; the range is extended over following items nested deeper
		// than it.
		final int colIndex = start.options.listLevel;
		final Element startRow = ElementOps.getOrElse(start.options.row, (Supplier) new NotParagraphError());
		Element nextRow = end.options.row;
		ElementOps.getOrElse(nextRow, (Supplier) new NotParagraphError2());
		final ListNumbering rows = source.numbering;
		Element endRow;
		Optional level;
		Supplier fallback;
		// extend the range over the nested list items that follow the last row
		do {
			endRow = ElementOps.unwrap(nextRow);
			nextRow = XmlNodes.nextElementSibling(DomUtil.asElement((Node) endRow));
			level = rows.levelOf(nextRow);
			fallback = new MinusOneSupplier();
		} while (Boxes.toInt(!level.isEmpty() ? level.get() : fallback.get()) > colIndex);
		// For repeated copies where the range ends on an empty-text row, every numbered empty-text
		// row after the start gets the start row's numId. Missing numbering properties are
		// created, but rows without paragraph properties are skipped.
		if (count > 1 && startRow != endRow && ListNumbering.textOf(endRow).length() == 0) {
			final String numId = rows.numIdOf(startRow);
			Element row = startRow;
			do {
				row = ElementOps.unwrap(XmlNodes.nextElementSibling(DomUtil.asElement((Node) row)));
				if (ListNumbering.textOf(row).length() == 0 && rows.hasNumbering(row)) {
					final Element props = XmlNodes.firstChild(DomUtil.asElement((Node) row), WordmlTags.MODULE$.paragraphPropsTag);
					if (ElementOps.isDefined(props)) {
						final Element numProps = XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(props)), WordmlTags.MODULE$.numPropsTag);
						if (ElementOps.isDefined(numProps)) {
							if (ElementOps.isEmpty(XmlNodes.firstChild(DomUtil.asElement((Node) ElementOps.unwrap(numProps)), WordmlTags.MODULE$.numIdTag))) {
								final Element el = startRow.getOwnerDocument().createElement(WordmlTags.MODULE$.numIdTag);
								el.setAttribute(WordmlTags.MODULE$.valTag, numId);
								ElementOps.unwrap(numProps).appendChild(el);
							}
						} else {
							final Element newNumProps = startRow.getOwnerDocument().createElement(WordmlTags.MODULE$.numPropsTag);
							final Element el = startRow.getOwnerDocument().createElement(WordmlTags.MODULE$.numIdTag);
							el.setAttribute(WordmlTags.MODULE$.valTag, numId);
							newNumProps.appendChild(el);
							ElementOps.unwrap(props).appendChild(newNumProps);
						}
					}
				}
			} while (row != endRow);
		}
		renderRange(processedFootnotes, count, startRow, endRow, new Box(bindId), linked, false, existing);
	}

	private void removeAll(final ArrayList<Element> elements) {
		final ArrayList<Element> removed = new ArrayList<>();
		removed.addAll(elements);
		ListOps.forEach(ListViews.wrap(elements), new ElementTreeCollector(removed));
		// Covers the given elements and all their descendants, so writers anywhere inside the
		// removed content are found.
		final HashSet<Element> removedSet = new HashSet<>(removed);
		((Collected) ((MapView) MapViews.wrap(placeholders).asScala()).values().collect(new WritersInSetCollector(removedSet), IterableBuilders.MODULE$.canBuild())).forEach(new TagListCompleter(this));
		final HashSet toRemove = new HashSet<>(0);
		ListOps.forEach(ListViews.wrap(elements), new CellChildDetacher(toRemove));
		SetOps.forEach(ListViews.wrapSet(toRemove), new EmptyCellParagraphAdder());
	}

	/**
	 * Count 0 deletes the range. Otherwise it is cloned count - 1 times, and each clone goes right
	 * after the previous one; with 3 the order is original, copy 1, copy 2. Each clone is
	 * renumbered, has notes and image ids remapped when needed, and is then rescanned.
	 */
	public final void renderRange(final Optional<HashSet<String>> processedFootnotes, final int rows, final Element startElement, final Element endElement, final Optional<String> varRows, final boolean linked, final boolean renumber, final ArrayList<TemplateWriter> existing) {
		final ArrayList<Element> sequence = DomUtil.elementsBetween(startElement, endElement);
		if (rows == 0) {
			removeAll(sequence);
			return;
		}
		// The first writer's bindId becomes the targetId of every rescan, so existing must be
		// non-empty when count is positive.
		final String firstClass = existing.get(0).bindId;
		final class FragmentResolver extends AbstractMapper implements SerializableFunction {
			@Override
			public final Object apply(final Object value) {
				final TemplateWriter w = (TemplateWriter) value;
				return source.fragmentFor(w.options.part, w.options.reference);
			}
		}
		final ArrayList fragments = ListOps.map(ListViews.wrap(existing), new FragmentResolver());
		// Built once for all count - 1 copies; the copy index i picks each copy's ids when
		// remapping.
		final HashMap imageIdTable = RowFactory.imageIdTable(fragments, rows - 1);
		Element sequenceSeriesEnd = (Element) ListOps.last(ListViews.wrap(sequence));
		final boolean footnotesToRemap = ListOps.anyMatch(ListViews.wrap(sequence), new NotesToRemapCheck());
		for (int i = 1; i < rows; i++) {
			final ArrayList<Element> series = ListOps.mapEach(ListViews.wrap(sequence), new DeepElementCloner());
			XmlNodes.insertAfter(DomUtil.asElement((Node) sequenceSeriesEnd), series);
			if (renumber) {
				source.numbering.renumber(series, false);
			}
			if (footnotesToRemap) {
				source.remapNotes(series);
			}
			if (imageIdTable.size() > 0) {
				TemplateRenderer.remapImageIds(series, imageIdTable, i);
			}
			// Variables are indexed by the copy number i, so each copy's placeholders differ from
			// the original's and from one another.
			refreshRows(series, processedFootnotes, firstClass, DomUtil.indexedVariables(varRows, i, linked));
			sequenceSeriesEnd = (Element) ListOps.last(ListViews.wrap(series));
		}
	}

	@Override
	public final ITemplater[] clone(final int count) {
		// One new templater per copy, each created by TemplaterCopyFactory from this one.
		final MappedRange templaters = RangeOps.indices(count).map(new TemplaterCopyFactory(this), ArrayBuilders.MODULE$.canBuild());
		final TemplateRenderer source = this.source;
		final Element first = ElementOps.getOrElse(XmlNodes.firstChildElement(DomUtil.asElement((Node) source.body())), (Supplier) new BodyMissingFallbackA());
		final Element last = ElementOps.getOrElse(XmlNodes.lastChildElement(DomUtil.asElement((Node) source.body())), (Supplier) new BodyMissingFallbackB());
		// The whole body, from its first to its last child element, is cloned count times; each
		// templater is then paired with the copy at its index.
		final ArrayList copies = source.cloneRange(count, true, first, last, false, null);
		((IndexedPairs) templaters.zipWithIndex(ArrayBuilders.MODULE$.canBuild())).forEach(new CopyReferenceRenderer(copies));
		return (ITemplater[]) templaters.toArray(ClassTags.MODULE$.of(ITemplater.class));
	}

	private final Box computeElementSet(final ArrayList writers, final LazyStringSetHolder rowsRef, final LazyFlags flags) {
		// The lock plus a recheck of bit 1 means the set is built once even when two threads miss
		// the fast path at the same time.
		synchronized (this) {
			if ((flags.bits & 1) == 0) {
				final HashSet set = new HashSet<>(writers.size());
				ListOps.forEach(ListViews.wrap(writers), new UniqueElementCollector(set));
				rowsRef.value = new Box<>(set);
				flags.bits |= 1;
			}
		}
		return (Box) rowsRef.value;
	}

	/**
	 * Fast path: once bit 1 is set, the cached set is returned without taking the lock.
	 */
	public final Box elementSet(final ArrayList writers, final LazyStringSetHolder rowsRef, final LazyFlags flags) {
		if ((flags.bits & 1) == 0) {
			return computeElementSet(writers, rowsRef, flags);
		}
		return (Box) rowsRef.value;
	}

	private static void removeFrom(final ArrayList scopes, final ArrayList src, final SetBool flag) {
		// Equal sizes mean the stage handled every writer, so the flag ends the remaining stages.
		// Otherwise the handled writers are removed so later stages see only the rest.
		flag.value = scopes.size() == src.size();
		if (!flag.value) {
			for (int i = 0; i < scopes.size(); i++) {
				src.remove(scopes.get(i));
			}
		}
	}

	public WordTemplater(final TemplateRenderer source, final boolean top, final Transformer2<Object, Object>[] transforms, final TemplateOptions options, final int mode) {
		this.source = source;
		this.transforms = transforms;
		this.options = options;
		this.mode = mode;
		this.placeholders = new LinkedHashMap<>();
		this.textBuffer = new StringBuilder(4096);
		this.idCounter = 0;
		this.lastBlock = null;
		this.contentsEnd = null;
		this.lastPlaceholders = new ArrayList<>(0);
		// Only a top-level instance scans the renderer's resources for placeholders and then
		// resets their lists.
		if (top) {
			source.resources.forEach(new ResultCollector(this));
			resetPlaceholders();
		}
		this.tagCountCache = -1;
		this.tagNames = ListViews.MODULE$.emptyStrings;
		// Neither value can give a memo hit, since getMetadata also needs a non-null cached list.
		this.lastTag = "";
	}

	public WordTemplater(final InputStream input, final Supplier<OutputStream> outputFactory, final Transformer2<Object, Object>[] transforms, final TemplateOptions options, final int mode) {
		// Creates the renderer from the stream and always runs as top level, so placeholders are
		// collected at once.
		this(new TemplateRenderer(input, outputFactory, transforms, options, mode), true, transforms, options, mode);
	}

	/**
	 * Orders elements by their position in the document; every other comparison is derived from
	 * compare through SeqOps.
	 */
	public static final class ElementComparator implements Comparison<Element> {
		@Override
		public final boolean lessOrEqual(final Object x, final Object y) {
			return SeqOps.lessOrEqual(this, x, y);
		}

		@Override
		public final boolean greaterOrEqual(final Object x, final Object y) {
			return SeqOps.greaterOrEqual(this, x, y);
		}

		@Override
		public final boolean less(final Object x, final Object y) {
			return SeqOps.less(this, x, y);
		}

		@Override
		public final boolean greater(final Object x, final Object y) {
			return SeqOps.greater(this, x, y);
		}

		@Override
		public final <U> Comparison<U> on(final Transformer2<U, Element> mapper) {
			return SeqOps.on(this, mapper);
		}

		@Override
		public final int compare(final Object x, final Object y) {
			return DomUtil.compareDocumentOrder((Element) x, (Element) y);
		}
	}
}
