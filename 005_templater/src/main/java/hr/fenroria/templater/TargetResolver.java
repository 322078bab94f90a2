/*
 * Callback applied to relationship elements of one package part: it resolves each relationship's
 * target to a part of the package and, when that part's root element has an itemID attribute,
 * records a PartBindings for the owning part under that itemID in the visitor's pageMap.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

final class TargetResolver extends AbstractFunction1<Element, Object> implements Serializable {
	private final DocxTemplate.PartElementVisitor targetHolder;
	private final DocumentSource owner;
	/**
	 * Target is resolved relative to the owner part's name before the lookup. The result is Unit
	 * when no part matches or its root lacks itemID, otherwise whatever pageMap.put returns.
	 */
	public final Object resolveTarget(Element rel) {
		String target = DocxXmlUtils.instance.resolveRelativePath(owner.name, rel.getAttribute("Target"));
		Object r0 = BoxedUnit.UNIT;
		Option<DocumentSource> source = targetHolder.this$0.opcPackage.parts.find(new PathMatcher(target));
		if (source instanceof Some) {
			Some<DocumentSource> ds = (Some<DocumentSource>)source;
			if (ds.x().getRootElement().hasAttribute(XmlNames2.instance.itemID)) {
				r0 = targetHolder.pageMap.put(ds.x().getRootElement().getAttribute(XmlNames2.instance.itemID), new DocxTemplate.PartBindings(owner));
			}
		}
		return r0;
	}
	@Override
	public final Object apply(Element rel) {
		return resolveTarget(rel);
	}
	/**
	 * Name test for the part lookup; a null path matches only parts whose name is null.
	 */
	public final class PathMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
		private final String path;
		@Override
		public final Object apply(DocumentSource t) {
			return BoxesRunTime.boxToBoolean(t.name != null ? t.name.equals(this.path) : this.path == null);
		}
		public PathMatcher(String path) {
			super();
			this.path = path;
			}
	}
	public TargetResolver(DocxTemplate.PartElementVisitor targetHolder, DocumentSource owner) {
		super();
			// A null visitor fails here at construction rather than on the first apply.
			if (targetHolder==null) throw new NullPointerException();
			this.targetHolder = targetHolder;
			this.owner = owner;
	}
}
