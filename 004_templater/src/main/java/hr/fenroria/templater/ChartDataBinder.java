/*
 * Keeps the cached values and formulas of a chart part in step with template processing. The
 * constructor resolves the cell range of each template tag. It then scans the chart's numeric,
 * string and alternate references, builds a Series for each formula/cache pair, and binds it to
 * the tags inside its range through SeriesBinder. update writes each tag value into the cached
 * point bound to it and advances that point's index. After the templater grows a range,
 * resizeSeries renames the repeated cells, widens or moves the series formulas, and clones points
 * and ser elements. update skips indexes past the current point list, so the copies that later
 * values fill must first be created by resizeSeries.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Binds the data series of an OpenXML chart part to template tags
  */
final class ChartDataBinder {
	/** Formula/cache XML pair of a single data series of the parsed chart XML
	  */
	public final class Series {
		/**
		 * seriesElement is the formula element and nameElement is the cache element, in the order
		 * bindSeries passes them.
		 */
		final Element seriesElement, nameElement;
		/**
		 * True only for numeric references, and a fixed series never sets hasValue.
		 */
		final boolean fixed;
		private final String text;
		final String sheetName;
		private final DocumentSource sheetRef;
		final CellRange cellRef;
		final Element ptCount;
		final ArrayList<Element> points;
		/**
		 * Number of points read at construction. It stays the same while clones are appended to
		 * points, so it is the size of one copy.
		 */
		final int pointCount;
		/**
		 * Maps a tag name to the point index that tag writes next. It starts as the tag's offset
		 * inside the range and grows by pointCount after each write.
		 */
		final MultiMap<String, Object> pointValues;
		/**
		 * dirty turns true once any point is written. hasValue turns true once a non-numeric value
		 * goes to a non-fixed series.
		 */
		boolean hasValue, dirty;


		public Series(Element seriesElement, Element nameElement, Transformer2<String, Optional<DocumentSource>> callback, boolean useName) {
			this.seriesElement=seriesElement;
			this.nameElement=nameElement;
			this.fixed=useName;
			text=seriesElement.getTextContent();
			// The formula must contain '!'. The text before it, quotes kept, is the sheet name,
			// e.g. 'Q1 Data'!$B$2:$B$4 gives 'Q1 Data'.
			sheetName=text.substring(0, text.indexOf('!'));
			// An empty result from the callback falls through to the exception below.
			Optional sheet=(Optional)callback.apply(sheetName);
			if(!sheet.isEmpty()) {
				sheetRef=(DocumentSource)sheet.get();
				// The whole formula text, sheet part included, is parsed into the range.
				cellRef=RangeParser.MODULE$.parse(sheetRef, text);
				ptCount=XmlNodes.findChild(nameElement, DocumentWordml.MODULE$.ptCount);
				points=XmlNodes.findChildren(nameElement, DocumentWordml.MODULE$.pt);
				pointCount=points.size();
				pointValues=new MultiMap<>((byte) 0);
				hasValue=false;
				dirty=false;
				return;
			}
			throw new IllegalArgumentException(new StringTemplate(ArraySupport.wrapRefs(new String[]{"Unable to find sheet: ", ""})).format(ArraySupport.wrapGeneric(new Object[]{sheetName})));
		}
	}


	private void bindSeries(final ReferenceCache<String, Optional<CellRange>> refCache, final String seriesTag, final String valueTag, final String nameTag, final boolean fixed) {
		// Each match is a reference element whose formula and cache children form one series.
		// Elements that lack either child are skipped.
		ArrayList valnames= DomUtil.MODULE$.findAll(document.getDocumentElement(), seriesTag);
		for(int i= 0; i<valnames.size(); i++) {
			Element valname=(Element)valnames.get(i);
			Element nameNode=XmlNodes.findChild(DomUtil.wrap(valname), nameTag);
			Element valueNode=XmlNodes.findChild(DomUtil.wrap(valname), valueTag);
			if(ElementOps.isPresent(nameNode) && ElementOps.isPresent(valueNode)) {
				/** Looks up a worksheet by its name, quoted names without their quotes
				  */
				final class SheetLookup extends AbstractFunction implements Mapper {
					@Override
					public final Object apply(Object o) {
						String name=(String)o;
						XlsxTemplater owner=ChartDataBinder.this.templater;
						// Spreadsheet formulas quote sheet names that contain spaces, so a quoted
						// name is looked up without its quotes, e.g. 'My Sheet' as My Sheet.
						if(name.startsWith("'") && name.endsWith("'")) {
							return owner.context.workbook.findSheet(name.substring(1, name.length()-1));
						}
						return owner.context.workbook.findSheet(name);
					}
				}
				Series series= new Series(ElementOps.get(nameNode), ElementOps.get(valueNode), new SheetLookup(), fixed);
				// Every tag whose resolved range lies inside this series' range is bound to it,
				// which fills seriesByRef and pointValues.
				refCache.foreach(new SeriesBinder(this, series));
				// A series bound to no tag is kept in seriesList so resizeSeries can still widen
				// or move its formula. A series whose formula parent is named c:tx is left out.
				if(series.pointValues.isEmpty()) {
					final String nodeName=series.seriesElement.getParentNode().getNodeName();
					if(nodeName==null || !nodeName.equals("c:tx")) {
						seriesList.add(series);
					}
				}
			}
		}
	}


