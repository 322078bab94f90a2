/*
 * Chooses a templating engine for an input stream by its file extension and pairs it with the
 * routine that produces the output. Word, spreadsheet and presentation packages are first parsed
 * by parseDocument into an OpcPackage. Each is then wrapped in a format-specific templater whose
 * state is handed to the package writer, together with a callback passed to that writer. Plain
 * text and XML streams go straight to their own templaters. All engines share the placeholder
 * pattern, buffer size, flags and template invokers held in the final fields, so one instance
 * serves many open calls.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

final class FileTypeTemplater implements ExtensionHandler {
	private final Invoker[] templates;
	private final Pattern placeholderPattern;
	private final int bufferSize;
	private final int flags;
	private final DocumentBuilderFactory documentBuilderFactory;
	private final TransformerFactory transformerFactory;
	private final XMLInputFactory xmlInputFactory;
	private final XMLOutputFactory xmlOutputFactory;
	private final Function<Document, ImageInfo> imageInfoFunction;
	private final Map<String, EncoderOptions> partsByName;
	private final DefaultEditorConfiguration options;
	private final Map.Entry<X509Certificate, PrivateKey> signingKey;
	private final Placement settings;
	private final boolean streaming;
	private final LicenseStatus config;

	/**
	 * licenseVerifier must not be null because its licenseCheck is read here; configuration may be
	 * null, which turns off both streaming and debug logging.
	 */
	FileTypeTemplater(LicenseVerifier licenseVerifier, DefaultEditorConfiguration configuration, Invoker[] templates, Pattern placeholderPattern, int bufferSize, int flags, DocumentBuilderFactory documentBuilderFactory, TransformerFactory transformerFactory, XMLInputFactory xmlInputFactory, XMLOutputFactory xmlOutputFactory, Function<Document, ImageInfo> imageInfoFunction, Map<String, EncoderOptions> partsByName, Map.Entry<X509Certificate, PrivateKey> signingKey, Placement settings) {
		this.options = configuration;
		this.templates = templates;
		this.placeholderPattern = placeholderPattern;
		this.bufferSize = bufferSize;
		this.flags = flags;
		this.documentBuilderFactory = documentBuilderFactory;
		this.transformerFactory = transformerFactory;
		this.xmlInputFactory = xmlInputFactory;
		this.xmlOutputFactory = xmlOutputFactory;
		this.imageInfoFunction = imageInfoFunction;
		this.partsByName = partsByName;
		this.signingKey = signingKey;
		this.settings = settings;
		this.config = licenseVerifier.licenseCheck;
		// Fixed once per instance: true only when a configuration exists, has strict or debug set,
		// and the license status reports licensed; isLicensed is not called otherwise because &&
		// short-circuits.
		this.streaming = configuration != null && (configuration.strict || configuration.debug) && config.isLicensed();
	}

	private OpcPackage.PackageHandle parseDocument(InputStream stream, DocumentFactory.CancellationToken token) throws IOException {
		// The never-taken throws below make the catch clause legal, since Java rejects catching a
		// checked exception the try body cannot throw; any that escape are wrapped in an unchecked
		// RuntimeException.
		try {
			// the parser may raise these checked exceptions without declaring them
			if (false) {
				throw (ParserConfigurationException) null;
			}
			if (false) {
				throw (SAXException) null;
			}
			if (false) {
				throw (XMLStreamException) null;
			}
			// Logging follows the debug option, and the signing flag is set whenever a signing key
			// was supplied.
			boolean log = this.options != null && this.options.debug;
			boolean realValue = this.signingKey != null;
			return OpcPackage.open(stream, streaming, log, realValue,
					token, config, documentBuilderFactory, transformerFactory, xmlInputFactory, xmlOutputFactory);
		} catch (ParserConfigurationException | SAXException | XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final HandlerResult open(InputStream stream, Supplier<OutputStream> supplier, String extension, DocumentFactory.CancellationToken token) throws IOException {
		// A null extension yields null, the same as an unrecognised one.
		if (extension == null) return null;
		// Strips one leading dot and lower-cases with the root locale so matching does not depend
		// on the default locale; for example ".DOCM" becomes "docm" and takes the Word branch.
		final String extLower = (extension.startsWith(".") ? extension.substring(1) : extension).toLowerCase(Locale.ROOT);
		if ("docx".equals(extLower) || "docm".equals(extLower)) {
			OpcPackage.PackageHandle packageHandle = parseDocument(stream, token);
			// A recorder is only created when the parsed package carries a log; otherwise the
			// shared no-op recorder is used.
			final Recorder recorder = packageHandle.log != null ? packageHandle.log.newRecorder() : TemplateLog.noOpRecorder;
			DocumentTemplater dt = new DocumentTemplater(packageHandle.pkg, templates, placeholderPattern, bufferSize, flags, imageInfoFunction, partsByName, recorder);
			// The writer is built from state read off the finished templater, its field tags and
			// link references, and gets dt::setSource as its callback.
			return new HandlerResult(dt, packageHandle.pkg.writerFor(packageHandle.log, options, packageHandle.sourceBytes, dt.docx.documentPart.path, dt.docx.customXmlPartName, signingKey, supplier, dt::setSource));
		} else if ("xlsx".equals(extLower) || "xlsm".equals(extLower)) {
			OpcPackage.PackageHandle packageHandle = parseDocument(stream, token);
			final Recorder recorder = packageHandle.log != null ? packageHandle.log.newRecorder() : TemplateLog.noOpRecorder;
			// Unlike the other package engines, the spreadsheet templater is also told whether a
			// signing key exists and receives the placement settings.
			SpreadsheetTemplater st = new SpreadsheetTemplater(packageHandle.pkg, templates, placeholderPattern, bufferSize, flags, imageInfoFunction, partsByName, recorder, signingKey != null, settings);
			return new HandlerResult(st, packageHandle.pkg.writerFor(packageHandle.log, options, packageHandle.sourceBytes, st.book.context.workbookPart.path, st.book.rootName, signingKey, supplier, st::finish));
		} else if ("pptx".equals(extLower) || "pptm".equals(extLower)) {
			OpcPackage.PackageHandle packageHandle = parseDocument(stream, token);
			final Recorder recorder = packageHandle.log != null ? packageHandle.log.newRecorder() : TemplateLog.noOpRecorder;
			SlideTemplater pt = new SlideTemplater(packageHandle.pkg, templates, placeholderPattern, bufferSize, flags, imageInfoFunction, partsByName, recorder);
			// The presentation callback works in a fixed order: it rewrites table merge markers,
			// then flushes the deck's charts, then adds the licence message, if any.
			return new HandlerResult(pt, packageHandle.pkg.writerFor(packageHandle.log, options, packageHandle.sourceBytes, pt.deck.presentationPart.path, pt.deck.customXmlPartName, signingKey, supplier, pending -> {
				ReplaceContext deck = pt.deck;
				// turn hMerge/vMerge cell markers into gridSpan/rowSpan on the first cell of each merge
				tables:
				for (XmlElement rootNode : deck.rootNodes) {
					// Only root nodes with a table grid child are treated as tables, and the
					// grid's child count fixes the column count.
					XmlElement grid, table = rootNode;
					if ((grid = table.getChild(OoxmlTags.tableGrid)) != null) {
						int columnCount = grid.getChildren().size();
						ArrayList<XmlElement> rows = table.getChildrenNamed(OoxmlTags.tableRow);
						// rawCells indexes cells by row and column so the vertical pass can reach
						// the starting cell in an earlier row.
						XmlElement[][] rawCells = new XmlElement[rows.size()][columnCount];
						for (int rowIndex = 0; rowIndex < rows.size(); ++rowIndex) {
							ArrayList<XmlElement> cells = rows.get(rowIndex).getChildrenNamed(OoxmlTags.tableCell);
							// a row wider than the grid leaves the whole table untouched
							if (cells.size() > columnCount) {
								continue tables;
							}
							if (cells.size() < columnCount) {
								// pad short rows with copies of their last cell
								XmlElement lastCell = cells.get(cells.size() - 1);
								// For example, a four-column grid with a two-cell row gets two
								// copies, each inserted after the previous one so they stay in
								// order.
								for (int colIndex = columnCount - cells.size(); colIndex > 0; --colIndex) {
									XmlElement copy = new XmlElement(lastCell);
									lastCell.insertAfter(copy);
									lastCell = copy;
									cells.add(copy);
								}
							}
							XmlElement[] rowArray = rawCells[rowIndex];
							for (int colIndex = 0; colIndex < cells.size(); ++colIndex) {
								rowArray[colIndex] = cells.get(colIndex);
							}
						}
						// verticalStart keeps, per column, the row where the current vertical run
						// began; it carries across rows and is reset to null at any cell without
						// vMerge.
						Integer[] verticalStart = new Integer[columnCount];
						for (int rowIndex = 0; rowIndex < rows.size(); ++rowIndex) {
							Integer horizontalStart = null;
							XmlElement[] row = rawCells[rowIndex];
							for (int colIndex = 0; colIndex < columnCount; ++colIndex) {
								Integer currentVStart = verticalStart[colIndex];
								XmlElement cell = row[colIndex];
								String gridSpan = cell.getAttributeValue(OoxmlTags.hMergeAttr);
								String rowSpan = cell.getAttributeValue(OoxmlTags.vMergeAttr);
								if (XmlUtils.isTrueValue(gridSpan)) {
									cell.removeAttribute(OoxmlTags.hMergeAttr);
									// Trace for cells A, B(hMerge), C(hMerge): at B the start
									// becomes column 0 and A gets gridSpan 2, and at C A is
									// updated to gridSpan 3. A marker in column 0 starts the run
									// at itself and sets no span.
									if (horizontalStart == null) horizontalStart = colIndex == 0 ? 0 : colIndex - 1;
									if (colIndex > horizontalStart) {
										row[horizontalStart].setAttribute(OoxmlTags.gridSpanAttr, Integer.toString(colIndex - horizontalStart + 1));
									}
								} else {
									horizontalStart = null;
								}
								if (XmlUtils.isTrueValue(rowSpan)) {
									cell.removeAttribute(OoxmlTags.vMergeAttr);
									// Mirrors the horizontal pass by row: vMerge on rows 1 and 2
									// of a column gives that column's row-0 cell rowSpan 3, and
									// the markers are removed from the merged cells.
									if (currentVStart == null) currentVStart = rowIndex == 0 ? 0 : rowIndex - 1;
									if (rowIndex > currentVStart) {
										rawCells[currentVStart][colIndex].setAttribute(OoxmlTags.rowSpanAttr, Integer.toString(rowIndex - currentVStart + 1));
									}
								} else {
									currentVStart = null;
								}
								verticalStart[colIndex] = currentVStart;
							}
						}
					}
				}
				try {
					// Runtime exceptions from the flush pass through unchanged; checked ones are
					// wrapped in RuntimeException so the lambda throws nothing checked.
					deck.chartBinder.flushAll(true);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// A non-empty licence message is added to the deck's first slide.
				if (!pending.isEmpty()) {
					ReplaceContext.applyPending(deck.entries, deck.presentationPart, pending);
				}
			}));
		} else if ("csv".equals(extLower) || "txt".equals(extLower)) {
			// csv and txt are read with the platform default charset, so the same file can
			// template differently on hosts with different defaults; the utf8 extension below
			// forces UTF-8.
			TemplaterImpl st = new TemplaterImpl(stream, supplier, Charset.defaultCharset(), templates, placeholderPattern, token, bufferSize, flags, TemplateLog.noOpRecorder);
			// The finishing step only renders the text templater and ignores its context argument.
			return new HandlerResult(st, (context) -> st.render());
		} else if ("utf8".equals(extLower)) {
			TemplaterImpl st = new TemplaterImpl(stream, supplier, StandardCharsets.UTF_8, templates, placeholderPattern, token, bufferSize, flags, TemplateLog.noOpRecorder);
			return new HandlerResult(st, (context) -> st.render());
		} else if ("xml".equals(extLower)) {
			try {
				if (false) {
					throw (ParserConfigurationException) null;
				}
				if (false) {
					throw (SAXException) null;
				}
				if (false) {
					throw (XMLStreamException) null;
				}
				// The XML templater reuses the shared StAX factories and license status, and its
				// output is completed by finishOutput.
				XmlTemplater st = new XmlTemplater(stream, supplier, templates, placeholderPattern, token, bufferSize, flags, false, TemplateLog.noOpRecorder, config, xmlInputFactory, xmlOutputFactory);
				return new HandlerResult(st, (context) -> st.finishOutput());
			} catch (ParserConfigurationException | SAXException | XMLStreamException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Any other extension, such as "doc", also yields null rather than an error.
			return null;
		}
	}
}
