/*
 * For one shape element, finds the related elements and decides the names the shape is bound
 * under. The constructor does all the work. It takes a ChartDataBinder from the node's value,
 * finds the graphicData, chartFrame and chartNode elements that follow, decides isSlideChart from
 * the paragraph properties, and picks targetNames.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Collections;

final class ShapeContext {

	public enum PartKind {
		Slide, Notes
	}

	public final XmlElement shape;
	public final ArrayList<XmlElement> ancestors;
	public final boolean usesDefault;

	public final XmlElement chartFrame;
	public final boolean isSlideChart;

	public final XmlElement graphicData;

	public final XmlElement chartNode;
	public final String[] targetNames;
	public final PartKind kind;
	public final ChartDataBinder chartBinder;
	public final XmlElement fourthAncestor;

	public ShapeContext(XmlElement shape, String[] targetNames, ForwardingTemplateNode t, PartKind kind) {
		this.shape = shape;
		this.kind = kind;

		ValueNode v = t instanceof ValueNode ? (ValueNode) t : null;
		Object vo = v != null ? v.value : null;
		chartBinder = vo instanceof ChartDataBinder ? (ChartDataBinder) vo : null;

		this.ancestors = shape.getAncestors();
		// The list is reversed before fourthAncestor reads index 3; fourthAncestor is null when
		// there are fewer than four ancestors.
		Collections.reverse(ancestors);

		this.graphicData = XmlUtils.findFollowing(shape, OoxmlTags.drawingParagraph);
		chartFrame = XmlUtils.findFollowing(shape, OoxmlTags.tableRow);
		chartNode = chartFrame == null ? null : XmlUtils.findFollowing(chartFrame, OoxmlTags.table);

		boolean hasChart = false;
		// isSlideChart can be true only when there is no chartFrame and graphicData sits under
		// txBody. On slides, the element above txBody must match OoxmlTags.slide, and the
		// paragraph must either carry a bullet, or have no noBullet in either properties element
		// and sit in a placeholder of empty or body type. In notes, a bullet alone decides.
		if (chartFrame == null && graphicData != null && OoxmlTags.txBody.equals(graphicData.parent.name)) {
			XmlElement par = graphicData.getChild(OoxmlTags.paragraphProps);

			if (kind == ShapeContext.PartKind.Slide) {

				XmlElement spNode = graphicData.parent.parent;
				XmlElement nvSpPr = spNode.getChild(OoxmlTags.slideNvSpPr);
				XmlElement nvPr = nvSpPr != null ? nvSpPr.getChild(OoxmlTags.nvPr) : null;
				XmlElement phPlaceholder = nvPr != null ? nvPr.getChild(OoxmlTags.placeholderPh) : null;
				String phType = phPlaceholder != null ? phPlaceholder.getAttributeValue(OoxmlTags.typeAttr) : "";
				XmlElement spPr = graphicData.parent.getChild(OoxmlTags.paragraphProps);
				if (spPr != null)
					XmlUtils.parseDecimal(spPr.getAttributeValue(OoxmlTags.levelAttr));

				boolean hasTitle = hasTitleRef(par) || hasTitleRef(spPr);

				boolean hasSlideRef = hasChartRef(par);
				// marked paragraphs, or unmarked ones inside a body placeholder
				hasChart = OoxmlTags.slide.equals(spNode.name)
						&& (hasSlideRef || (!hasTitle && phPlaceholder != null
								&& (phType.isEmpty() || "body".equals(phType))));
			} else {
				hasChart = hasChartRef(par);
			}
		}
		isSlideChart = hasChart;

		this.fourthAncestor = ancestors.size() > 3 ? ancestors.get(3) : null;

		// The names are chosen in this order: explicit names, the key of a node with a value, the
		// chartFrame identity, then the graphicData identity when isSlideChart holds, and
		// otherwise an empty array. usesDefault records that no names were passed.
		if (targetNames != null)
			this.targetNames = targetNames;
		else
			// a value attached to the node takes precedence
			if (vo != null)
				this.targetNames = new String[] { XmlUtils.identityKey(t) };
			else if (chartFrame != null)
				this.targetNames = new String[] { XmlUtils.identityKey(chartFrame) };
			else if (hasChart)
				this.targetNames = new String[] { XmlUtils.identityKey(graphicData) };
			else
				this.targetNames = NO_NAMES;

		this.usesDefault = targetNames == null;
	}

	private static final String[] NO_NAMES = new String[0];
	
	/**
	 * A noBullet child marks a title paragraph.
	 */
	private static boolean hasTitleRef(XmlElement par) {
		return par != null && par.getChild(OoxmlTags.noBullet) != null;
	}

	/**
	 * Either a character bullet or an auto-number bullet counts.
	 */
	private static boolean hasChartRef(XmlElement par) {
		return par != null && (par.getChild(OoxmlTags.charBullet) != null
				|| par.getChild(OoxmlTags.autoNumBullet) != null);
	}
}