	final Element element;
	final DocumentSource docSource;
	final XlsxTemplater templater;
	/** Cell range of every tag (tagName->CellRange)
	  */
	private final ReferenceCache<String, Optional<CellRange>> refCache;
	/** Series bound to a tag (tagName->list of Series)
	  */
	final MultiMap<String, ArrayList<Series>>seriesByRef;
	private final ArrayList<Series> seriesList;
	private final Document document;
	/**
	 * Every ser element of the chart. resizeSeries appends its clones here so their idx values
	 * keep counting up.
	 */
	final ArrayList<Element> ptElements;
	/**
	 * Set by update and by a successful resizeSeries.
	 */
	boolean changed;
	/**
	 * Tag name and last name-stack segment of the previous update, used to drop a repeated write.
	 */
	private String lastName, lastSegment;


	public ChartDataBinder(Element element, DocumentSource docSource, Document document, XlsxTemplater templater) {
		this.element=element;
		this.docSource=docSource;
		this.document=document;
		this.templater=templater;
		ArrayView tagOps=ArraySupport.refOps(templater.tags());
		/** Pairs a tag with the cell range it refers to, if any
		  */
		final class TagRangeResolver extends AbstractFunction implements Mapper {
			@Override
			public final Object apply(Object o) {
				String elem=(String)o;
				XlsxTemplater owner=ChartDataBinder.this.templater;
				TemplateCell cell;
				// Each tag becomes a pair of its name and its range. The range is Absent when the
				// tag has no cell in tagMap. The pairs form the lookup passed to bindSeries.
				return new Pair<>(
					elem,
					(cell=TagLookup.find(owner.tagMap, elem, false))==null ? Absent.MODULE$
						: RangeParser.MODULE$.resolve(new SheetByNameLookup(owner), cell.part, cell.address())
				);
			}
		}
		refCache= ArraySupport.refOps((Object[])tagOps.map(new TagRangeResolver(), ArrayBuilders.builderFor(StreamFactory.MODULE$.forClass(Pair.class))))
			.toMap(ArraySupport.MODULE$.identityEvidence);
		seriesByRef=new MultiMap<>((byte) 0);
		seriesList= new ArrayList<>();
		// Numeric references bind as fixed series and string and alternate ones do not, so only
		// the latter can set hasValue.
		bindSeries(refCache, DocumentWordml.MODULE$.numRef, DocumentWordml.MODULE$.numCache, DocumentWordml.MODULE$.formula, true);
		bindSeries(refCache, DocumentWordml.MODULE$.strRef, DocumentWordml.MODULE$.strCache, DocumentWordml.MODULE$.formula, false);
		bindSeries(refCache, DocumentWordml.MODULE$.altRef, DocumentWordml.MODULE$.altCache, DocumentWordml.MODULE$.altFormula, false);
		// Collected after binding, and it holds the ser elements present at construction.
		ptElements= DomUtil.MODULE$.findAll(document.getDocumentElement(), DocumentWordml.MODULE$.ser);
		changed=false;
		lastName=lastSegment=null;
	}


