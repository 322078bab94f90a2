/*
 * Keeps one ChartDataBinder per chart relationship and one StreamingRenderer per embedded workbook
 * path, so charts that reach the same workbook share a renderer. bindChart follows the chart
 * relationship and then its externalData relationship to build both. rebindCharts copies bound
 * chart parts, their workbooks and related chart parts for the chart elements it is given, and
 * registers renderers for the copies. flushAll flushes every binder and then renders every
 * renderer.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import hr.fenroria.templater.TemplateRenderer.StreamingRenderer;
import hr.fenroria.templater.XmlElement.XmlAttribute;

final class ChartPartRegistry {

	private final String basePath;
	private final Pattern pattern;
	private final int rowLimit, colLimit;
	private final Map<String, EncoderOptions> templates;
	private final OpcPackage packages;
	private final Function<Document, ImageInfo> imageReader;
	private final Invoker[] formatters;
	public final HashMap<RelationKey, ChartDataBinder> bindings = new HashMap<>();
	/**
	 * Maps a chart relationship to the resolved path of its embedded workbook; that path is the
	 * key into caches.
	 */
	private final HashMap<RelationKey, String> relationTargets = new HashMap<>();
	private final HashMap<String, StreamingRenderer> caches = new HashMap<>();

	public ChartPartRegistry(String basePath, OpcPackage packages, Invoker[] formatters, Pattern pattern,
			int rowLimit, int colLimit, Function<Document, ImageInfo> imageReader,
			Map<String, EncoderOptions> templates) {
		this.basePath = basePath;
		this.packages = packages;
		this.formatters = formatters;
		this.pattern = pattern;
		this.rowLimit = rowLimit;
		this.colLimit = colLimit;
		this.imageReader = imageReader;
		this.templates = templates;
	}

	/**
	 * Returns null when the chart has no relationship id, when the relationship or chart part is
	 * missing, or when the chart has no externalData element. A workbook already resolved for the
	 * same part and id reuses its renderer. Otherwise the externalData relationship is resolved,
	 * and a renderer is created only once per workbook path. Each call registers a new binder
	 * under the key, replacing any earlier one.
	 */
	public final ChartDataBinder bindChart(XmlElement chart, DocumentEntry currentPart) {
		String chartRId = chart.getAttributeValue(XmlUtils.relationshipId);
		if (chartRId.isEmpty())
			return null;

		XmlElement rel = packages.findRelationship(currentPart, chartRId);
		if (rel == null)
			return null;

		String target = XmlUtils.resolveRelativePath(currentPart.path, rel.getAttributeValue(OpcPackage.targetAttribute));
		DocumentEntry chartPart = packages.getPart(target, false);
		if (chartPart == null)
			return null;
		InternedKey externalDataName = InternedKey.of("externalData", chartPart.getTree().name.namespace);
		XmlElement externalData = XmlUtils.findFirst(chartPart.getTree().findDescendants(externalDataName),
				(y) -> true);
		if (externalData == null)
			return null;

		RelationKey p = new RelationKey(currentPart, chartRId);

		String where = relationTargets.get(p);
		StreamingRenderer cache = where == null ? null : caches.get(where);
		if (cache == null && externalData.hasAttribute(XmlUtils.relationshipId)) {
			// resolve the embedded workbook through the externalData relationship
			String chartXId = externalData.getAttributeValue(XmlUtils.relationshipId);
			XmlElement chartData = packages.findRelationship(chartPart, chartXId);
			if (chartData == null)
				return null;

			where = XmlUtils.resolveRelativePath(chartPart.path, chartData.getAttributeValue(OpcPackage.targetAttribute));
			relationTargets.put(p, where);

			cache = caches.get(where);
			if (cache == null) {
				DocumentEntry partExternal = packages.getPart(where, true);
				cache = new StreamingRenderer(chart, partExternal, formatters, pattern, rowLimit, colLimit, packages,
						imageReader, templates);
				caches.put(where, cache);
			}
		}

		if (cache == null) {
			return null;
		}

		ChartDataBinder chartBinder = new ChartDataBinder(chart, chartPart, cache.engine);
		bindings.put(p, chartBinder);

		return chartBinder;
	}

	/**
	 * For each chart element in result that has a relationship id and a bound binder, copies the
	 * binder's chart part into basePath/charts and points the element at the copy. When the
	 * element stays in the current part it gets a new relationship; otherwise the existing one is
	 * retargeted. The embedded workbook is copied into basePath/embeddings and gets its own
	 * renderer.
	 */
	public final void rebindCharts(ArrayList<XmlElement> result, DocumentEntry currentPart, DocumentEntry targetPart) {

		for (XmlElement r : XmlUtils.collectWithNames(result, ChartSeriesTemplate.chartRootNames)) {
			XmlElement chart = r;
			XmlAttribute partId = r.getAttribute(XmlUtils.relationshipId);
			if (partId == null)
				continue;

			RelationKey p = new RelationKey(currentPart, partId.getValue2());
			ChartDataBinder chartBinder = bindings.get(p);
			if (chartBinder == null)
				continue;

			XmlElement rel = packages.findRelationship(currentPart, partId.getValue2());
			if (rel == null)
				throw new IllegalArgumentException("Unable to find relation: " + partId.name);

			DocumentEntry chartPart = packages.copyPart(basePath + "/charts", "chart",
					"application/vnd.openxmlformats-officedocument.drawingml.chart+xml", chartBinder.chartPart);

			if (currentPart == targetPart) {
				String chartRelId = packages.addRelationship(targetPart.path,
						rel.getAttributeValue(OpcPackage.typeAttribute), chartPart);
				chart.setAttribute(XmlUtils.relationshipId, chartRelId);
				partId.setValue(chartRelId);
			} else {
				packages.setRelationshipTarget(targetPart, partId.getValue2(), "/" + chartPart.path);
			}

			String partName = relationTargets.get(p);
			StreamingRenderer sr = caches.get(partName);
			DocumentEntry chartCache = packages.copyPart(basePath + "/embeddings", "Excel",
					"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", sr.entry);

			// cacheExt is the workbook's file name with its leading '/', lowercased. A chart
			// relationship whose target ends in .xlsx and in that name is pointed at the workbook
			// copy. Every .xml target is duplicated from the part of the same name under
			// basePath/charts, keeping its content type, with the four-character .xml suffix
			// dropped from the new base name.
			int idx = sr.entry.path.lastIndexOf('/');
			String cacheExt = idx == -1 ? null : sr.entry.path.substring(idx).toLowerCase(Locale.ROOT);
			DocumentEntry cPart = packages.getRelsPart(chartPart.path);
			if (cPart != null) {
				// override part(s)
				for (XmlElement er : cPart.getTree().getChildren()) {
					String p2 = er.getAttributeValue(OpcPackage.targetAttribute).toLowerCase(Locale.ROOT);
					if (cacheExt != null && p2.endsWith(".xlsx") && p2.endsWith(cacheExt)) {
						er.setAttribute(OpcPackage.targetAttribute, '/' + chartCache.path);
					} else if (p2.endsWith(".xml")) {
						String name = Utils.getFileName(er.getAttributeValue(OpcPackage.targetAttribute));
						String nextCharth = basePath + "/charts/" + name;
						DocumentEntry baseChart = packages.getPart(nextCharth, true);

						OpcPackage.ContentTypeOverride contentType = packages.getOverride("/" + nextCharth);
						DocumentEntry nextChart = packages.copyPart(basePath + "/charts",
								name.substring(0, name.length() - 4), contentType.contentType, baseChart);
						er.setAttribute(OpcPackage.targetAttribute, '/' + nextChart.path);
					}
				}
			}

			// The copy is keyed by the new workbook part with the same id, and its renderer by
			// that part's path.
			relationTargets.put(new RelationKey(chartCache, partId.getValue2()), chartCache.path);
			StreamingRenderer cache = new StreamingRenderer(chart, chartCache, formatters, pattern, rowLimit, colLimit,
					packages, imageReader, templates);
			caches.put(chartCache.path, cache);
		}
	}

	/**
	 * Two keys are equal when they refer to the same DocumentEntry instance and have equal ids;
	 * hashing the id alone stays consistent with that.
	 */
	static final class RelationKey {
		private DocumentEntry part;
		private String relId;

		RelationKey(DocumentEntry part, String relId) {
			this.part = part;
			this.relId = relId;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof RelationKey))
				return false;
			RelationKey k = (RelationKey) obj;
			return part == k.part && relId.equals(k.relId);
		}

		@Override
		public final int hashCode() {
			return relId.hashCode();
		}
	}

	/**
	 * Every binder flushes before any renderer renders; with noData, each renderer renders with an
	 * empty string.
	 */
	public final void flushAll(boolean noData) {
		for (ChartDataBinder binder : bindings.values()) {
			binder.flush();
		}

		for (StreamingRenderer binder : caches.values()) {

			if (noData) {
				binder.render("");
				continue;
			}

			binder.render();
		}
	}
}
