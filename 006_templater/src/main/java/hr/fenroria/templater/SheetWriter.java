/*
 * Loads a worksheet part into a linked model of rows and cells, lets other code insert, shift,
 * copy and remove rows and cells, and then writes the sheetData element back out from that model.
 * The constructor gathers the per-part lists the workbook keeps and installs a streaming writer on
 * the part. buildModel must run before any row or cell access: it builds the rows, expands shared
 * formulas and attaches hyperlinks, data links, drawing sections, conditional formatting and
 * validations to the cells at their starting points. finalizeParts runs after edits and before
 * output; it commits pending positions and refreshes counts and tableParts. The stored writer then
 * emits every other child of the worksheet root unchanged.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Defines and stores data for a worksheet part
 */
final class SheetWriter
{
	/**
	 * Backing XLSX package part
	 */
	public final DocumentEntry part;
	
	private final WorkbookReader workbook;
	
	private final CellRangeIndex formulaCache;
	
	private final SpreadsheetFiller workbookContext;
	
	/**
	 * Taken from the filler's mergeTracker; shouldWriteCell asks it whether a cell position is
	 * covered.
	 */
	private final PivotTableRegistry cellFilter;
	
	public final SheetTableWriter sheetParts;

	/**
	 * Shared text buffer, also handed to Formula, RepeatedRow and DataValidationWriter; every use
	 * in this class resets its length first, so its contents never carry from one step to the
	 * next.
	 */
	private final StringBuilder scratch = new StringBuilder();
	
	/**
	 * Kept in ascending row index order. The order mirrors the previous/next links between rows;
	 * createRow inserts at the matching list position to keep both in step.
	 */
	private final ArrayList<Row> rows = new ArrayList<>(64);
	
	public final List<XmlElement> trailingNodes = new ArrayList<>();
	
	/**
	 * The sheetData element. Its row children are read once by buildModel, and the writer replaces
	 * the element's content with rows generated from the model.
	 */
	private final XmlElement sheetHeader;
	private final XmlElement hyperlinkRoot;
	private final XmlElement tablePartsRoot;
	private final XmlElement sheetExtRoot;
	private final XmlElement conditionalRoot;
	
	/**
	 * The workbook's formula list for this part, shared by reference. registerFormula also appends
	 * formulas to the lists of the other parts they reference.
	 */
	private final ArrayList<Formula> formulaRefs;	
	/**
	 * Maps a shared formula index to the formula that defined it, so later cells with an empty
	 * formula and the same index can be expanded from it.
	 */
	private final HashMap<String, Formula> sharedFormulaMap = new HashMap<>();
	/**
	 * Formula texts for which registerFormula returned false; buildModel skips creating a Formula
	 * for later cells with the same text and no ref attribute.
	 */
	private HashSet<String> usedNames = new HashSet<>();
	/**
	 * Scratch set reused by registerFormula, cleared on each call, so each foreign part gets a
	 * given formula at most once.
	 */
	private final HashSet<DocumentEntry> linkedParts = new HashSet<>();
	public final NamedList<SpreadsheetTable> tableList;
	private final NamedList<NamedRange> rangeHooks;
	
	/**
	 * Entries built from conditionalFormatting elements; finalizeParts treats a non-empty list as
	 * a reason to rewrite the part.
	 */
	private final ArrayList<RepeatedRow> arrayFormulas;
	/**
	 * All validations of this sheet, including copies; finalizeParts writes its size into the
	 * dataValidations count.
	 */
	private final ArrayList<DataValidationWriter> extraRanges;
	
	private boolean dirty;
	/**
	 * Set in buildModel once any table reports ready; until then activeTables returns the shared
	 * empty list.
	 */
	private boolean hasTables;
	