	/** Update chart data of the series bound to the tag being written
	  */
	public final void update(UpdateWriter writer, Object value) {
		changed=true;
		String name= writer.options.alias;
		templater.replace(name, value);
		// The last element of the writer's name stack, or null when the stack is empty.
		String segment= writer.nameStack.length>0 ? writer.nameStack[writer.nameStack.length-1] : null;
		// A second consecutive write of the same tag in the same non-null segment leaves the chart
		// untouched, though replace above still runs. With a null segment every write goes
		// through.
		boolean skip=name.equals(lastName) && segment!=null && segment.equals(lastSegment);
		lastName= name;
		lastSegment= segment;
		if(!skip) {
			Optional bound=seriesByRef.get(name);
			if(bound instanceof Present) {
				ArrayList alist=(ArrayList)((Present)bound).value;
				for(int i= 0; i<alist.size(); i++) {
					Series series= (Series)alist.get(i);
					Optional index=series.pointValues.get(name);
					// Indexes past the current point list are ignored, e.g. a fourth value for a
					// tag on a three-point series before any resize.
					if(index instanceof Present && BoxUtil.toInt(((Present)index).value)<series.points.size()) {
						int position=BoxUtil.toInt(((Present)index).value);
						series.dirty= true;
						// The point's value child gets the value's text, or an empty string for
						// null. For example, a tag at index 1 of a 3-point series writes point 1,
						// then 4, then 7.
						XmlNodes.getChild(DomUtil.wrap(series.points.get(position)), DocumentWordml.MODULE$.value).setTextContent(value==null ? "" : value.toString());
						// the next value of this tag goes to the matching point of the next copy
						series.pointValues.put(name, BoxUtil.toInt(((Present)index).value)+series.pointCount);
						// Once on, hasValue stays on.
						series.hasValue=series.hasValue || (!series.fixed && !Flags.isNumeric(value));
					}
				}
			}
		}
	}


	/** Increment series stats (total point count) and all affected series cell references
	  */
	private static void shiftSeries(final int factor, final CellRange bounds, ArrayList<Series> seriesList) {
		for(int i= 0; i<seriesList.size(); i++) {
			final Series series=seriesList.get(i);
			// Number of points the growth adds, e.g. 3 points and factor 3 give 6.
			final int shift= series.pointCount*(factor-1);
			// Overlapping series grow, series entirely below the resized range only move, and all
			// others stay unchanged.
			if (series.cellRef.overlaps(bounds)) {
				// The range is resized by (factor-1, 0), and the formula text is rebuilt from the
				// sheet name and the new reference.
				series.cellRef.resize(factor-1, 0);
				series.seriesElement.setTextContent(new StringAppender()
					.append(series.sheetName)
					.append(series.cellRef.toSheetReference())
					.toString()
				);
				if(ElementOps.isPresent(series.ptCount) && series.ptCount.hasAttribute("val")) {
					// The stored count rises by shift, e.g. 3 with shift 6 becomes 9.
					series.ptCount.setAttribute("val", Integer.valueOf(new AmountParser(series.ptCount.getAttribute("val")).parseInt()+shift).toString());
				}
				if(!series.points.isEmpty()) {
					Element lastPoint= series.points.get(series.points.size()-1);
					// Points are cloned only when the last point has an idx attribute, and that
					// point's parent receives the copies.
					if(lastPoint.hasAttribute("idx")) {
						final Node parent=lastPoint.getParentNode();
						// append factor-1 copies of every point of the series
						IntRange copies=RangeFactory.range(1, factor);
						IndexLoop loop=new IndexLoop(series, parent);
						if(!copies.empty) {
							int copy=copies.start;
							while(true) {
								// Only indexes below pointCount are cloned, so copies repeat the
								// original points and never earlier copies. Each clone's idx is
								// the list size at that moment, e.g. points 0 to 2 copied once get
								// 3, 4 and 5.
								IntRange indexes=RangeFactory.range(0, loop.series.pointCount);
								PointCloner cloner=new PointCloner(loop);
								if(!indexes.empty) {
									int index=indexes.start;
									while(true) {
										cloner.test(index);
										if(index==indexes.last) break;
										index+=indexes.step;
									}
								}
								if(copy==copies.last) break;
								copy+=copies.step;
							}
						}
					}
				}
			} else if (series.cellRef.isBelow(bounds)) {
				// A range below the resized one is shifted by moveRows(factor-1), and its formula
				// is rebuilt the same way.
				series.cellRef.moveRows(factor-1);
				series.seriesElement.setTextContent(new StringAppender().append(series.sheetName).append(series.cellRef.toSheetReference()).toString());
			}
		}
	}


