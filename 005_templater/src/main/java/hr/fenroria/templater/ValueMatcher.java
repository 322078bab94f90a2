package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;

/**
 * Predicate that keeps sources whose file name, taken from the source name by
 * DocxXmlUtils.fileName, equals the expected value, with two nulls counting as equal.
 */
final class ValueMatcher extends AbstractFunction1<DocumentSource, Object> implements Serializable {
	public ValueMatcher(String expectedValue) {
		this.expectedValue = expectedValue;
	}

	@Override
	public Object apply(DocumentSource source) {
		final String fileName = DocxXmlUtils.fileName(source.name);
		return BoxesRunTime.boxToBoolean(fileName == null ? expectedValue == null : fileName.equals(expectedValue));
	}

	private final String expectedValue;
}
