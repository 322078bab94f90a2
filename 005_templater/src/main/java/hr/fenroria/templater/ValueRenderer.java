/*
 * Renders one template tag in WordprocessingML-style XML. The constructor finds the text elements
 * that hold the tag, and renderValue replaces them according to the value's runtime type. Nulls
 * become empty text and may merge or vertically span table cells; images become media parts plus a
 * drawing; DOM elements are inserted, replaced or merged. A ResultSet, a rectangular 2-D array or
 * a list of lists expands the tag's cell into columns and rows, URLs and URIs become hyperlink
 * fields, and anything else becomes text. Table expansion goes through repeatPerRow, whose writer
 * callback copies rows and fills each cell through renderCell, which calls renderValue again with
 * multi off.
 */
package hr.fenroria.templater;

import java.awt.Image;
import java.net.URI;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import scala.Array$;
import scala.Function3;
import scala.None$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.collection.LinearSeqOptimized;
import scala.collection.Seq;
import scala.collection.TraversableLike;
import scala.collection.immutable.IndexedSeq;
import scala.collection.immutable.IndexedSeq$;
import scala.collection.immutable.List$;
import scala.collection.immutable.Range$;
import scala.collection.immutable.StringOps;
import scala.collection.mutable.ArrayOps;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractFunction3;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.RichInt$;
import scala.runtime.ScalaRunTime$;

/**
 * Holds the per-tag state that the rendering methods share: the located nodes, the owner document,
 * the scope and a name stack that pushName extends. One instance serves one tag occurrence. The
 * table writer classes call back into renderCell and read nameStack, linePrefix and output.
 */
@SuppressWarnings("all")
final class ValueRenderer implements Cursor {

	/**
	 * The parsed tag. Its arguments double as the option list that hasOption scans, and its
	 * openTag becomes linePrefix.
	 */
	final TagInfo	context;

	/**
	 * Package part path of the document being rendered; renderImage adds the image relationship to
	 * this part.
	 */
	final String		path;
	/**
	 * Receives what replaceText writes for each replaced tag; TextRenderer passes it too when
	 * writing header names.
	 */
	public final StringBuilder	output;

	/**
	 * Opening tag text. It is passed to every replaceText call, and renderText checks whether the
	 * first node ends with it.
	 */
	final String linePrefix;
	/**
	 * Owner document of the first candidate node. Every new or imported element is created here so
	 * it can be inserted next to the tag.
	 */
	final Document document;
	/**
	 * Only the text elements that carry this tag, as selected by the constructor. The list is
	 * never empty, so get(0) is always valid.
	 */
	final java.util.ArrayList<Element> nodes;
	/**
	 * Wraps the tag's first element (the underlying element when it is observed) together with the
	 * ancestor paths. Its childNode gates the merge-nulls and span-nulls handling.
	 */
	final ElementWrapper scope;

	/**
	 * Tag arguments followed by scope paths. pushName grows it by one context-key and name pair at
	 * most once, and after that only overwrites the last entry.
	 */
	String[]  nameStack;
	/**
	 * True when nameStack already ends with a context key followed by a name, so the next pushName
	 * replaces that name instead of appending.
	 */
	boolean nameStackPushed;
	String currentName;

	/**
	 * Cursor index exposed through getIndex and setIndex; the constructor starts it at 0.
	 */
	private int position;

	@Override
  public final int getIndex() {
	  return position;
  }

	@Override
  public final void setIndex(final int index) {
	  position = index;
  }

	@Override
  public final int getCount() {
	  return IndexCounter.advance(this);
  }

	@Override
  public final TagInfo getPosition() {
		return context;
	}

	@Override
  public final String getLabel() {
		return linePrefix;
	}

	/**
	 * Makes name the current name, registers this renderer under it in pathStack, and updates
	 * nameStack. Example: with nameStack [a, b] and no pair pushed, pushName(x) gives [a, b,
	 * contextKey, x]. A later pushName(y) gives [a, b, contextKey, y], so repeated pushes never
	 * grow the array past one pair.
	 */
	public final void pushName(final String name, final NodeStack<ValueRenderer> pathStack) {
		currentName = name;
		pathStack.addToIndex(name, this);

		if(nameStackPushed)
			nameStack[nameStack.length - 1] = name;
		else {
			// Scala array concatenation builds a new String array holding the old entries plus the
			// pair.
			nameStack = (String[])(((ArrayOps) Predef$.MODULE$.refArrayOps((Object[]) nameStack)).$plus$plus(
						Predef$.MODULE$.refArrayOps((Object[]) new String[] {ContextKeys.instance.contextKey, name}),
  					Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class))
			));