	/** Perform given cell range resize
	  */
	public final boolean resizeSeries(final String[] part, final int factor, final ArrayList<TemplateCell> cellCache, final String prefix) {
		TemplateCell[] tagged;
		Optional cachedCell;
		// These are the tagged cells of the tags named in part. If there are none, no range is
		// found and the method returns false.
		if((tagged=(TemplateCell[])ArrayConversion.toArray(Names.asTraversable(TagLookup.findAll(part, templater.tagMap, false)), StreamFactory.MODULE$.forClass(TemplateCell.class))).length>0) {
			DocumentSource sheet=((TemplateCell)ArraySupport.refOps(tagged).head()).part;
			// The flags of all tagged cells give the column and row extremes that form the
			// bounding range minCell.
			CellRange.Flag[] flags= (CellRange.Flag[])ArraySupport.refOps(tagged)
				.flatMap(new ParentIndexParser(), ArrayBuilders.builderFor(StreamFactory.MODULE$.forClass(CellRange.Flag.class)));
			int[] xCoord= (int[])ArraySupport.refOps(flags).map(new IndexedCellColumnGetter(), ArrayBuilders.builderFor(StreamFactory.MODULE$.intTag));
			int[] yCoord= (int[])ArraySupport.refOps(flags).map(new IndexedCellRowGetter(), ArrayBuilders.builderFor(StreamFactory.MODULE$.intTag));
			int minX=BoxUtil.toInt(ArraySupport.intOps(xCoord).min(Orderings.Ints.MODULE$));
			int maxX=BoxUtil.toInt(ArraySupport.intOps(xCoord).max(Orderings.Ints.MODULE$));
			int minY=BoxUtil.toInt(ArraySupport.intOps(yCoord).min(Orderings.Ints.MODULE$));
			int maxY=BoxUtil.toInt(ArraySupport.intOps(yCoord).max(Orderings.Ints.MODULE$));
			CellRange minCell= new CellRange(sheet, XlsxTemplater.columnName(minX), minY, XlsxTemplater.columnName(maxX), maxY);
			// If a tagged cell's merge reaches outside minCell, templater.expandRange widens the
			// range. It takes the smallest-area cached range among unshared same-size sources that
			// matches every flag.
			if(ArraySupport.refOps(tagged).exists(new MergeOutsideRangeFilter(minCell))) {
				RangeSource[] sources=(RangeSource[])ArraySupport.refOps(tagged).flatMap(new CellDependenciesExtractor(), ArrayBuilders.builderFor(StreamFactory.MODULE$.forClass(RangeSource.class)));
				ArrayView matching=ArraySupport.refOps((Object[])ArraySupport.refOps(sources).filter(new UnsharedSameSizeFilter(tagged)));
				Optional firstRange=ArraySupport.refOps((Object[])ArraySupport.refOps((Object[])ArraySupport.refOps((Object[])matching
					.map(new CacheReferenceGetter(), ArrayBuilders.builderFor(StreamFactory.MODULE$.forClass(CellRange.class))))
					.filter(new RangeMatchesAllFilter(flags)))
					.sortBy(new RangeAreaFunction(), Orderings.Ints.MODULE$))
					.headOption();
				cachedCell=new Present<>(templater.expandRange(tagged, minCell, tagged.length, firstRange, new ArrayList<RangeSource>(4)));
			} else {
				// Otherwise the columns come from the first tagged cell's bounds and the rows run
				// from minY to maxY.
				CellBounds cellBounds=tagged[0].cellInfo.bounds.get();
				cachedCell=new Present<>(new CellRange(sheet, cellBounds.area.firstColumn, minY, cellBounds.area.lastColumn, maxY));
			}
		} else {
			cachedCell=Absent.MODULE$;
		}
		if(cachedCell instanceof Present) {
			CellRange allCells=(CellRange)((Present)cachedCell).value;
			// The templater performs the resize itself. If it returns false, the chart is left
			// untouched and false is returned.
			if(templater.resize(part, factor)) {
				changed=true;
				// A factor of 1 or less skips renaming and cloning but still returns true.
				if(factor>1) {
					ArrayList<TemplateCell> matches=new ArrayList<>(1);
					for(int i=0; i<part.length; i++) {
						TagList cells=templater.cellsFor(part[i]);
						if(cells!=null && cells.size()>0) {
							matches.clear();
							TemplateCell firstCell=(TemplateCell)cells.get(0);
							String segment= firstCell.path.length>0 ? firstCell.path[firstCell.path.length-1] : null;
							int itemSize=1;
							boolean nameMatches= true;
							// cells following the first one with the same last path segment form one item
							for(int j=1; nameMatches && j<cells.size(); j++) {
								TemplateCell testCell=(TemplateCell)cells.get(j);
								String matchedSegment= testCell.path.length>0 ? testCell.path[testCell.path.length-1] : null;
								if(testCell.path.length>0 && (matchedSegment==null ? segment==null : matchedSegment.equals(segment))) {
									matches.add(testCell);
									itemSize++;
								} else { nameMatches= false; }
							}
							// The first item's cells get the plain prefix.
							firstCell.assignPrefix(prefix, cells);
							for(int j=0; j<matches.size(); j++) {
								matches.get(j).assignPrefix(prefix, cells);
							}
							// Later items, up to factor items or the end of the list, get idPrefix
							// plus their start index and go to cellCache. For example, itemSize 2
							// and factor 3 over 6 cells name the items starting at 2 and 4.
							int cellCount= factor*itemSize>cells.size() ? cells.size() : factor*itemSize;
							String idPrefix= new StringAppender()
								.append(Markers.MODULE$.prefix)
								.append("r:")
								.append(prefix)
								.append("-")
								.toString();
							for(int j=itemSize; j<cellCount; j+=itemSize) {
								TemplateCell cell=(TemplateCell)cells.get(j);
								String name=Names.MODULE$.join(idPrefix, Integer.toString(j));
								cell.assignPrefix(name, cells);
								cellCache.add(cell);
								for(int k=1; k<itemSize; k++) {
									cell=(TemplateCell)cells.get(j+k);
									cell.assignPrefix(name, cells);
									cellCache.add(cell);
								}
							}
						}
					}
					HashSet<Series> distinctSeries= new HashSet<>();
					ArrayList<Series> inlineSeries= new ArrayList<>();
					// A series can sit in several tags' lists, so bound series are deduplicated
					// and each one is shifted only once.
					seriesByRef.values().foreach(new SeriesAccumulator(distinctSeries, inlineSeries));
					shiftSeries(factor, allCells, inlineSeries);
					// Unbound series are shifted against the same range.
					shiftSeries(factor, allCells, seriesList);
					if(!ptElements.isEmpty()) {
						// Cloning ser elements requires the last one to have an idx child with a
						// val attribute.
						Element pointElement= ptElements.get(ptElements.size()-1);
						Element countElement=XmlNodes.findChild(DomUtil.wrap(pointElement), DocumentWordml.MODULE$.idx);
						if(ElementOps.isPresent(countElement) && ElementOps.get(countElement).hasAttribute("val")) {
							Node parent=pointElement.getParentNode();
							int ptCount_=ptElements.size();
							/** Collects the unique id elements of the element at the given index
							  */
							final class UniqueIdFinder extends AbstractFunction implements Mapper {
								@Override
								public final Object apply(Object o) {
									int index=BoxUtil.toInt(o);
									return DomUtil.MODULE$.findAll(ChartDataBinder.this.ptElements.get(index), DocumentWordml.MODULE$.uniqueId);
								}
							}
							// The uniqueId elements of each original ser element, gathered before
							// any clone is added.
							ArrayList[] attrList= (ArrayList[])IntRanges.upTo(ptCount_).map(new UniqueIdFinder(), SeqBuilders.MODULE$.builder())
								.toArray(StreamFactory.MODULE$.forClass(ArrayList.class));
							String marker="{";
							String marker2="}";
							for(int j=1; j<factor; j++) {
								// Only the ptCount_ originals are cloned, even though ptElements
								// grows inside the loop.
								for(int k=0; k<ptCount_; k++) {
									Element newPoint=(Element)ptElements.get(k).cloneNode(true);
									ArrayList<Element> attrs=attrList[k];
									for(int m=0; m<attrs.size(); m++) {
										// The source is cloned first and then gets fresh
										// brace-wrapped uppercase UUIDs, so the clone keeps the
										// previous ids and no two elements share one.
										attrs.get(m).setAttribute("val", marker+UUID.randomUUID().toString().toUpperCase()+marker2);
									}
									// The clone's idx is the count so far, e.g. two ser elements
									// and factor 3 give 2, 3, 4 and 5.
									XmlNodes.getChild(DomUtil.wrap(newPoint), DocumentWordml.MODULE$.idx).setAttribute("val", Integer.valueOf(ptElements.size()).toString());
									parent.appendChild(newPoint);
									ptElements.add(newPoint);
								}
							}
						}
					}
				}
				return true;
			} else { return false; }
		}
		return false;
	}
}
