package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Predicate that keeps sources whose label, read through DocumentLabels from the source's
 * identity, equals the given name, with two nulls counting as equal.
 */
final class NameMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
	public NameMatcher(String name) {
		this.name = name;
	}

	@Override
	public Object apply(DocumentSource source) {
		final String label = DocumentLabels.labelOf(DocxXmlUtils.identity(source));
		return BoxesRunTime.boxToBoolean(label == null ? name == null : label.equals(name));
	}

	private final String name;
}