			nameStackPushed = true;
		}
	}

	/**
	 * Chooses a rendering by runtime type, and the order of the checks matters. The order is: null
	 * or None, Image, ImageInputStream, Element, then the multi-only forms (Element array,
	 * ResultSet, 2-D array, lists of lists), then Some, URL, URI and finally toString. A table
	 * form that fails its guard, or arrives with multi false, falls through to the later checks.
	 * Because renderCell passes false, a nested collection inside a cell is written as its
	 * toString text.
	 */
	@SuppressWarnings("unchecked")
	final void renderValue(
			final ArrayList<Element> nodes,
			final Object o,
			final DocxTemplate state,
			final boolean multi
	) {
		// Null or None clears the tag. When the scope has a child node and merge-nulls or
		// span-nulls is set, the ancestor table cell that findFirst picks is handled in one of two
		// ways. It is either merged into the cell before it or given a vertical-merge marker.
		// merge-nulls is checked first and wins when both options are present.
		if(None$.MODULE$.equals(o) || o == null) {
			renderText(nodes, "");

			if (ElementUtil.instance.isNotNull(scope.childNode) &&
					(hasOption("merge-nulls") || hasOption("span-nulls"))) {

				// ElementNameMatcher accepts only elements named as a table cell, so rowElement2
				// holds a cell. It is None when the scope element has no such ancestor, and then
				// only the empty text is written.
				final Option rowElement2 = CollectionOps.instance.findFirst(
						TextUtils.instance.asCollection(
								(Collection) XmlElements.instance.ancestorElements(DocxXmlUtils.instance.asNode(scope.element))
						), new ElementNameMatcher());

				if (rowElement2 instanceof Some) {
					final Element rowElement = (Element) ((Some) rowElement2).x();

					if (hasOption("merge-nulls"))
						mergeIntoPrevious(rowElement);
					else if (hasOption("span-nulls"))
						addRestartMarker(rowElement);
				}
			}

			return;
		}

		// AWT images are encoded to PNG first; renderImage then stores the bytes and inserts a
		// drawing where the tag was.
		if(o instanceof Image) {
			final Image img = (Image)o;
			renderImage(nodes, DocxXmlUtils.instance.encodePng(img), state);
			return;
		}

		// Image streams are read into an ImageInfo by readImageInfo instead of being encoded.
		if(o instanceof ImageInputStream) {
			final ImageInputStream info = (ImageInputStream)o;
			renderImage(nodes, DocxXmlUtils.instance.readImageInfo(info), state);
			return;
		}

		// A single element takes the same path as an array holding only that element.
		if(o instanceof Element) {
			renderXml(nodes, new Element[] {(Element)o});
			return;
		}

		// An element array is expanded only when multi is set. Otherwise it falls through every
		// later check and is written as toString text.
		if(o instanceof Element[]) {
			if(multi) {
				renderXml(nodes, (Element[])o);
				return;
			}
		}

		// A ResultSet fills one column per result column and one table row per record, but only
		// when multi is set.
		if(o instanceof ResultSet) {
			final ResultSet resultSet = (ResultSet)o;

			if(multi) {
				final IndexedSeq<String> columns;
				try {
					final ResultSetMetaData metaData = resultSet.getMetaData();

					// Column numbers 1 to getColumnCount inclusive, as JDBC numbers them, are
					// mapped to (number, name) pairs and then to the names. Example: three columns
					// give the range 1, 2, 3 and three names in column order.
					columns = (IndexedSeq<String>) ((TraversableLike) ((TraversableLike) RichInt$.MODULE$
									.to$extension0(1, metaData.getColumnCount()))
									.map(new ColumnNamePairMapper(metaData), IndexedSeq$.MODULE$.canBuildFrom()))
									.map(new ColumnNameExtractor(), IndexedSeq$.MODULE$.canBuildFrom())
					;
				} catch (SQLException e) {
					// A SQLException is rethrown as it is, without wrapping, although this method
					// declares no checked exception.
					throw sneakyThrow(e);
				}

				// Null handling inside cells is enabled only when the scope has a child node and
				// the matching option is present. The array and list forms below use the same
				// rule.
				final boolean mergeNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("merge-nulls");
				final boolean spanNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("span-nulls");

				// repeatPerRow splits the tag's cell into one cell per column and then runs
				// RowSpanWriter. If it returns false, for example with zero columns or outside a
				// table, the ResultSet's own toString text replaces the tag.
				if(!repeatPerRow(
						nodes,
						columns.length(),
						new RowSpanWriter(this, resultSet, state, columns, mergeNulls, spanNulls)
				)) {
					renderText(nodes, resultSet.toString());
				}

				return;
			}
		}

		if (o instanceof Object[] &&
				ScalaRunTime$.MODULE$.isArray(o, 2)) {

			// ArrayLengthMapper maps a null row to -1, so a mix of null and non-null rows counts
			// as two lengths and is rejected. Example: row lengths 3, 3, 3 give one distinct value
			// and pass, while 3, 2 give two and the array is written as text.
			final Object[] rows = (Object[])o;

			// every row must have the same length
			if(multi &&
					((int[]) Predef$.MODULE$.intArrayOps((int[]) ((ArrayOps) Predef$.MODULE$.refArrayOps(rows))
							.map(new ArrayLengthMapper(), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int())))
							.distinct()).length < 2
					) {

				// With no rows the column count is 0. repeatPerRow then refuses to run, and the
				// array is written as toString text.
				final int rowCount = rows.length;
				final int columnCount = rowCount > 0 ? ScalaRunTime$.MODULE$.array_length(rows[0]) : 0;

				final boolean mergeNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("merge-nulls");
				final boolean spanNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("span-nulls");

				// Writer callback for repeatPerRow. It receives the already split cell, its row
				// and the cell's index. It makes one copy of the row per data row and fills the
				// columnCount cells that start at that index in each copy.
				final class ArrayRowWriter extends AbstractFunction3<Element, Element, Object, BoxedUnit> {
					private final Object[] rows;
					private final DocxTemplate state;
					private final int rowCount;
					private final int columnCount;
					private final boolean mergeNulls;
					private final boolean spanNulls;

					public ArrayRowWriter(final Object[] rows, final DocxTemplate state, final int rowCount,
					                      final int columnCount, final boolean mergeNulls, final boolean spanNulls) {
						this.rows = rows;
						this.state = state;
						this.rowCount = rowCount;
						this.columnCount = columnCount;
						this.mergeNulls = mergeNulls;
						this.spanNulls = spanNulls;
					}

					@Override
					public final BoxedUnit apply(final Element cell, final Element row, final Object cellIndex) {
						// The index arrives boxed from repeatPerRow. The row copies come from
						// Range(1, rowCount), which runs rowCount - 1 times, each pass inserting a
						// deep copy right after the original. Because the cell was split before
						// this call, every copy already holds columnCount cells.
						final int index = BoxesRunTime.unboxToInt(cellIndex);

						// one row for each item
						Range$.MODULE$.apply(1, rowCount).foreach$mVc$sp(new ElementCloner4(row));

						if (rowCount == 0)
							row.getParentNode().removeChild(row);

						// current walks the original row and then its copies in document order,
						// since all copies sit directly after it.
						Element current = row;

						// Each data row starts at the split cell's index, and renderCell returns
						// the next sibling cell, so element steps through the columns. Only j == 0
						// is marked first, which keeps the leftmost value from merging into a cell
						// outside the split. Example: 2 rows of 3 values at index 1 fill cells 1,
						// 2 and 3 of the row and of its copy.
						for (int i = 0; i < rowCount; i++) {
							Element element = (Element) XmlElements.instance.childElementsNamed(
									current, XmlNames.instance.tableCell).get(index);

							for (int j = 0; j < columnCount; j++)
								element = renderCell(element, state, mergeNulls, spanNulls, j == 0,
										ScalaRunTime$.MODULE$.array_apply(rows[i], j));

							current = XmlElements.instance.nextElementSibling(current);
						}

						return BoxedUnit.UNIT;
					}
				}

				if(!repeatPerRow(
								nodes,
								columnCount, new ArrayRowWriter(
										rows,
										state,
										rowCount,
										columnCount,
										mergeNulls,
										spanNulls
								)
				)) {
					renderText(nodes, o.toString());
				}

				return;
			}
		}

		// A java.util.List is treated as a table only when multi is set, it has at least one row,
		// and every element is itself a non-null List. NotListMatcher flags any element that is
		// not.
		if (o instanceof List) {
			final List<?> rows = (List<?>)o;

			if (multi &&
					rows.size() > 0 &&
					!CollectionOps.instance.anyMatches(TextUtils.instance.asList(rows), new NotListMatcher())) {

				final int rowCount = rows.size();
				// The column count comes from the first inner list only; inner list sizes are not
				// compared with each other here.
				final int columnCount = rowCount > 0 ? ((List<?>)rows.get(0)).size() : 0;

				final boolean mergeNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("merge-nulls");
				final boolean spanNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("span-nulls");

				// Same row copying as ArrayRowWriter, but each data row is filled by
				// NestedListContext. That class walks the columns of one row and then advances the
				// shared row reference.
				final class ListRowWriter extends AbstractFunction3<Element, Element, Object, BoxedUnit> {
					private final List<?> rows;
					private final DocxTemplate state;
					private final int rowCount;
					private final int columnCount;
					private final boolean mergeNulls;
					private final boolean spanNulls;

					public ListRowWriter(final List<?> rows, final DocxTemplate state, final int rowCount,
					                     final int columnCount, final boolean mergeNulls, final boolean spanNulls) {
						this.rows = rows;
						this.state = state;
						this.rowCount = rowCount;
						this.columnCount = columnCount;
						this.mergeNulls = mergeNulls;
						this.spanNulls = spanNulls;
					}

					@Override
					public final BoxedUnit apply(final Element cell, final Element row, final Object cellIndex) {
						final int index = BoxesRunTime.unboxToInt(cellIndex);

						// one row for each item
						Range$.MODULE$.apply(1, rowCount).foreach$mVc$sp(new ElementCloner1(row));

						if (rowCount == 0)
							row.getParentNode().removeChild(row);

						// ObjectRef carries the current row from one NestedListContext call to the
						// next. It starts at the original row, and the copies follow that row
						// directly.
						final ObjectRef rowRef = new ObjectRef(row);
						Range$.MODULE$.apply(0, rowCount).foreach$mVc$sp(new NestedListContext(
								ValueRenderer.this, rows, state, columnCount, mergeNulls, spanNulls, index, rowRef));

						return BoxedUnit.UNIT;
					}
				}

				if (!repeatPerRow(
						nodes,
						columnCount, new ListRowWriter(
								rows,
								state,
								rowCount,
								columnCount,
								mergeNulls,
								spanNulls
						)
				)) {
					renderText(nodes, o.toString());
				}

				return;
			}
		}

		// Scala immutable lists follow the same rules as the Java list branch, using
		// NotScalaListMatcher and the head's length as the column count.
		if(o instanceof scala.collection.immutable.List) {
			final scala.collection.immutable.List rows = (scala.collection.immutable.List)o;

			if (multi &&
					rows.nonEmpty() &&
					!rows.exists(new NotScalaListMatcher())) {

				final int rowCount = rows.length();
				final int columnCount = rowCount > 0 ? ((LinearSeqOptimized)rows.head()).length() : 0;

				final boolean mergeNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("merge-nulls");
				final boolean spanNulls =
						ElementUtil.instance.isNotNull(scope.childNode) && hasOption("span-nulls");

				// Scala-list counterpart of ListRowWriter; NestedSeqContext fills each row.
				final class ScalaListRowWriter extends AbstractFunction3<Element, Element, Object, BoxedUnit> {
					private final scala.collection.immutable.List rows;
					private final DocxTemplate state;
					private final int rowCount;
					private final int columnCount;
					private final boolean mergeNulls;
					private final boolean spanNulls;

					public ScalaListRowWriter(final scala.collection.immutable.List rows, final DocxTemplate state,
					                          final int rowCount, final int columnCount,
					                          final boolean mergeNulls, final boolean spanNulls) {
						this.rows = rows;
						this.state = state;
						this.rowCount = rowCount;
						this.columnCount = columnCount;
						this.mergeNulls = mergeNulls;
						this.spanNulls = spanNulls;
					}

					@Override
					public final BoxedUnit apply(final Element cell, final Element row, final Object cellIndex) {
						final int index = BoxesRunTime.unboxToInt(cellIndex);

						// one row for each item
						Range$.MODULE$.apply(1, rowCount).foreach$mVc$sp(new ElementCloner2(row));

						if (rowCount == 0)
							row.getParentNode().removeChild(row);

						final ObjectRef rowRef = new ObjectRef(row);
						Range$.MODULE$.apply(0, rowCount).foreach$mVc$sp(new NestedSeqContext(
								ValueRenderer.this, rows, state, columnCount, mergeNulls, spanNulls, index, rowRef));

						return BoxedUnit.UNIT;
					}
				}

				if (!repeatPerRow(
						nodes,
						columnCount, new ScalaListRowWriter(
								rows,
								state,
								rowCount,
								columnCount,
								mergeNulls,
								spanNulls
						)
				)) {
					renderText(nodes, o.toString());
				}

				return;
			}
		}

		// Some is unwrapped and rendered with the same multi flag, so a Some holding a table value
		// still expands.
		if(o instanceof Some<?>)
			renderValue(nodes, ((Some<Object>)o).get(), state, multi);
		else if(o instanceof URL) {
			final URL u = (URL)o;
			state.ex.markUsed();
			renderLink(nodes, u.toString());
		}
		else if (o instanceof URI) {
			final URI u = (URI)o;
			state.ex.markUsed();
			renderLink(nodes, u.toString());
		}
		else {
			// Everything else, including table values that failed their guards, becomes toString
			// text.
			renderText(nodes, o.toString());
		}
	}

	/**
	 * Single-line text goes straight to replaceText. Text containing a line break is set as the
	 * whole node value when the tag is a lone observed element. Otherwise, when the tag spans
	 * several nodes or the first node ends with linePrefix, the first line replaces the tag. Every
	 * further line is then added after the first node as a break element followed by a text
	 * element.
	 */
	private void renderText(
			final ArrayList<Element> nodes,
			final String text
	) {
		if (text.indexOf('\n') != -1 || text.indexOf('\r') != -1) {
			if(nodes.size() == 1 && nodes.get(0) instanceof ObservedElement) {
				((ObservedElement)nodes.get(0)).setNodeValue(text);
				return;
			}

			if (nodes.size() > 1 || nodes.get(0).getTextContent().endsWith(linePrefix)) {
				// The split treats CRLF as one break and a lone LF or CR as one break each, and
				// String.split drops trailing empty strings. Example: a, CRLF, b, LF, c gives [a,
				// b, c], while a followed by one LF gives just [a].
				final String[] parts = text.split("\r\n|[\n\r]");

				DocxXmlUtils.instance.replaceText(
						nodes, linePrefix, parts.length > 0 ? parts[0] : "", true, output);

				Element element = nodes.get(0);

				// remaining lines are inserted after the first one as break + text pairs
				for (int i = parts.length - 1; i > 0; i--) {
					// Lines are inserted from last to first, each right after the first node, so
					// earlier lines push later ones down. Example: [a, b, c] inserts the pair for
					// c, then the pair for b, ending as a, break, b, break, c.
					final String part = parts[i];
					final Element br = document.createElement(XmlNames.instance.lineBreak);
					final Element t = document.createElement(XmlNames.instance.text);

					// A line that starts or ends with whitespace gets xml:space=preserve so that
					// the whitespace is kept.
					if (part.length() > 0 &&
							(Character.isWhitespace(part.charAt(0)) || Character.isWhitespace(part.charAt(part.length() - 1)))) {
						t.setAttribute("xml:space", "preserve");
					}

					t.setTextContent(part);
					XmlElements.instance.insertAllAfter(DocxXmlUtils.instance.asNode(element),
							List$.MODULE$.apply((Seq) Predef$.MODULE$.wrapRefArray((Object[]) new Element[]{br, t}))
					);
				}
			}
		} else
			DocxXmlUtils.instance.replaceText(nodes, linePrefix, text, true, output);
	}

	/**
	 * Unwraps observed elements on both sides. It returns true only when both share an owner
	 * document and compareDocumentOrder of this tag's first node against element is positive, so
	 * nodes in different documents always give false.
	 */
	public final boolean isAfter(Element element) {
		Element x = nodes.get(0);

		if (x instanceof ObservedElement)
			x = ((ObservedElement)x).element;

		if(element instanceof ObservedElement)
			element = ((ObservedElement)element).element;

		if(x.getOwnerDocument() == element.getOwnerDocument() &&
				DocxXmlUtils.instance.compareDocumentOrder(x, element) > 0)
			return true;
			
		return false;
	}

	/**
	 * Stores the image as a new media part, links it from this document part and replaces the tag
	 * with a drawing that refers to the link. The file name is a random UUID without dashes plus
	 * the format as extension, so each call gets a fresh name. The content type for that extension
	 * is registered as image/ followed by the format.
	 */
	private void renderImage(
			final ArrayList<Element> nodes,
			final ImageInfo image,
			final DocxTemplate state
	) {
		final byte[] data = image.data;
		final String path = this.path;
		final String format = image.format;

		// random file name
		final String filename = UUID.randomUUID().toString().replaceAll("-", "") + "." + format;
		final String mediaPath = "/word/media/" + filename;

		state.opcPackage.addDefaultContentType(format, "image/" + format);
		// The part is added under word/media/ and stored without the leading slash that mediaPath
		// carries.
		state.opcPackage.parts.$plus$eq(new DocumentSource((Option) None$.MODULE$, mediaPath.substring(1), data));

		final Document mainDoc = state.opcPackage.getOrCreatePart(path).getDocument();
		// documentIndex is one more than the number of root children of the main part that
		// ChildElementFilter accepts.
		final int documentIndex = XmlElements.instance.countChildren(DocxXmlUtils.instance.asNode(mainDoc.getDocumentElement()),
						new ChildElementFilter()) + 1;
		// The relationship target is relative to the part, as media/ plus the file name. The
		// relationship's Id, the file name and documentIndex go into the ImagePart whose fields
		// fill the drawing template.
		final Element relationship = state.opcPackage.addRelationship(
				path,
				DocxXmlUtils.instance.imageRelType,
				"media/" + filename,
				OpcPackage.generateRelationshipId()
		);

		final DocxTemplate.ImagePart imagePart = new DocxTemplate.ImagePart(
				relationship.getAttribute("Id"),
				filename,
				documentIndex
		);

        // add drawing
		final Element drawingElement = nodes.get(0);

		// The tag text is cleared first; the drawing then goes after the first tag node, which
		// drawingElement kept.
		DocxXmlUtils.instance.replaceText(
				nodes, linePrefix, "", true, output);

		// Size is converted to EMU at 914400 per inch: width over dpiX (and height over dpiY),
		// times 914400, truncated to long. Example: 192 at 96 dpi is 2 inches, or 1828800 EMU.
		// state.maxId is incremented before use, so each drawing takes the next id.
		final String drawingXml = String.format(
				DocxMarkup.instance.drawingFormat, new Object[]{
						(long)(image.width / image.dpiX * 914400.0),
						(long)(image.height / image.dpiY * 914400.0),
						++state.maxId,
						imagePart.index,
						imagePart.relType,
						imagePart.partName
		});

		// The generated markup is parsed as a separate document and deep-imported so it can be
		// inserted into this one.
		final Node drawingNode = document.importNode(
				DocxXmlUtils.instance.parseXml(drawingXml.getBytes()).getDocumentElement(),
				true);
		XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(drawingElement),
						XmlElements.instance.elementAsList(DocxXmlUtils.instance.asNode(drawingNode)));

	}

	/**
	 * Replaces the tag with a HYPERLINK field. Starting at the first tag node, it climbs until it
	 * reaches a hyperlink or run element, or a node whose parent is the body or a hyperlink. A
	 * lone observed element skips the climb and always gets plain text. When the found node has a
	 * parent and neither it nor that parent is a hyperlink, the field is added; otherwise the URL
	 * is written as plain text. Any failure is rethrown unchanged.
	 */
	private void renderLink(
			final ArrayList<Element> nodes,
			final String url
	) {
		try {
			Node parentDrawing = nodes.get(0);
			final boolean isObserved = nodes.size() == 1 && parentDrawing instanceof ObservedElement;

			while(!isObserved && parentDrawing.getParentNode() != null) {
				if (XmlNames.instance.hyperlink.equals(parentDrawing.getNodeName()) ||
						XmlNames.instance.run.equals(parentDrawing.getNodeName()) ||
						XmlNames.instance.body.equals(parentDrawing.getParentNode().getNodeName()) ||
						XmlNames.instance.hyperlink.equals(parentDrawing.getParentNode().getNodeName())
				) break;
				parentDrawing = parentDrawing.getParentNode();
			}

			// a hyper-link is not created inside another hyper-link
			if (!isObserved &&
					parentDrawing.getParentNode() != null &&
					!XmlNames.instance.hyperlink.equals(parentDrawing.getNodeName()) &&
					!XmlNames.instance.hyperlink.equals(parentDrawing.getParentNode().getNodeName())) {

				DocxXmlUtils.instance.replaceText(
						nodes, linePrefix, "", true, output);

				// The escaped URL is used both in the field instruction attribute and as the
				// visible run text.
				final String escapedUrl = escapeXml(url);

				// individual hyper-link
				final Node fldSimple = document.importNode(
						DocxXmlUtils.instance.parseXml(("\n<w:fldSimple w:instr=\" HYPERLINK " + escapedUrl + " \">"
								+ "\n\t<w:r>\n\t\t<w:rPr><w:rStyle w:val=\"Hyperlink\"/></w:rPr>\n\t\t<w:t>" + escapedUrl
								+ "</w:t>\n\t</w:r>\n</w:fldSimple>").getBytes("UTF-8")
						).getDocumentElement(),
						true);

				// Outside a run, the field becomes the node's last child; a run gets the field as
				// its next sibling instead.
				if(!XmlNames.instance.run.equals(parentDrawing.getNodeName())) {
					parentDrawing.appendChild(fldSimple);
					return;
				}

				// insert after the run
				XmlElements.instance.insertAfter(
						DocxXmlUtils.instance.asNode(parentDrawing),
						(Element)fldSimple);
				return;
			}

			renderText(nodes, url);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Escapes &, <, > and the double quote for use in element text and double-quoted attributes. &
	 * is replaced first so the entities added by the later steps are not escaped again. Example:
	 * a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(final String value) {
		return value
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * Clears the tag, then climbs from the first tag node until a node has the first fragment's
	 * name or its parent is the body. If no same-named node was found, the fragment name must be
	 * one of bodyChildNames, otherwise an exception is thrown. Options choose the action in this
	 * order: remove-old-xml, replace-xml, merge-xml. By default the fragments are inserted after
	 * the found node, which stays.
	 */
	private void renderXml(
			final ArrayList<Element> nodes,
			final Element[] frags
	) {
		DocxXmlUtils.instance.replaceText(
				nodes, linePrefix, "", true, output);

		// An empty fragment array leaves only the cleared tag.
		if(frags.length > 0) {
			Node rootNode = nodes.get(0);
			final String expectedName = frags[0].getNodeName();

			while(rootNode.getParentNode() != null) {
				if(rootNode.getNodeName().equals(expectedName))
					break;
				if(XmlNames.instance.body.equals(rootNode.getParentNode().getNodeName()))
					break;
				rootNode = rootNode.getParentNode();
			}

			if (!rootNode.getNodeName().equals(expectedName) &&
					(rootNode.getParentNode() == null ||
					!Predef$.MODULE$.refArrayOps((Object[]) DocxMarkup.instance.bodyChildNames).contains(expectedName)
	   		)) {
				throw new RuntimeException("Invalid xml provided. Unable to detect "+
						expectedName+" element nor it's allowed as a body child");
			}

			// The old node is removed only after the fragments have been inserted after it, so
			// they take its place in order.
			if(hasOption("remove-old-xml")) {
				insertElements(frags, rootNode);
				rootNode.getParentNode().removeChild(rootNode);
			} else if(hasOption("replace-xml")) {
				// replace-xml keeps the found node and its attributes. Its child elements are all
				// removed first, and then deep copies of the single fragment's child elements are
				// appended. More than one fragment throws.
				if(frags.length == 1) {
					// Appends a deep copy of each fragment child to the target, in the fragment's
					// order.
					final class ChildImporter extends AbstractFunction1<Element, Node> {
						private final Node target;

						public ChildImporter(final Node target) {
							this.target = target;
						}

						@Override
						public final Node apply(final Element element) {
							return target.appendChild(document.importNode(element, true));
						}
					}

					ListOps.instance.foreach(
							TextUtils.instance.asArrayList(
									XmlElements.instance.childElements(DocxXmlUtils.instance.asNode(rootNode))
							),
							new NodeRemover(rootNode)
					);
					ListOps.instance.foreach(
							TextUtils.instance.asArrayList(
									XmlElements.instance.childElements(DocxXmlUtils.instance.asNode(frags[0]))
							),
							new ChildImporter(rootNode)
					);
				} else
					throw new RuntimeException("replace-xml can be used only on a single XML input. Inputs found: " + frags.length);
			} else if(hasOption("merge-xml")) {
				// merge-xml overlays the single fragment onto the found node through mergeElement;
				// more than one fragment throws.
				if(frags.length == 1) {
					mergeElement(
							XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(rootNode)),
							frags[0]
					);
				} else
					throw new RuntimeException("merge-xml can be used only on a single XML input. Inputs found: " + frags.length);
			} else
				insertElements(frags, rootNode);
		}
	}

	/**
	 * Overlays xml onto input. Every attribute of xml is set on input, replacing same-named
	 * values. Each child element of xml is merged recursively into the child of input that
	 * findChildNamed returns for its name, or appended as a deep copy when there is none. Example:
	 * input <a><b x=1/></a> with xml <a y=2><b z=3/><c/></a> becomes <a y=2><b x=1 z=3/><c/></a>.
	 */
	private void mergeElement(
			final Element input,
			final Element xml
	) {
		final NamedNodeMap attributes = xml.getAttributes();

		if(attributes != null) {
			for (int i = 0 ; i < attributes.getLength(); i++) {
				final Node attr = attributes.item(i);
				input.setAttribute(attr.getNodeName(), attr.getNodeValue());
			}
		}

		for(Object item : XmlElements.instance.childElements(DocxXmlUtils.instance.asNode(xml))) {
			final Element child = (Element) item;
			final Element sibling = XmlElements.instance.findChildNamed(DocxXmlUtils.instance.asNode(input),
							child.getNodeName());

			if (ElementUtil.instance.isNotNull(sibling))
				mergeElement(ElementUtil.instance.toElement(sibling), child);
			else
				input.appendChild(document.importNode(child, true));
		}
	}

	/**
	 * Merges a table cell, despite the parameter name, into the cell just before it. It needs a
	 * preceding sibling with the same name and cell properties on both cells. Widths are summed
	 * when both have a width element, and the previous cell's grid span grows by this cell's span,
	 * which defaults to 1. Then this cell is removed and true is returned. Example: previous width
	 * 2000 with no span and this width 1500 with span 2 give width 3500 and span 3.
	 */
	private static boolean mergeIntoPrevious(final Element rowElement) {
		final Element prevSiblingCell =
				XmlElements.instance.previousElementSibling(DocxXmlUtils.instance.asNode(rowElement));

		if (ElementUtil.instance.isNotNull(prevSiblingCell) &&
				rowElement.getNodeName().equals(
						ElementUtil.instance.toElement(prevSiblingCell).getNodeName())) {
			final Element prevCellProps = XmlElements.instance.findChildNamed(
					DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(prevSiblingCell)),
					XmlNames.instance.tableCellProps);
			final Element cellProps = XmlElements.instance.findChildNamed(
					DocxXmlUtils.instance.asNode(rowElement),
					XmlNames.instance.tableCellProps);

			if (ElementUtil.instance.isNotNull(prevCellProps) &&
					ElementUtil.instance.isNotNull(cellProps)) {

				final Element prevCellWidth = XmlElements.instance.findChildNamed(
						DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(prevCellProps)),
						XmlNames.instance.tableCellWidth);
				final Element cellWidth = XmlElements.instance.findChildNamed(
						DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(cellProps)),
						XmlNames.instance.tableCellWidth);

				if (ElementUtil.instance.isNotNull(prevCellWidth) &&
						ElementUtil.instance.isNotNull(cellWidth)) {

					// Adjust width of the first cell
					final int prevWidth = DocxXmlUtils.instance.parseDecimal(
							ElementUtil.instance.toElement(prevCellWidth).getAttribute(XmlNames.instance.width));
					final int width = DocxXmlUtils.instance.parseDecimal(
							ElementUtil.instance.toElement(cellWidth).getAttribute(XmlNames.instance.width));
					ElementUtil.instance.toElement(prevCellWidth).setAttribute(XmlNames.instance.width,
							Integer.toString(prevWidth + width));
				}

				// Adjust grid span of the first cell
				int prevSpan = 1;

				final Element gridSpan = XmlElements.instance
						.findChildNamed(DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(cellProps)),
								XmlNames.instance.gridSpan);
				if (ElementUtil.instance.isNotNull(gridSpan)) {
					prevSpan = DocxXmlUtils.instance.parseDecimal(ElementUtil.instance.toElement(gridSpan)
							.getAttribute(XmlNames.instance.valAttribute));
				}

				final Element firstGridSpan = XmlElements.instance.findChildNamed(
						DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(prevCellProps)),
						XmlNames.instance.gridSpan
				);
				if (ElementUtil.instance.isNotNull(firstGridSpan)) {
					ElementUtil.instance.toElement(firstGridSpan).setAttribute(XmlNames.instance.valAttribute,
							Integer.toString(DocxXmlUtils.instance.parseDecimal(
									ElementUtil.instance.toElement(firstGridSpan).getAttribute(XmlNames.instance.valAttribute)) + prevSpan));
				} else {

					final Element newGridSpan = rowElement.getOwnerDocument().createElement(XmlNames.instance.gridSpan);
					newGridSpan.setAttribute(XmlNames.instance.valAttribute, Integer.toString(prevSpan + 1));

					ElementUtil.instance.toElement(prevCellProps).appendChild(newGridSpan);
				}

				// All is set, remove this cell
				rowElement.getParentNode().removeChild(rowElement);

				return true;
			}
		}

		// Without a same-named previous cell or without properties on both cells, nothing is
		// changed.
		return false;
	}

	/**
	 * Fills one table cell and returns the sibling after it, so callers can walk a row. The next
	 * sibling is read before anything changes, because merging removes this cell. A non-null value
	 * is rendered into the cell's text elements with multi off. For null or None, spanNulls adds a
	 * vertical-merge marker, and mergeNulls on any cell except the first tries mergeIntoPrevious.
	 * When that merge succeeds nothing is rendered, since the cell is gone; otherwise the cell is
	 * cleared.
	 */
	public final Element renderCell(
			final Element element,
			final DocxTemplate state,
			final boolean mergeNulls,
			final boolean spanNulls,
			final boolean first,
			final Object value
	) {
		Element nextCell = ElementUtil.instance.nonNullElement(
				XmlElements.instance.nextElementSibling(DocxXmlUtils.instance.asNode(element)));
		final ArrayList<Element> cellText =
				DocxXmlUtils.instance.findElementsByName(
						element, XmlNames.instance.text);

		if (value != null && !None$.MODULE$.equals(value)) {
			renderValue(cellText, value, state, false);
			return nextCell;
		}

		if(spanNulls)
			addRestartMarker(element);

		// remove this empty cell by merging it into the previous one
		if(mergeNulls && !first)
			if(mergeIntoPrevious(element))
				return nextCell;

		renderValue(cellText, value, state,
				false);
		return nextCell;
	}

	/**
	 * Marks a cell for vertical merging with the same column in the row above. cellIndex is the
	 * cell's position among its same-named siblings, and lastRow is true when the row has no
	 * same-named row before it. With a row above, that row's cell at cellIndex gets a vMerge
	 * restart unless it already has a vMerge, so it opens the merged run. This cell then gets a
	 * vMerge if it has none: val restart when there is no row above, otherwise no val, which
	 * WordprocessingML reads as continuing the merge.
	 */
	private void addRestartMarker(
			final Element element
	) {
		final Element rowElement2 = XmlElements.instance.findChildNamed(
				DocxXmlUtils.instance.asNode(element),
				XmlNames.instance.tableCellProps);

		// Nothing is marked when the cell has no properties element.
		if (ElementUtil.instance.isNotNull(rowElement2)) {
			final int cellIndex = XmlElements.instance.childElementsNamed(
					DocxXmlUtils.instance.asNode(
							XmlElements.instance.asElement(DocxXmlUtils.instance.asNode(element.getParentNode()))),
					element.getNodeName())
					.indexOf(element);

			final Element prevSibling =
					XmlElements.instance.previousElementSibling(
							DocxXmlUtils.instance.asNode(element.getParentNode()));

			boolean lastRow = ElementUtil.instance.isNull(prevSibling) ||
					!ElementUtil.instance.toElement(prevSibling).getNodeName().equals(
							element.getParentNode().getNodeName());

			if (!lastRow) {
				final ArrayList<Element> rows = XmlElements.instance.childElementsNamed(
						DocxXmlUtils.instance.asNode(
								ElementUtil.instance.toElement(prevSibling)),
						element.getNodeName());

				// A shorter row above has no cell at that index and is left untouched.
				if (cellIndex < rows.size()) {
					final Element lastCell = rows.get(cellIndex);

					final Element checkRow = XmlElements.instance.findChildNamed(
							DocxXmlUtils.instance.asNode(lastCell),
							XmlNames.instance.tableCellProps);

					if (ElementUtil.instance.isNotNull(checkRow)) {
						final Element vMerge = XmlElements.instance.findChildNamed(
								DocxXmlUtils.instance.asNode(ElementUtil.instance.toElement(checkRow)),
								XmlNames.instance.verticalMerge);
						if (ElementUtil.instance.isNull(vMerge)) {
							final Element vMergeRestart = document.createElement(XmlNames.instance.verticalMerge);
							vMergeRestart.setAttribute(XmlNames.instance.valAttribute, "restart");
							ElementUtil.instance.toElement(checkRow).appendChild(vMergeRestart);
						}
					}
				}
			}

			final Element vMerge = XmlElements.instance.findChildNamed(
					DocxXmlUtils.instance.asNode(
							ElementUtil.instance.toElement(rowElement2)),
					XmlNames.instance.verticalMerge);

			if (ElementUtil.instance.isNull(vMerge)) {
				final Element vMergeRestart = document.createElement(XmlNames.instance.verticalMerge);
				if (lastRow)
					vMergeRestart.setAttribute(XmlNames.instance.valAttribute, "restart");
				ElementUtil.instance.toElement(rowElement2).appendChild(vMergeRestart);
			}

		}
	}

	/**
	 * Linear scan of the tag arguments using case-sensitive exact equality; it stops at the first
	 * match.
	 */
	public final boolean hasOption(final String name) {
		boolean found = false;

		for(int i = 0; !found && i < context.arguments.length; i++)
			found = name.equals(context.arguments[i]);

		return found;
	}

	/**
	 * Splits the tag's table cell into repeat cells, then hands the cell, the row and the cell
	 * index to writer. The cell, row and table are looked up from the first tag node. If repeat is
	 * 0 or less, or the table has no grid, it returns false and changes nothing. Any failure
	 * inside the try returns false, and changes made before it stay in the document. A failure in
	 * writer is passed on to the caller.
	 */
	private static boolean repeatPerRow(
			final ArrayList<Element> nodes, final int repeat, final Function3<Element, Element, Object, BoxedUnit> writer) {

		final Element currentCell = DocxXmlUtils.instance.findChildNamed(
				DocxXmlUtils.instance.asNode(nodes.get(0)),
				XmlNames.instance.tableCell);
		final Element parentRow =
				DocxXmlUtils.instance.findChildNamed(
						DocxXmlUtils.instance.asNode(nodes.get(0)),
						XmlNames.instance.tableRow);

		if (ElementUtil.instance.isNotNull(currentCell) &&
				ElementUtil.instance.isNotNull(parentRow) &&
				repeat > 0) {
			final Element parentTable =
					DocxXmlUtils.instance.findChildNamed(
							DocxXmlUtils.instance.asNode(parentRow),
							XmlNames.instance.table
							);

			if (ElementUtil.instance.isNotNull(parentTable)) {
				final Option tableGrid =
						ListOps.instance.firstOption(
								TextUtils.instance.asArrayList(
										XmlElements.instance.childElementsNamed(parentTable, XmlNames.instance.tableGrid)
								));

				if (tableGrid instanceof Some<?>) {

					// The cell's position among the row's cells is used directly as the index into
					// the grid's child elements.
					final int cellIndex = XmlElements.instance.childElementsNamed(parentRow, XmlNames.instance.tableCell)
							.indexOf(currentCell);
					final Element cellGrid = (Element) XmlElements.instance.childElements(
							DocxXmlUtils.instance.asNode((Node) ((Some) tableGrid).x())
					).get(cellIndex);

					// Width is divided evenly and truncated. Example: grid width 3000 with repeat
					// 3 gives 1000 for each of the three columns, while 1000 with repeat 3 gives
					// 333. A width that does not parse as a number throws, and the method returns
					// false.
					try {
						// split the grid column and the cell into equal parts
						int gridCellWidth = (int)(new StringOps(
								cellGrid.getAttribute(XmlNames.instance.width)).toDouble() / repeat);
						cellGrid.setAttribute(XmlNames.instance.width, Integer.toString(gridCellWidth));

						// The grid column is copied repeat - 1 times after its width is set, so
						// every copy carries the new width.
						Range$.MODULE$.apply(1, repeat)
								.foreach$mVc$sp(new ElementCloner3(cellGrid));

						// The cell's own width gets the same value before the cell is copied, so
						// all repeat cells match their grid columns.
						final Element cellProps = XmlElements.instance.getChildNamed(currentCell,
								XmlNames.instance.tableCellProps);
						XmlElements.instance.getChildNamed(DocxXmlUtils.instance.asNode(cellProps), XmlNames.instance.tableCellWidth)
								.setAttribute(XmlNames.instance.width, Integer.toString(gridCellWidth));

						// Cells are copied after the width change and before writer runs, so a
						// writer that copies the row copies all of them.
						Range$.MODULE$.apply(1, repeat)
								.foreach$mVc$sp(new ElementCloner5(currentCell));
					} catch(Throwable e) {
						return false;
					}

					writer.apply(currentCell, parentRow, cellIndex);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Inserts deep copies of the elements after rootNode, walking the array backwards. Each insert
	 * lands directly after rootNode, so the final order matches the array. Example: [A, B] inserts
	 * B and then A, giving rootNode, A, B.
	 */
	private final void insertElements(final Element[] elements, final Node rootNode) {
		int i = elements.length;

		while(i > 0) {
			i--;
			final Node element = document.importNode(elements[i], true);
			XmlElements.instance.insertAfter(DocxXmlUtils.instance.asNode(rootNode),
					(Element)element);
		}
	}


	/**
	 * Picks the candidate nodes that carry this tag and builds the scope and name stack. It first
	 * finds the node that holds ctx.position by adding up text lengths. Example: texts of length
	 * 5, 4 and 6 with position 7 stop at the second node, since 5 <= 7 but 9 > 7. nds must not be
	 * empty, because its first node supplies the document.
	 */
	public ValueRenderer(final TagInfo ctx,
	                     final java.util.ArrayList<Element> nds,
	                     final String pt,
	                     final Option<String[]> anc,
	                     final DocxTemplate tm,
	                     final StringBuilder out) {

		this.context = ctx;
		this.path = pt;
		this.output = out;
		setIndex(0);

		linePrefix = ctx.openTag;

		document = nds.get(0).getOwnerDocument();

		// index of the node which contains the tag position
		int i = -1;
		int j = 0;
		int length = 0;

		while (j < nds.size() && length <= ctx.position) {
			i++;
			length += nds.get(j).getTextContent().length();
			j++;
		}

		final java.util.ArrayList<Element> filtered = new java.util.ArrayList<>(1);

		Element cur;
		String text;
		// The first collected node is scanned from closeTag length plus 2 and counts a delimiter
		// only after where ctx.name begins in that node. Later nodes are scanned from 0, and any
		// delimiter there counts. A node no longer than the start offset adds nothing. If nds runs
		// out before two are counted, get throws IndexOutOfBoundsException.
		int k, l = 0, end = ctx.closeTag.length() + 2, begin = -1;

		// collect nodes until two unescaped delimiters are found
		while (l < 2) {
			cur = nds.get(i++);
			text = cur.getTextContent();

			if (filtered.isEmpty())
				begin = text.indexOf(ctx.name);

			filtered.add(cur);

			if (text.length() > end) {
				k = text.length();
				boolean onDifferent = filtered.size() > 1;

				for (j = end; j < k; j++) {
					if (text.charAt(j) == ctx.delimiter &&
							(onDifferent ||
									(begin >= 0 && begin < j)) &&
							DocxMarkup.instance.charAt(filtered, j) != '\\')
						l++;
				}
			}

			end = 0;
		}

		nodes = filtered;

		// An observed first node is unwrapped for the scope, which also keeps the observed
		// wrapper; a plain node is used with no wrapper.
		if(nodes.get(0) instanceof ObservedElement) {
			final ObservedElement obs = (ObservedElement)nodes.get(0);
			scope = new ElementWrapper(obs.element, anc, new Some<ObservedElement>(obs), tm);
		}
		else
			scope = new ElementWrapper(nodes.get(0), anc, (Option) None$.MODULE$, tm);


		// tag arguments followed by the scope paths
		String[] current = ctx.arguments;
		String[] names = scope.paths;

		// Example: arguments [header] and scope paths [root, items] give [header, root, items].
		final String[] result = new String[current.length + names.length];

		for(i = 0; i < current.length; i++)
			result[i] = current[i];
		for(i =  0; i < names.length; i++)
			result[i + current.length] = names[i];

		nameStack = result;
		nameStackPushed = false;
		currentName = "";

		// With at least two scope paths, the stack has two entries to inspect. If the second to
		// last is the context key, the scope already ends with a pushed pair, so pushName will
		// overwrite it and currentName is restored from the last entry.
		if(scope.paths.length > 1) {
			final String prev = nameStack[nameStack.length - 2];
			nameStackPushed = ContextKeys.instance.contextKey.equals(prev);

			if(nameStackPushed)
				currentName = nameStack[nameStack.length - 1];
			else
				currentName = "";
		}

	}

	/**
	 * Throws any Throwable without wrapping. The cast to T is erased, so checked exceptions pass
	 * without a throws clause. It never returns; the RuntimeException return type only lets
	 * callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Predicate for Scala collection searches: true for elements named as a table cell, returned
	 * boxed because the function's result type is Object.
	 */
	public final class ElementNameMatcher extends AbstractFunction1<Element, Object> {
		@Override
		public final Object apply(final Element val) {
			final boolean match = XmlNames.instance.tableCell.equals(val.getNodeName());
			return match;
		}
	}
}