	private final Function<String, String> stringMapper;
	private static final ArrayList<SpreadsheetTable> emptyTables = new ArrayList<>(0);
	/**
	 * Returns the ready tables in getSorted order. When no table is ready it returns the single
	 * static empty list, so callers must not add to the result.
	 */
	public final ArrayList<SpreadsheetTable> activeTables() {
		if (!hasTables) return emptyTables;
		
		ArrayList<SpreadsheetTable> ready = new ArrayList<>(4);
		for (SpreadsheetTable listObject : this.tableList.getSorted())
		{
			if (listObject.isReady()) ready.add(listObject);
		}
		return ready;
	}
	private static final InternedKey worksheetTag = InternedKey.of("worksheet", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
	private final String worksheetQName;
	private final String sheetDataQName;
	
	private final String rowQName;
	private final String valueQName;
	private final String formulaQName;
	
	/**
	 * Last row returned by rowAt or createRow; it lets repeated lookups of nearby indexes walk
	 * from there instead of scanning.
	 */
	private Row lastRowCache;
	/**
	 * Table that held the previous formula's origin; consecutive cells in one table then skip the
	 * search over all tables.
	 */
	private SpreadsheetTable lastTable = null;
	/**
	 * Checked by finalizeParts; a non-zero value forces the part to be rewritten even if nothing
	 * else is dirty.
	 */
	int changeCount;
	
	public SheetWriter(DocumentEntry part, WorkbookReader workbook, CellRangeIndex formulaCache, SpreadsheetFiller workbookContext, SheetTableWriter sheetParts, NamedList<SpreadsheetTable> tables)
	{
		this.part = part;
		this.workbook = workbook;
		this.formulaCache = formulaCache;
		this.sheetParts = sheetParts;
		this.workbookContext = workbookContext;
		this.cellFilter = workbookContext.mergeTracker;
		tableList = tables;
		// These four lists belong to the workbook and are filled in place by this class, so what
		// is added here is visible to other sheets as well.
		formulaRefs = workbook.getCellFormulas(part);
		rangeHooks = workbook.getFormulas(part);
		arrayFormulas = workbook.getRelations(part);
		extraRanges = workbook.getCellRefs(part);
		stringMapper = (name) -> workbook.getSheetTitle(name);
		// Qualified names are computed once so that the per-row and per-cell writes reuse the same
		// strings.
		worksheetQName = part.qualify(worksheetTag);
		sheetDataQName = part.qualify(SpreadsheetTags.sheetData);
		rowQName = part.qualify(SpreadsheetTags.row);
		valueQName = part.qualify(SpreadsheetTags.value);
		formulaQName = part.qualify(SpreadsheetTags.cell);
		// The writer runs later, when the package saves the part, and so it sees the rows as
		// edited after buildModel and finalizeParts. Checked exceptions are wrapped because the
		// callback cannot throw them.
		part.setEncoder((stream, buffer, factory, token) -> 
		{
			SheetWriter sheet = this;
			try
			{
				token.throwIfCancellationRequested();
				// The tree root still holds every worksheet child except the row data, which comes
				// from the rows list.
				XmlElement root = sheet.part.getTree();
				
				XMLStreamWriter w = factory.createXMLStreamWriter(buffer, "UTF-8");
				w.writeStartDocument("UTF-8", "1.0");
				w.writeStartElement(sheet.worksheetQName);
				root.writeAttributes(w);
				// Children are written in tree order, so elements after sheetData, such as
				// hyperlinks, are written only after the row loop below has updated their ref
				// attributes.
				for (XmlElement child = root.getFirstChild(); child != null; child = child.getNextSibling())
					if (SpreadsheetTags.sheetData.equals(child.name))
					{
						w.writeStartElement(sheet.sheetDataQName);
						sheet.sheetHeader.writeAttributes(w);
						
						// Counts rows since the last flush; see the check after each row.
						int xmlWaterMark = 0;
						SharedStringsWriter sharedStrings = sheet.workbookContext.cellWriter;
						
						// Row numbers come from row.index rather than list position, because
						// shifting and inserting change indexes without rebuilding the list.
						for (int z = 0; z < sheet.rows.size(); z++)
						{
							Row row = sheet.rows.get(z);
							w.writeStartElement(sheet.rowQName);
							// digitBuffer holds ten characters, which is enough for any
							// non-negative int.
							int len = Utils.writeNumber(0, sheet.digitBuffer, row.index);
							String rowRef = new String(sheet.digitBuffer, 0, len);
							w.writeAttribute(SpreadsheetTags.cellRef.name, rowRef);
							// Each field is written under the same key that the Row constructor
							// read it from, so each attribute round-trips unchanged; a change to
							// one mapping must be matched in the other.
							writeOptionalAttribute(w, row.spans, SpreadsheetTags.spans);
							writeOptionalAttribute(w, row.styleId, SpreadsheetTags.style);
							writeOptionalAttribute(w, row.outlineLevel, SpreadsheetTags.rowHeight);
							writeOptionalAttribute(w, row.hidden, SpreadsheetTags.customHeight);
							writeOptionalAttribute(w, row.collapsed, SpreadsheetTags.customFormat);
							writeOptionalAttribute(w, row.thickTop, SpreadsheetTags.thickBottom);
							writeOptionalAttribute(w, row.thickBot, SpreadsheetTags.thickTop);
							writeOptionalAttribute(w, row.customHeight, SpreadsheetTags.outlineLevel);
							writeOptionalAttribute(w, row.ht, SpreadsheetTags.placeholder);
							writeOptionalAttribute(w, row.dyDescent, SpreadsheetTags.hidden);
							writeOptionalAttribute(w, row.phonetic, SpreadsheetTags.collapsed);
							// Attributes the constructor did not recognise are written back as
							// they were read.
							if (row.extraAttributes != null)
							{
								for (int y = 0; y < row.extraAttributes.size(); y++)
								{
									XmlElement.XmlAttribute attr = row.extraAttributes.get(y);
									w.writeAttribute(attr.qualifiedName, attr.value);
								}
							}
							// Cells are written in list order, which getOrCreateCell and moveTo
							// keep as column order.
							if (row.cells != null)
								for (int y = 0; y < row.cells.size(); y++)
								{
									Cell cell = row.cells.get(y);
									w.writeStartElement(sheet.formulaQName);
               			  			
									// The cell reference is rebuilt from the current column and
									// row, so shifted or copied cells get their new address, e.g.
									// a cell moved to row 12 is written with the row part 12.
									sheet.scratch.setLength(0);
									sheet.scratch.append(CellRange.columnName(cell.column));
									sheet.scratch.append(rowRef);
									String ref = sheet.scratch.toString();
									w.writeAttribute("", SpreadsheetTags.cellRef.namespace, SpreadsheetTags.cellRef.name, ref);
									writeOptionalAttribute(w, cell.styleId, SpreadsheetTags.style);
									writeOptionalAttribute(w, cell.cellType, SpreadsheetTags.cellType);
									if (cell.extraAttributes != null)
									{
										for (int y2 = 0; y2 < cell.extraAttributes.size(); y2++)
										{
											XmlElement.XmlAttribute attr = cell.extraAttributes.get(y2);
											w.writeAttribute(attr.qualifiedName, attr.value);
										}
									}
									// formulaNode is written before the value content, so its
									// position inside the cell element is fixed by this order.
									writeOptionalElement(w, cell.formulaNode, buffer);
									// The Formula was built around valueNode, and it is committed
									// here, before valueNode is written below, so whatever it
									// updates in that node is included.
									if (cell.formulaRef != null)
										cell.formulaRef.commit(false);
									// Without valueNode, the value comes from the first available
									// source: a parsed shared string index, then sharedValue, then
									// the raw element.
									if (cell.valueNode == null)
									{
										// The stored index is written back through the shared
										// strings writer, not the text it was parsed from.
										if (cell.sharedIndex >= 0) {
											w.writeStartElement(sheet.valueQName);
											w.writeCharacters(sharedStrings.formatIndex(cell.sharedIndex));
											w.writeEndElement();
										}
										else if (cell.sharedValue != null)
										{
											w.writeStartElement(sheet.valueQName);
											w.writeCharacters(cell.sharedValue);
											w.writeEndElement();
										}
										else if (cell.element != null)
											writeOptionalElement(w, cell.element, buffer);
									}
									else
									{
										writeOptionalElement(w, cell.valueNode, buffer);
									}
									if (cell.extraChildren != null)
										for (int y2 = 0; y2 < cell.extraChildren.size(); y2++)
											cell.extraChildren.get(y2).writeTo(w, DocumentFactory.CancellationToken.NONE, buffer, buffer);
									w.writeEndElement();
             	   					
									// Hyperlink elements live outside sheetData, so their ref is
									// set here to the cell's final address while the row is
									// written.
									if (cell.hyperlinks != null)
										for (int y2 = 0; y2 < cell.hyperlinks.size(); y2++)
										{
											Hyperlink link = cell.hyperlinks.get(y2);
                        				  
											// A hyperlink that started as a range keeps its
											// extent: the cell is looked up in the formula cache,
											// and the cached range, which may have been moved or
											// resized, is written; with no entry it falls back to
											// the single cell.
											if (link.external)
											{
												String col = CellRange.columnName(cell.column);
												CellRange range = new CellRange(sheet.part, false, false, false, false, col, cell.row.index, false, false, col, cell.row.index);
												CellRangeIndex.CellEntry entry = sheet.formulaCache.findCell(range, sheet.part);
												if (entry != null)
												{
													sheet.scratch.setLength(0);
													entry.range.appendTo(sheet.scratch);
													link.element.setAttribute(SpreadsheetTags.ref, sheet.scratch.toString());
												}
												else
													link.element.setAttribute(SpreadsheetTags.ref, ref);
											}
											else
												link.element.setAttribute(SpreadsheetTags.ref, ref);
										}
								}
							// After 1024 rows the counter resets, cancellation is checked and
							// large buffered output is passed to the stream, which bounds memory
							// on big sheets.
							w.writeEndElement();
							// Periodically flush the buffered output
							if (++xmlWaterMark == 1024)
							{
								xmlWaterMark = 0;
								token.throwIfCancellationRequested();
								buffer.flushIfLarge(w, stream);
							}
						}
						w.writeEndElement();
					}
					else
						child.writeTo(w, token, buffer, buffer);
              	 
				// Closing the writer before drainTo ensures the end tags are in the buffer when it
				// is copied to the stream.
				token.throwIfCancellationRequested();
				w.writeEndElement();
				w.writeEndDocument();
				w.close();
				buffer.drainTo(stream);
          	 	
           	}
				catch (IOException ex) { throw new UncheckedIOException(ex); }
				catch (XMLStreamException ex) { throw new RuntimeException(ex); }
		});  

		// These lookups come after setWriter, but the lambda reads the fields only when it runs,
		// by which time they are assigned.
		XmlElement root = part.getTree();
		this.sheetHeader = root.getChild(SpreadsheetTags.sheetData);
		this.hyperlinkRoot = root.getChild(SpreadsheetTags.hyperlinks);
		this.tablePartsRoot = root.getChild(SpreadsheetTags.tableParts);
		this.sheetExtRoot = root.getChild(SpreadsheetTags.alternateContent);
		this.conditionalRoot = root.getChild(SpreadsheetTags.dataValidations);
	}
	
	/**
	 * Must run once, before any row access. It builds the model from the tree and then attaches
	 * every sheet feature that is anchored to a cell, creating empty rows and cells where a
	 * feature starts outside the stored data.
	 */
	public final void buildModel()
	{
		// Columns are read first so that activeTables, used by registerFormula below, already
		// knows which tables are ready.
		for (SpreadsheetTable table : this.tableList.getSorted())
		{
			table.readColumns(this.workbook);
			this.hasTables = hasTables || table.isReady();
		}
		ArrayList<SpreadsheetTable> tables = activeTables();
		
		XmlElement root = this.part.getTree();
		if (this.sheetHeader != null)
		{
			SharedStringsWriter sharedStrings = this.workbookContext.cellWriter;
			Row prev = null;
			String quotedText;
			XmlElement nodeValue;
			for (XmlElement rowNode : this.sheetHeader.getChildren())
			{
				// The fallback index is the list position plus one, and it is used only when the
				// row element has no reference attribute.
				Row row = new Row(this, rowNode, rows.size() + 1);
				if (prev != null)
					prev.next = row;
				row.previous = prev;
				prev = row;
				this.rows.add(row);
				
				ArrayList<XmlElement> cellNodes = rowNode.getChildren();
				// A row without cells keeps cells null, which the methods below treat the same as
				// an empty list.
				if (!cellNodes.isEmpty())
				{
					row.cells = new ArrayList<>(cellNodes.size());
					// Number of decimal digits in the row index
					int rowIndex = row.index;
					// The digit count of the row number tells the Cell constructor where the
					// column letters end in the reference, e.g. row 345 gives 3 and "AB345" leaves
					// "AB".
					int digits = rowIndex < 10 ? 1
						: rowIndex < 100 ? 2
						: rowIndex < 1000 ? 3
						: rowIndex < 10000 ? 4
						: rowIndex < 100000 ? 5
						: rowIndex < 1000000 ? 6
						: rowIndex < 10000000 ? 7
						: rowIndex < 100000000 ? 8
						: rowIndex < 1000000000 ? 9 : 10;
					for (XmlElement cellNode : cellNodes)
					{
						// The fallback column is the position in the row, used only when the cell
						// has no reference attribute.
						Cell cell = new Cell(row, cellNode, row.cells.size() + 1, digits);
						if (cell.valueNode != null)
						{
							nodeValue = cell.valueNode;
							quotedText = nodeValue.text;
							String sharedId;
							// An empty formula with a shared index refers to an earlier cell's
							// formula: the text is translated to this cell's row and column, and
							// the shared markers are removed so the node now holds a standalone
							// formula.
							if (quotedText.isEmpty() && (sharedId = nodeValue.getAttributeValue(SpreadsheetTags.sharedIndex)).length() > 0)
							{
								Formula sharedRef = this.sharedFormulaMap.get(sharedId);
								if (sharedRef != null)
								{
									quotedText = sharedRef.translate(cell.row.index, cell.column);
									nodeValue.removeAttribute(SpreadsheetTags.sharedIndex);
									if ("shared".equals(nodeValue.getAttributeValue(SpreadsheetTags.cellType)))
										nodeValue.removeAttribute(SpreadsheetTags.cellType);
									nodeValue.text = quotedText;
								}
							}
							
							// A formula text that failed to register before, and has no ref
							// attribute, is not processed again; the cell keeps its node but no
							// Formula.
							if (usedNames.contains(quotedText) && nodeValue.getAttributeValue(SpreadsheetTags.ref).isEmpty()) cell.formulaRef = null;
							else
							{
								Formula ref = new Formula(cell.valueNode, quotedText, cell, 
								this.workbookContext.stringResolver, stringMapper, part, workbook.sheetIndex, this.scratch);
                              
								// Remember shared formulas so that later cells referring to them can be expanded
								if (ref.sharedIndex != null)
									this.sharedFormulaMap.put(ref.sharedIndex, ref);
								// A formula that neither belongs to a table column nor has
								// references is remembered as used, so identical texts further
								// down are skipped cheaply.
								if (!registerFormula(ref, tables))
									this.usedNames.add(quotedText);
								cell.formulaRef = ref;
							}
							// A cell with a formula drops its cached value so no stale result is
							// written; if one existed, the sheet is marked dirty to force a
							// rewrite.
							dirty = dirty || cell.element != null;
							cell.element = null;
						}
						else if ("s".equals(cell.cellType))
						{
							if (cell.element != null)
							{
								String sValue = cell.element.text;
								
								// For shared string cells the element text is taken as an index.
								// When it parses, the text is also cached if the entry is a
								// String; an index past the end of the entries leaves sharedValue
								// null.
								int sharedIndex = XmlUtils.parseDigitsRange(0, sValue, sValue.length());
								if (sharedIndex >= 0)
								{
									cell.sharedIndex = sharedIndex;
									Object sValue2 = sharedIndex >= sharedStrings.entries.size() ? null : sharedStrings.entries.get(sharedIndex);
									cell.sharedValue = sValue2 instanceof String ? (String) sValue2 : null;
								}
								cell.element = null;
							}
						}
						row.cells.add(cell);
					}
					applyTableRanges(row);
				}
			}
		}
		
		// Hyperlinks with an empty ref or no relationship id are ignored. A range is attached to
		// its top-left cell and flagged so that the writer looks up its current extent.
		if (this.hyperlinkRoot != null) for (XmlElement hl : this.hyperlinkRoot.getChildrenNamed(SpreadsheetTags.hyperlink))
		{
			String range = hl.getAttributeValue(SpreadsheetTags.ref);
			String rid = hl.getAttributeValue(XmlUtils.relationshipId);
			if (!range.isEmpty() && !rid.isEmpty())
				if (range.indexOf(':') != -1)
				{
					CellRange parsed = CellRange.parseQualified(this.workbook.partResolver, this.part, range);
					if (parsed == null)
            			   throw new IllegalArgumentException("Invalid hyperlink: " + range);
					
					createRow(parsed.startRow, null).getOrCreateCell(parsed.startColumn).addHyperlink(hl, true);
				}
				else
				{
					CellRange.CellPoint point = CellRange.parseCellPoint(range);
					createRow(point.row, null).getOrCreateCell(point.column).addHyperlink(hl, false);
				}
		}
  
		// Data link entries are attached to the cell at their position so that shifting and
		// removing cells carries them along.
		for (SheetTableWriter.RowEntry entry : this.sheetParts.rows)
		{
			CellRange.CellPoint point = entry.position;
			Cell cell = createRow(point.row, null).getOrCreateCell(point.column);
			if (cell.dataLinks == null)
				cell.dataLinks = new ArrayList<>(1);
			
			cell.dataLinks.add(entry);
		}
		if (this.sheetExtRoot != null)
		{
			this.sheetParts.linkShapes(this.sheetExtRoot);
		}

		// Each drawing section is anchored to its starting cell and registered in the formula
		// cache for this part.
		for (SheetTemplater.Section section : this.sheetParts.getAllColumns())
		{
			CellRange.CellPoint point = section.bounds;
			createRow(point.row, null).getOrCreateCell(point.column).addDrawingAnchor(section);
			this.formulaCache.attachSection(section, this.part);
		}
		
		for (XmlElement formatting : root.getChildrenNamed(SpreadsheetTags.conditionalFormatting))
		{
			RepeatedRow[] repeated = RepeatedRow.create(formatting, this, this.scratch, workbook);
			for (int y = 0; y < repeated.length; y++)
			{
				RepeatedRow rep = repeated[y];
				this.arrayFormulas.add(rep);
			}
		}
   
		if (this.conditionalRoot != null)
			for (XmlElement dv : this.conditionalRoot.getChildrenNamed(SpreadsheetTags.dataValidation))
			{
				String attr = dv.getAttributeValue(SpreadsheetTags.sqref);
				if (attr.isEmpty()) continue;
				// A validation covering several space-separated ranges is split so each range gets
				// its own element, e.g. "A1:A5 C2" keeps "A1:A5" in the original and "C2" in a
				// clone inserted right after it.
				String[] parts = Utils.splitOn(attr, ' ');
				
				XmlElement rangeElement = dv;
				for (int i = 0; i < parts.length; i++)
				{
					if (i > 0)
					{
						// The clone is made from the element just handled, so the elements stay in
						// the same order as the ranges.
						rangeElement.insertAfter(new XmlElement(rangeElement));
						rangeElement = rangeElement.getNextSibling();
					}
					String sqref = parts[i];
					CellRange parsed = CellRange.parseQualified(s -> part, part, sqref);
					if (parsed == null) continue;

					rangeElement.setAttribute(SpreadsheetTags.sqref, sqref);
					Cell cell = createRow(parsed.startRow, null).getOrCreateCell(parsed.startColumn);
					
					// Each validation is attached to its range's top-left cell and also kept in
					// extraRanges, which finalizeParts counts.
					DataValidationWriter validation = DataValidationWriter.create(cell, rangeElement, parsed, this.scratch, this.workbook, this.formulaRefs);
					if (cell.validations == null)
						cell.validations = new ArrayList<>(1);
					cell.validations.add(validation);
					this.extraRanges.add(validation);
				}
			}
		// The headerFooter children are exposed through trailingNodes for other code to process.
		XmlElement xFrame = root.getChild(SpreadsheetTags.headerFooter);
		if (xFrame != null) trailingNodes.addAll(xFrame.getChildren());
	}
	
	public final Row firstRow()
	{
		return rows.size() > 0 ? rows.get(0) : null;
	}
	
	public final Row lastRow()
	{
		return rows.size() > 0 ? rows.get(rows.size() - 1) : null;
	}

	/**
	 * Removes the list entry with the same index, searching from the end, and then joins the
	 * neighbours so the linked chain skips the row.
	 */
	private void removeRow(Row target)
	{
		int index = target.index;
		for (int z = rows.size() - 1; z >= 0; z--)
			if (rows.get(z).index == index)
			{
				rows.remove(z);
				break;
			}

		if (target.previous != null) target.previous.next = target.next;
		if (target.next != null) target.next.previous = target.previous;
	}

	/**
	 * Links the cells of a loaded row to the tables and named ranges covering them.
	 * @param row
	 */
	private void applyTableRanges(Row row)
	{
		int index = row.index;
		// The early break relies on getSorted ordering ranges by start row, and the inner break
		// relies on cells being in column order; a cell can belong to only one table, the last
		// match wins.
		for (SpreadsheetTable lo : this.tableList.getSorted())
		{
			CellRange range = lo.tableRange;
			if (range.startRow > index) break;

			if (range.endRow >= index)
				for (Cell cell : row.cells)
				{
					if (range.startColumn > cell.column) continue;
					if (range.endColumn < cell.column) break;
					cell.owningTable = lo;
				}
		}
		
		// Unlike tables, several named ranges can cover one cell, so every match is appended.
		for (NamedRange hook : this.rangeHooks.getSorted())
		{
			CellRange range = hook.range;
			if (range.startRow > index) break;

			if (range.endRow >= index)
				for (Cell cell : row.cells)
				{
					if (range.startColumn > cell.column) continue;
					if (range.endColumn < cell.column) break;
					cell.addRangeHook(hook);
				}
		}
	}

	/**
	 * Links the cells between the given cell list positions of the row to the table, if it covers them.
	 * @param row
	 * @param columnIndex
	 * @param endIndex
	 * @param lo
	 */
	public static void applyTable(Row row, int columnIndex, int endIndex,  SpreadsheetTable lo)
	{
		// columnIndex and endIndex are positions in row.cells, both inclusive, not column numbers;
		// the range check still uses real columns.
		int index = row.index;
		CellRange range = lo.tableRange;
		if ((range.startRow <= index) && (range.endRow >= index))
			for (; columnIndex <= endIndex; columnIndex++)
			{
				Cell cell = row.cells.get(columnIndex);
				if (range.startColumn > cell.column) continue;
				if (range.endColumn < cell.column) break;
				cell.owningTable = lo;
			}
	}

	/**
	 * Same as applyTable, but it adds the named range to each covered cell instead of setting one
	 * owner.
	 */
	public static void applyRangeHook(Row row, int columnIndex, int endIndex, NamedRange hook)
	{
		int index = row.index;
		CellRange range = hook.range;
		if ((range.startRow <= index) && (range.endRow >= index))
			for (; columnIndex <= endIndex; columnIndex++)
			{
				Cell cell = row.cells.get(columnIndex);
				if (range.startColumn > cell.column) continue;
				if (range.endColumn < cell.column) break;
				cell.addRangeHook(hook);
			}
	}
	
	/**
	 * Returns the first row whose index is at least the one asked for, not only an exact match, or
	 * null when all rows are lower.
	 */
	public final Row rowAt(int index)
	{
		if (lastRowCache != null && lastRowCache.index == index)
			return lastRowCache;
		
		// When the cached row is below the target the search walks forward through next links from
		// there; a null result leaves the cache unchanged.
		if (lastRowCache != null && lastRowCache.index <= index)
		{
			Row row = lastRowCache;
			while (row != null && row.index < index) row = row.next;
			lastRowCache = row == null ? lastRowCache : row; 
			return row;
		}
		
		// Otherwise it scans the list from the start, which also covers targets below the cached
		// row.
		for (Row row : rows)
		{
			if (row.index >= index)
			{
				lastRowCache = row;
				return row;
			}
		}
		return null;
	}
	
	/**
	 * Returns the row with the given index reached by walking from the given row, or null if there is none.
	 * @param from The row to start searching from
	 * @param index The index to look for
	 */
	public final Row rowNear(Row from, int index)
	{
		// Without a starting row it uses rowAt and keeps only an exact match.
		if (from == null)
		{
			Row r = rowAt(index);
			return ((r == null) || (r.index != index)) ? null : r;
		}
		
		// Walks towards the index through previous or next links and stops at the last row
		// reached; the result is null unless that row has exactly the index.
		if (from.index > index)
			while (index < from.index && from.previous != null)
				from = from.previous;
		else if (from.index < index)
			while (index > from.index && from.next != null)
				from = from.next;
		return from.index == index ? from : null;
	}
	
	/**
	 * Returns the row with this index, creating and linking a new one if needed; insertAt, when
	 * given, supplies the properties for the new row.
	 */
	public final Row createRow(int index,  Row insertAt)
	{
		if (lastRowCache != null && lastRowCache.index == index)
			return lastRowCache;
		
		Row found = null;
		int position;
		// Scans from the end because new rows are usually at or near the bottom. On exit, found is
		// the last row checked and position is its list slot, or -1 when every row is higher.
		for (position = rows.size() - 1; position >= 0; position--)
		{
			found = rows.get(position);
			if (found.index == index)
			{
				lastRowCache = found;
				return found;
			}
			if (found.index < index) break;
		}
		// Worked example: with rows 1, 3, 5 and index 4, the scan stops at 3, so previous is 3,
		// next is 5 and the new row goes in slot 2. With index 0 the scan ends on row 1, so
		// previous is null and next is row 1.
		Row previous = found != null && found.index < index ? found : null;
		Row next = previous != null ? previous.next
			: found != null && found.index > index ? found
			: found != null ? found.next : null;
		Row result = new Row(this, index, previous, next);
		if (insertAt != null)
			copyRowProps(insertAt, result);
		// With no following row the new row is last; otherwise it goes right after the slot where
		// the scan stopped, which keeps the list sorted.
		if (next == null) rows.add(result);
		else rows.add(position + 1, result);
		return result;
	}
	
	/**
	 * Copies row attributes and the extra attribute list by reference, and gives the target an
	 * empty cell list sized like the source's; no cells are copied.
	 */
	private static void copyRowProps(Row source,  Row target)
	{
		target.spans = source.spans;
		target.styleId = source.styleId;
		target.outlineLevel = source.outlineLevel;
		target.hidden = source.hidden;
		target.collapsed = source.collapsed;
		target.thickTop = source.thickTop;
		target.thickBot = source.thickBot;
		target.customHeight = source.customHeight;
		target.ht = source.ht;
		target.dyDescent = source.dyDescent;
		target.phonetic = source.phonetic;
		target.extraAttributes = source.extraAttributes;

		// An existing cell list on the target is kept, so cells moved in earlier stay.
		if (source.cells != null && target.cells == null && source.cells.size() > 0)
			target.cells = new ArrayList<>(source.cells.size());
	}
	
	/**
	 * Copies only the source cells whose columns lie within the range, each through copyCell, so
	 * formulas are relocated by the row distance between the two rows.
	 */
	private void copyRowCells( Row source, CellRange range, HashMap<String, String> map,  Row target)
	{
		copyRowProps(source, target);
		if ((source.cells == null) || (source.cells.isEmpty())) return;
		
		for (Cell cell : source.cells)
		{
			if (cell.column < range.startColumn) continue;
			if (cell.column > range.endColumn) break;
			
			Cell newCell = new Cell(target, cell.column, cell);
			copyCell(newCell, cell, range, map);
			target.cells.add(newCell);
		}
	}
	
	/**
	 * Appends the new row after the current last row, whatever its index, so callers must pass an
	 * index above all existing rows. The list must not be empty.
	 */
	public final Row insertRow(int index,  Row source, CellRange range, HashMap<String, String> map)
	{
		Row result = new Row(this, index, rows.get(rows.size() - 1), null);
		rows.add(result);
		copyRowCells(source, range, map, result);
		return result;
	}

	/**
	 * Creates a Formula with no owning cell and adds it to this part's formula list.
	 */
	public final Formula addSharedFormula(XmlElement formulaNode)
	{
		Formula ref = new Formula(formulaNode, formulaNode.text, null, this.workbookContext.stringResolver, stringMapper, part, workbook.sheetIndex, this.scratch);
		this.formulaRefs.add(ref);
		return ref;
	}
	
	/**
	 * Registers the formula with the table covering its origin and, when it has references,
	 * with the formula cache and the formula lists of the referenced sheets.
	 * @param formula
	 * @param tables
	 * @return True if the formula was registered
	 */
	public final boolean registerFormula(Formula formula, List<SpreadsheetTable> tables)
	{
		// isColumn is true when the formula's origin lies in a ready table and that table accepts
		// it as a column formula.
		boolean isColumn = false;
		if ((tables != null) && tables.size() > 0)
		{
			CellRange.CellPoint cell = formula.getOrigin();
			if (cell != null)
			{
				// The cached table is reused while consecutive origins stay inside it; only a miss
				// searches all tables.
				if ((this.lastTable == null) || !this.lastTable.tableRange.contains(cell))
				{
					this.lastTable = null;
					for (SpreadsheetTable lo : tables)
					{
						if (lo.tableRange.contains(cell)) { this.lastTable = lo; break; }
					}
				}
				if (this.lastTable != null)
				if ((isColumn = this.lastTable.registerColumn(formula)))
        			   this.formulaRefs.add(formula);
			}
		}
		
		// A formula with references is registered once in formulaRefs (unless it was already added
		// as a column), attached in the formula cache, and added to the list of every other part
		// it refers to.
		if (formula.hasReferences)
		{
			if (!isColumn)
				this.formulaRefs.add(formula);
			
			formulaCache.attachCell(formula);
			
			linkedParts.clear();
			if (isColumn) linkedParts.add(part);
			for (CellRange cr : formula.references)
				if ((cr.sheet != this.part) && linkedParts.add(cr.sheet))
					workbook.getCellFormulas(cr.sheet).add(formula);
			
			return true;
		}
		return isColumn;
	}
	
	/**
	 * @param cell Cell to check
	 * @param checkVars True to also accept cells covered by the cell filter 
	 * @return True for numeric or string cells, or for cells covered by the cell filter when checkVars is set
	 */
	public final boolean shouldWriteCell(Cell cell, boolean checkVars)
	{
		if (!("n".equals(cell.cellType) || "str".equals(cell.cellType)))
			if (!checkVars || (!this.cellFilter.coversCell(part, new CellRange.CellPoint(cell.row.index, cell.column)))) return false;
			
		return true;
	}
	/**
	 * Copies every section to the new position, moved by the column and row deltas, and gives each
	 * named shape a fresh id; shapes with an empty name keep the empty name.
	 */
	private ArrayList<SheetTemplater.Section> shiftDrawings(CellRange oldRange,  ArrayList<SheetTemplater.Section> source, int deltaColumn, int deltaRow)
	{
		ArrayList<SheetTemplater.Section> list = new ArrayList<>(source.size());
		for (SheetTemplater.Section section : source)
		{
			String newName = section.shapeName.isEmpty() ? "" : Integer.toString(this.sheetParts.nextId());
			list.add(section.insertRow(newName, oldRange, deltaColumn, deltaRow));
		}
		
		// Links are refreshed for the whole batch after all copies exist, so references between
		// the new sections can resolve.
		sheetParts.refreshLinks(list, this, (entry) -> workbookContext.sheetState(entry));
		return list;
	}

	/**
	 * Each hyperlink element is cloned into the hyperlinks element. A hyperlink with a
	 * relationship gets a new relationship to the same target, so the copy can be re-targeted or
	 * removed without affecting the original.
	 */
	private ArrayList<Hyperlink> copyHyperlinks(Cell cell,  ArrayList<Hyperlink> source)
	{
		ArrayList<Hyperlink> list = new ArrayList<>(source.size());
		final OpcPackage pkg = workbook.pkg;
		for (Hyperlink hl : source)
		{
			XmlElement targetNode = new XmlElement(hl.element);
			hyperlinkRoot.addChild(targetNode);
			XmlElement newRel = null;
			if (hl.relationship != null)
			{
				// The id is "RHL" plus 20 hex characters taken from a random UUID, so ids created
				// here do not repeat between copies.
				String rid = new StringBuilder().append("RHL").append((UUID.randomUUID().toString().replace("-", "").substring(4, 24))).toString();
				targetNode.setAttribute(XmlUtils.relationshipId, rid);
				newRel = pkg.addRelationship(part.path, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", hl.relationship.getAttributeValue(OpcPackage.targetAttribute), rid);
				String targetMode = hl.relationship.getAttributeValue(OpcPackage.targetModeAttribute);
				if (!targetMode.isEmpty())
					newRel.setAttribute(OpcPackage.targetModeAttribute, targetMode);
			}
			list.add(new Hyperlink(cell, targetNode, newRel, hl.external));
		}
		return list;
	}

	/**
	 * Each copy is moved by the given offsets and also added to extraRanges, so the
	 * dataValidations count includes it.
	 */
	private ArrayList<DataValidationWriter> copyValidations(Cell cell,  ArrayList<DataValidationWriter> source, int x1, int y1,  CellRange sourceRange, HashMap<String, String> map)
	{
		ArrayList<DataValidationWriter> list = new ArrayList<>(source.size());
		for (DataValidationWriter validation : source)
		{
			DataValidationWriter copy = validation.forRange(cell, sourceRange, x1, y1, map, this.formulaRefs);
			list.add(copy);
			this.extraRanges.add(copy);
		}
		return list;
	}
	
	/**
	 * Copies the cell value, style and formula based on the supplied cell
	 * @param target
	 * @param source
	 * @param sourceRange
	 * @param map
	 */
	void copyCell( Cell target,  Cell source, CellRange sourceRange, HashMap<String, String> map)
	{
		// A null source leaves the target untouched.
		if (source == null) return;
		
		// Offsets between target and source, e.g. copying C5 to C8 gives a column offset 0 and a
		// row offset 3; formulas, data links, drawings and validations are all moved by them.
		int x1 = target.column - source.column;
		int y1 = target.row.index - source.row.index;
		
		target.styleId = source.styleId; 
		target.cellType = source.cellType;
		target.extraAttributes = source.extraAttributes;
		
		// Value elements, extra attributes and extra children are shared with the source, not
		// cloned; only formula-related nodes are cloned.
		target.element = source.element;
		target.sharedIndex = source.sharedIndex;
		target.sharedValue = source.sharedValue;
		// The formula node is cloned only when cloneFormula is set; otherwise both cells hold the
		// same node.
		target.formulaNode = (source.formulaNode != null) && source.cloneFormula ? new XmlElement(source.formulaNode) : source.formulaNode;
		target.cloneFormula = source.cloneFormula;
		// A cell with a Formula gets its own copy of valueNode so the relocated formula can
		// rewrite it without touching the source. An array formula origin also has its ref
		// attribute pointed at the target cell.
		if (source.formulaRef != null)
		{
			target.valueNode = new XmlElement(source.valueNode);
			target.formulaRef = source.formulaRef.relocate(target, target.valueNode, sourceRange, x1, y1, map);
			if (source.formulaRef.isArrayOrigin)
				target.valueNode.setAttribute(SpreadsheetTags.ref, target.refString());
		}
		else
			target.valueNode = source.valueNode;

		target.extraChildren = source.extraChildren;
		
		// Each attached feature is duplicated for the new position; a null list on the source
		// stays null on the target.
		target.hyperlinks = source.hyperlinks != null ? copyHyperlinks(target, source.hyperlinks) : null;
		target.dataLinks = source.dataLinks != null ? this.sheetParts.shiftRows(source.dataLinks, x1, y1) : null;
		target.drawingAnchors = source.drawingAnchors != null ? shiftDrawings(sourceRange, source.drawingAnchors, x1, y1) : null;
		target.validations = source.validations != null ? copyValidations(target, source.validations, x1, y1, sourceRange, map) : null;
	}
	
	/**
	 * Moves rows at or above toIndex down by countAfter, starting at the row at or nearest
	 * fromIndex and working upwards, so each row moves into space already cleared below it.
	 */
	public final void shiftRows(CellRange oldRange,  Row from, int toIndex, int fromIndex , int countAfter)
	{
		int limit = fromIndex;
		int index = from.index;
		boolean forward = index < limit;
		Row before = from;
		// Walk towards fromIndex to find the row at or nearest to it
		RowPair selected = null;
		while (true)
		{
			// Stops on the first row at or past fromIndex in the walking direction; only an exact
			// match fills the after slot.
			if ((!forward || (index >= limit)) && (forward || (index <= limit)))
			{
				selected = index == limit ? new RowPair(before, from): new RowPair(before); 
				break;
			}
			before = from;
			from = forward ? from.next : from.previous;
			if (from == null) { selected = new RowPair(before); break; }
			index = from.index;

		}
		// The row before or on position where new rows will start 
		Row start = selected.after != null ? selected.after : selected.before;
		// start is the row to move first; with no rows there is nothing to shift.
		if (start == null) return;
		
		// A row found beyond fromIndex is not part of the block, so its predecessor becomes the
		// first row to move.
		if ((start.index > fromIndex) && (start.previous != null)) start = start.previous;
		
		// Rows are shifted in place unless a row has cells outside the column range
		boolean byCell = true;
		
		Row scan = start;
		// Whole rows are renumbered in place only if every row in the block has all its cells
		// inside the column range; a single row with cells outside it switches the whole block to
		// moving cells into new rows.
		while (byCell && scan != null && scan.index >= toIndex)
		{
			ArrayList<Cell> cells = scan.cells;
			if (cells != null && !cells.isEmpty())
				byCell = !((oldRange.startColumn > (cells.get(0)).column) || (oldRange.endColumn < (cells.get(cells.size() - 1)).column));
			
			scan = scan.previous;
		}
		
		Row it = start;
		
		while (it != null && it.index >= toIndex)
		{
			// The limit is 1048576 rows. An empty row that would move past it is dropped from the
			// sheet; one with cells stops the shift with an error.
			if (it.index + countAfter > 1024 * 1024)
			{
				if (it.cells != null && it.cells.size() > 0)
					throw new IllegalArgumentException("Pushdown bellow the 1 million rows limit detected. Please check and remove empty rows at the end of the spreadsheet");
				removeRow(it);
				it = it.previous;
				continue;
			}
				
			// In place, the row index and every attached item move by countAfter; the cells keep
			// their objects.
			if (byCell)
				it.shiftCells(countAfter, oldRange);
			else
			{
				// Otherwise only cells inside the column range move to a row countAfter lower, and
				// cells outside it stay behind.
				Row target = createRow(it.index + countAfter,  it);
         		 
				copyRowProps(it, target);
				if (it.cells != null)
				{
					// Cells are moved from the last one inside the range backwards, so removing
					// each cell does not change the positions still to be visited.
					int index2 = XmlUtils.lastIndexOfMatch(it.cells, (Predicate<Cell>) (candidate) -> 
						(candidate.column <= oldRange.endColumn));
					while (index2 >= 0)
					{
						Cell c = it.cells.get(index2);
						if (c.column < oldRange.startColumn) break;
						c.moveTo(target, oldRange);
						index2--;
					}
				}
			}
			
			it = it.previous;
		}
	}
   
  
	/**
	 * Runs after all edits and before the part is written. It commits table column formulas, skips
	 * the rest when nothing changed, and otherwise writes pending positions, counts and tableParts
	 * back into the tree.
	 */
	public final void finalizeParts()
	{
		DocumentFactory.CancellationToken token = this.workbook.pkg.cancellationToken;
		boolean formulasDirty = false;
		// Only formulas that belong to this part and were modified count as a change here.
		for (Formula formulaRef : this.formulaRefs) formulasDirty = formulasDirty || (formulaRef.modified && (formulaRef.sheet == this.part)); 
		
		// Column formulas of dirty tables are committed before the early exit, so tables are
		// settled even when the part is not rewritten.
		for (SpreadsheetTable obj : this.tableList.getSorted())
		{
			if (obj.dirty)
				for (Formula cf : obj.linkedColumns)
               	   if (cf.modified) cf.commit(false);
			obj.dirty = false;
		}
		
		// No changes, no dirty cells, no modified formulas and no conditional formatting or
		// validations means the tree is left exactly as read.
		if ((changeCount == 0) && !dirty && !formulasDirty && arrayFormulas.isEmpty() && extraRanges.isEmpty()) return;
		
		XmlElement root = this.part.getTree();

		// An empty hyperlinks element is removed.
		if ((this.hyperlinkRoot != null) && this.hyperlinkRoot.getFirstChild() == null)
			this.hyperlinkRoot.remove();

		for (SheetTableWriter.RowEntry entry : this.sheetParts.rows)
			entry.commitPosition();
		
		token.throwIfCancellationRequested();
		for (ControlAnchor object : this.sheetParts.links)
			object.flush();
		
		token.throwIfCancellationRequested();
		for (SheetTemplater templater : this.sheetParts.tables)
		if (templater.modified)
		{
			for (SheetTemplater.Section section : templater.sections) section.flushIfDirty();
			token.throwIfCancellationRequested();
			templater.modified = false;
		}

		if (tablePartsRoot != null)
		{
			// The count is the total number of tables, and the loops below make the children
			// match: ids with no table are removed, and tables with no element get one.
			tablePartsRoot.setAttribute(SpreadsheetTags.count, Integer.toString(tableList.items.size()));
			HashMap<String, XmlElement> existing = new HashMap<>();
        	   
			for (XmlElement op : tablePartsRoot.getChildrenNamed(SpreadsheetTags.tablePart))
			{
				String rID = op.getAttributeValue(XmlUtils.relationshipId);
				if ((rID == null) || rID.isEmpty()) continue;

				 // A tablePart whose relationship id is no longer in tableList is removed from the
				 // tree.
				 if (this.tableList.get(rID) == null) { op.remove(); continue; }
				 
				existing.put(rID, op);
			}

			
			for (SpreadsheetTable listObject : this.tableList.getSorted())
				if (!existing.containsKey(listObject.partName))
				{
					XmlElement op = new XmlElement(SpreadsheetTags.tablePart, this.part.getArchiveName());
					tablePartsRoot.addChild(op);
					op.setAttribute(XmlUtils.relationshipId, listObject.partName);
				}
		}

		if (this.conditionalRoot != null)
			this.conditionalRoot.setAttribute(SpreadsheetTags.count, Integer.toString(this.extraRanges.size()));

		// The ignored error entries are added only when the matching workbook option is set.
		if (workbook.options.isLocked && (this.formulaRefs.size() > 0))
			setDimension(root, formulaTag);
		
		if (workbook.options.isDefault) setDimension(root, numberAsTextTag);
	}
	private static final InternedKey formulaTag = InternedKey.of("formula");
	private static final InternedKey numberAsTextTag = InternedKey.of("numberStoredAsText");
	
	/**
	 * Adds or updates an ignoredErrors entry for the given error type over the used range. The
	 * range comes from the dimension element, or else is computed as A1 to the highest last-cell
	 * column over all rows and the last row's index.
	 */
	private void setDimension(XmlElement root, InternedKey tag)
	{
		XmlElement dimensionNode = root.getChild(SpreadsheetTags.dimension);
		String sRange = "";
		if (dimensionNode != null)
			sRange = dimensionNode.getAttributeValue(SpreadsheetTags.ref);
		// The computed range takes the largest column of each row's last cell, since cells are in
		// column order.
		if (sRange.isEmpty())
		{
			int end = 0;
			for (Row row : rows)
			{
				Cell cell;
				if ((row.cells != null) && !row.cells.isEmpty() && (cell = row.cells.get(row.cells.size() - 1)).column > end)
					end = cell.column;
			}
			sRange = new StringBuilder().append("A1:").append(CellRange.columnName(end)).append(lastRow().index).toString();
		}

		XmlElement ieRoot = root.getChild(SpreadsheetTags.ignoredErrors);
		if (ieRoot == null)
			ieRoot = WorkbookSheetWriter.insertElement(root, SpreadsheetTags.ignoredErrors);
			
		// An existing entry is reused if it sets this error flag and starts at A1, so repeated
		// runs update one element instead of adding more.
		XmlElement ignoredError = XmlUtils.findFirst(ieRoot.getChildren(), (element) ->
		{
			return XmlUtils.isTrueValue(element.getAttributeValue(tag)) && element.getAttributeValue(SpreadsheetTags.sqref).startsWith("A1:");
		});
		if (ignoredError == null)
		{
			ignoredError = new XmlElement(SpreadsheetTags.ignoredError, this.part.getArchiveName());
			ignoredError.setAttribute(tag, "1");
			ieRoot.addChild(ignoredError);
		}
		ignoredError.setAttribute(SpreadsheetTags.sqref, sRange);
	}
	
	/**
	 * A null or empty value writes no attribute, so fields never read stay absent in the output.
	 */
	private static void writeOptionalAttribute(XMLStreamWriter w, String value, InternedKey key) throws XMLStreamException
	{
		if (value != null && value.length() > 0)
			w.writeAttribute(key.name, value);
	}
	
	private static void writeOptionalElement(XMLStreamWriter w, XmlElement value, DocumentEntry.ReusableOutputBuffer buffer) throws IOException, XMLStreamException
	{
		if (value != null)
			value.writeTo(w, DocumentFactory.CancellationToken.NONE, buffer, buffer);
  	}  
	
	/**
	 * Holds the digits of a row number while the writer formats it; ten characters cover any
	 * non-negative int.
	 */
	private final char[] digitBuffer = new char[10];
	
    /**
     * Worksheet row
     */
    public static final class Row
    {
    	/**
    	 * Row number as written to the output; shifting changes it in place, and list order and
    	 * the links must stay sorted by it.
    	 */
    	public  int index;
	    public  Row previous;
	    public  Row next;

        String[] spanCache;

		public ArrayList<Cell> cells;
		
		public String spans;
		
		public List<XmlElement.XmlAttribute> extraAttributes;
		
		public String styleId;
		
		public String outlineLevel;
		
		public String hidden;
		
		public String collapsed;
		
		public String thickTop;

		public String thickBot;
		
		public String customHeight;

		public String ht;

		public String dyDescent;
		
		public String phonetic;

		/**
		 * Owning sheet, used to reach the package and the sheet's lists when cells are removed or
		 * hyperlinks added.
		 */
		SheetWriter sheet;

		/**
		 * Links the new row between its neighbours. A row with neither neighbour is allowed only
		 * when the sheet has no stored row data.
		 */
		public Row( SheetWriter sheet, int index,  Row previous, Row next)
        {
        	this.sheet = sheet;
        	if (previous == null && next == null && sheet.sheetHeader != null && sheet.sheetHeader.getFirstChild() != null)
        		throw new IllegalArgumentException("Either previous or next must be specified");
        	this.index = index;
        	this.previous = previous;
        	this.next = next;
            if (previous != null)
            	previous.next = this;
            if (next != null)
            	next.previous = this;
        }
        
        /**
         * Reads a row element; index is the fallback used when the element has no reference
         * attribute.
         */
        public Row( SheetWriter sheet,  XmlElement node, int index)
        {
        	this.sheet = sheet;
        	this.index = index;
			// Each recognised attribute goes to the field the writer writes back under the same
			// key; anything else is kept in extraAttributes so it is written back unchanged.
			for (XmlElement.XmlAttribute a : node.getAttributes())
			{
				InternedKey key = a.name;
				if (SpreadsheetTags.cellRef.equals(key)) this.index = XmlUtils.parseDecimal(a.getValue2());
				else if (SpreadsheetTags.spans.equals(key)) this.spans = a.value;
				else if (SpreadsheetTags.style.equals(key)) this.styleId = a.value;
				else if (SpreadsheetTags.rowHeight.equals(key)) this.outlineLevel = a.value;
				else if (SpreadsheetTags.customHeight.equals(key)) this.hidden = a.value;
				else if (SpreadsheetTags.customFormat.equals(key)) this.collapsed = a.value;
				else if (SpreadsheetTags.thickBottom.equals(key)) this.thickTop = a.value;
				else if (SpreadsheetTags.thickTop.equals(key)) this.thickBot = a.value;
				else if (SpreadsheetTags.outlineLevel.equals(key)) this.customHeight = a.value;
				else if (SpreadsheetTags.placeholder.equals(key)) this.ht = a.value;
				else if (SpreadsheetTags.hidden.equals(key)) this.dyDescent = a.value;
				else if (SpreadsheetTags.collapsed.equals(key)) this.phonetic = a.value;
				else { if (extraAttributes == null) extraAttributes = new ArrayList<>(2); extraAttributes.add(a); }
			}
        }
        
        @Override
        public final String toString()
        {
        	return new StringBuilder().append("Row ").append(index).toString();
        }

	    /**
	     * Cells are in column order, so the search stops at the first cell past the column.
	     */
	    public final Cell findCell(int column)
	    {
	    	if (cells == null) return null;
	    	for (int z = 0; z < cells.size(); z++)
	    	{
	    		Cell cell;
	    		if ((cell = cells.get(z)).column == column) return cell;
	    		if (cell.column > column) return null;
	    	}
	    	return null;
	    }
	    
        /**
         * Returns the cell at the column, creating an empty one at its sorted position if none
         * exists.
         */
        public final Cell getOrCreateCell(int column)
        {
    	   if (cells == null) cells = new ArrayList<>(1);
    	   int z = 0;
    	   // Fast path: a column beyond the last cell is appended. Otherwise, e.g. with columns 1
    	   // and 3 and a request for 2, the scan breaks at 3 and inserts at position 1.
    	   if ((cells.size() == 0) || (cells.get(cells.size() - 1).column < column)) z = cells.size();
    	   else
    		   for (; z < cells.size(); z++)
    		   {
    			   Cell cell;
    			   if ((cell = cells.get(z)).column == column) return cell;
    			   if (cell.column > column) break;
    		   }
    	   
    	   Cell cellAdded = new Cell(this, column, null);
    	   if (z == cells.size()) cells.add(cellAdded);
    	   else cells.add(z, cellAdded);
    	   return cellAdded;
        }
        
	    /**
	     * Returns the first cell at or right of the column, or null if none.
	     */
	    public final Cell cellAtOrAfter(int column)
	    {
	        if (cells == null || cells.isEmpty()) return null;
	        for (Cell cell : cells)
	        {
	     	   if (cell.column >= column) return cell;
	        }
	        
	        return null;
	    }
	    
	    /**
	     * Position in cells of the first cell at or right of the column, or -1 when there is none.
	     */
	    public final int indexOfCellAtOrAfter(int column)
	    {
	        if (cells == null || cells.isEmpty()) return -1;
	        
	        for (int z = 0; z < cells.size(); z++)
	            if (cells.get(z).column >= column) return z;
	        return -1;
	    }
	    
	    /**
	     * Removes the cells from startColumn up to endColumn and removes what is tied to them from
	     * the package: hyperlink elements and relationships, data link nodes, drawing sections and
	     * validation elements.
	     */
	    public final void removeCells(int startColumn, int endColumn) 
	    {
	    	final Row row = this;
	    	int start = indexOfCellAtOrAfter(startColumn);
	    	if (start == -1 || cells.get(start).column > endColumn) return;
	    	
	    	// The end position is the last cell whose column is at most endColumn.
	    	int lastCell2 = endColumn == startColumn ? start : XmlUtils.lastIndexOfMatch(cells, (Predicate<Cell>) (candidate) -> (candidate.column <= endColumn));
	    	
			for (int xI = start; xI <= lastCell2; xI++)
			{
				final Cell cell = row.cells.get(xI);
				if (cell.hyperlinks != null)
					for (Hyperlink h : cell.hyperlinks)
					{
						h.element.remove();
						this.sheet.workbook.pkg.removeRelationship(this.sheet.part, h.target);
					}
				if (cell.dataLinks != null)
   				{
					final SheetTableWriter sheetParts = this.sheet.sheetParts;
					for (SheetTableWriter.RowEntry entry : cell.dataLinks)
					{
						entry.row.remove();
						entry.shape.remove();
						sheetParts.rows.remove(entry);
					}
   				}
				
				if (cell.drawingAnchors != null)
				for (SheetTemplater.Section section : cell.drawingAnchors) section.remove();
				
			    if (cell.validations != null)
			       for (DataValidationWriter validation : cell.validations)
			       {
			           validation.element.remove();
			      	   this.sheet.extraRanges.remove(validation);
			       }
	      
			}
			// The cells are removed from the row only after all of their attachments have been
			// taken out.
			this.cells.subList(start, lastCell2 + 1).clear();
	    }

	       
        /**
         * Renumbers the row and moves every data link, drawing section and validation on it by the
         * same number of rows; cells keep their objects.
         */
        public final void shiftCells(int countAfter, CellRange sourceRange)
        {
        	final Row row = this;
         	row.index += countAfter;
         	if (row.cells == null) return;
         	for (Cell cell : row.cells)
         	{
         		if (cell.dataLinks != null)
         			for (SheetTableWriter.RowEntry entry : cell.dataLinks)
         			   entry.shift(countAfter, 0);
         		if (cell.drawingAnchors != null)
         			for (SheetTemplater.Section section : cell.drawingAnchors)
         				section.shift(sourceRange, countAfter, 0);
         		if (cell.validations != null)
         			for (DataValidationWriter validation : cell.validations)
         				validation.onInsert(countAfter);
         	}
        }
        
        /**
         * Makes sure the row has a cell for each source cell between the two list positions,
         * inclusive; only cells outside the range take the source style, and cells inside it stay
         * as they were or are created empty.
         */
        final public void copyCells(
        	final  Row source,
        	int startIndex, 
        	int endIndex,
        	final CellRange range)
        {
        	 final Row row = this;
        	 copyRowProps(source, row);
        	 if (source.cells == null || source.cells.isEmpty()) return;
			 for (int z = startIndex; z <= endIndex; z++)
			 {
				 Cell sourceCell = source.cells.get(z);
				 Cell cell = row.getOrCreateCell(sourceCell.column);
				 if ((sourceCell.column < range.startColumn) || (sourceCell.column > range.endColumn))
					 cell.styleId = sourceCell.styleId;
			 }
        }

        /**
         * Like copyCells, but cells inside the range get a full copyCell, so their formulas are
         * relocated using the map.
         */
        final public void copyCellsMapped(
            final  Row source,
            int startIndex, 
            int endIndex,
            final  CellRange range,
            final HashMap<String, String> map)
        {
           final Row row = this;
           copyRowProps(source, row);
           if (source.cells == null || source.cells.isEmpty()) return;
           for (int z = startIndex; z <= endIndex; z++)
           {
              Cell sourceCell = source.cells.get(z);
              Cell cell = row.getOrCreateCell(sourceCell.column);
              if ((sourceCell.column < range.startColumn) || (sourceCell.column > range.endColumn))
                 cell.styleId = sourceCell.styleId;
              else 
                 sheet.copyCell(cell, sourceCell, range, map);
           }
        }
    }
	/**
	 * Result of the walk in shiftRows: before is the last row passed, after is the row with
	 * exactly the wanted index, or null.
	 */
	public final static class RowPair
	{
		public final Row after;
		public final Row before;
		
		public RowPair( Row before,  Row after)
		{
			this.before = before;
			this.after = after;
		}
		
		public RowPair( Row before)
		{
			after = null;
			this.before = before;
		}
	}
    
    /**
     * Orders cells by column number, the same order the cell lists keep.
     */
    static final Comparator<Cell> columnOrder = (p1, p2) -> p1.column - p2.column;
    
    /**
     * Worksheet cell
     */
    public final static class Cell
    {
    	Row row;
    	public int column;
        
     	public String sharedValue;
     	/**
     	 * -1 means no shared string index; the writer then uses sharedValue or element instead.
     	 */
     	public int sharedIndex = -1;
		public XmlElement element;
		
		public Formula formulaRef;
		
		/**
		 * Indicates that the formula element is cloned when the cell is copied
		 */
		public boolean cloneFormula;
		
		/**
		 * Cell type
		 */
		public String cellType;
		
		/**
		 * Cell style
		 */
		public String styleId;
		
		public ArrayList<XmlElement.XmlAttribute> extraAttributes;
		public ArrayList<XmlElement> extraChildren;
		public ArrayList<SheetTableWriter.RowEntry> dataLinks;
		public ArrayList<SheetTemplater.Section> drawingAnchors;
		public ArrayList<Hyperlink> hyperlinks;
		public ArrayList<DataValidationWriter> validations;
		
		/**
		 * Set by applyTableRanges or applyTable; a cell has at most one owning table.
		 */
		public SpreadsheetTable owningTable;
		
		/**
		 * Grown by one slot for each added range, since most cells have none or one.
		 */
		public NamedRange[] rangeHookList;
		
		public ControlAnchor[] sparklines;
		
		public ControlAnchor[] pendingSparklines;
		
		public XmlElement formulaNode;
		
		public XmlElement valueNode;

		/**
		 * Bare cell with no content, used by the other constructors.
		 */
		private Cell(Row row, int column)
		{
			this.row = row;
			this.column = column;
		}
		
		public final CellRange.CellPoint address()
		{
			return new CellRange.CellPoint(row.index, column);
		}
		
		/**
		 * Creates a cell at the given column copying the basic data of another cell
		 * @param row
		 * @param column
		 * @param source
		 */
		public Cell( Row row, int column, Cell source)
		{
			this(row, column);
			
			if (source == null) return;
			cellType = source.cellType;
			styleId = source.styleId;
			element = source.element;
			sharedValue = source.sharedValue;
			sharedIndex = source.sharedIndex;
			// The formula node is cloned only when cloneFormula is set, as in copyCell; everything
			// else is shared with the source.
			formulaNode = source.formulaNode != null && source.cloneFormula ? new XmlElement(source.formulaNode) : source.formulaNode;
			cloneFormula = source.cloneFormula;
			valueNode = source.valueNode;
			extraAttributes = source.extraAttributes;
			extraChildren = source.extraChildren;
		}

		/**
		 * Reads a cell element. nextColumn is the fallback column when no reference attribute is
		 * present, and digits tells how many trailing characters of the reference are the row
		 * number.
		 */
		public Cell(Row row, XmlElement node, int nextColumn, int digits)
		{
			this.row = row;
			this.column = nextColumn;
			
			for (XmlElement.XmlAttribute a : node.getAttributes())
			{
				InternedKey key = a.name;
				String value = a.getValue2();
				if (SpreadsheetTags.cellRef.equals(key))
				{
					// The letters are the reference minus its trailing row digits, e.g. "AB345"
					// with 3 digits converts "AB".
					this.column = CellRange.lettersToIndex(value, value.length() - digits);
				}
				else if (SpreadsheetTags.cellType.equals(key)) this.cellType = value;
				else if (SpreadsheetTags.style.equals(key)) this.styleId = value;
				else { if (extraAttributes == null) extraAttributes = new ArrayList<>(2); extraAttributes.add(a); }
			}
			// Each recognised child goes to the field the writer emits it from: formulaNode first,
			// then valueNode or, when that is null, the shared index, sharedValue or element;
			// other children are kept in extraChildren and written last.
			for (XmlElement child = node.getFirstChild(); child != null; child = child.getNextSibling())
			{
				InternedKey key = child.name;
				if (SpreadsheetTags.value.equals(key)) this.element = child;
				else if (SpreadsheetTags.formula.equals(key)) this.valueNode = child;
				else if (SpreadsheetTags.inlineString.equals(key)) this.formulaNode = child;
				else { if (extraChildren == null) extraChildren = new ArrayList<>(2); extraChildren.add(child); }
			}
		}
		
     	@Override
    	public final String toString()
    	{
    		return new StringBuilder().append("Cell ").append(CellRange.columnName(column)).append(row.index).toString();
    	}
     	
		/**
		 * The relationship is looked up only when the element has a relationship id. isRangeOrigin
		 * becomes the Hyperlink's external flag, which makes the writer look up the range's
		 * current extent.
		 */
		public final void addHyperlink(XmlElement link, boolean isRangeOrigin)
		{
			if (hyperlinks == null) hyperlinks = new ArrayList<>(1);
			String ref = link.getAttributeValue(XmlUtils.relationshipId);
			SheetWriter parts = row.sheet;
			XmlElement relationship = (ref.length() > 0) ? parts.workbook.pkg.findRelationship(parts.part, ref) : null;
			hyperlinks.add(new Hyperlink(this, link, relationship, isRangeOrigin));
		}

		public final void addDrawingAnchor(SheetTemplater.Section section)
		{
			if (drawingAnchors == null) drawingAnchors = new ArrayList<>(1);
			drawingAnchors.add(section);
		}

		/**
		 * Copies the array one element larger each time, which is cheap because a cell has few
		 * ranges.
		 */
		public final void addRangeHook(NamedRange hook)
		{
			rangeHookList = rangeHookList == null ? new NamedRange[1] : Arrays.copyOf(rangeHookList, rangeHookList.length + 1);
			rangeHookList[rangeHookList.length - 1] = hook;
		}
		
		public final String refString()
		{
			return CellRange.columnName(column) + row.index;
		}

		/**
		 * Moves this cell into the target row at the same column and moves its data links,
		 * drawings and validations by the row distance.
		 */
		final void moveTo( Row targetRow,  CellRange range)
		{
			int delta = targetRow.index - row.index;
			row.cells.remove(this);
			Cell targetCell = targetRow.getOrCreateCell(this.column);
			// getOrCreateCell finds or makes the slot at this column in sorted position, and this
			// cell then takes that slot, replacing any cell already there.
			targetRow.cells.set(targetRow.cells.indexOf(targetCell), this);
			row = targetRow;
			if (dataLinks != null) for (SheetTableWriter.RowEntry entry : dataLinks) entry.shift(delta, 0);
			if (drawingAnchors != null) for (SheetTemplater.Section section : drawingAnchors) section.shift(range, delta, 0);
			if (validations != null) for (DataValidationWriter validation : validations) validation.onInsert(delta);
		}
	}
    
    /**
     * Ties a hyperlink element to its cell and to the package relationship it uses, if any.
     */
    public final static class Hyperlink
    {
        private final Cell cell;
        public final XmlElement relationship;
        public final String target;
        
        public final boolean external;
        public final XmlElement element;

		public Hyperlink(Cell cell,  XmlElement element,  XmlElement relationship, boolean external)
		{
			this.cell = cell;
			this.element = element;
			// target is the relationship id, used to remove or re-target the relationship; without
			// a relationship it is null.
			this.target = relationship != null ? relationship.getAttributeValue(OpcPackage.idAttribute) : null;
			this.relationship = relationship;
			this.external = external;
		}
		
		/**
		 * Encodes the location as a URI and points this hyperlink's package relationship at it.
		 */
		public final void updateLocation(String location)
		{
			final SheetWriter sheet = cell.row.sheet;
			String encoded = XmlUtils.encodeUri(location, sheet.scratch);
			sheet.workbook.pkg.setRelationshipTarget(sheet.part, this.target, encoded);
		}
	}
  }
