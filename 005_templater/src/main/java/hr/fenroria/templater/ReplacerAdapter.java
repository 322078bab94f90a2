package hr.fenroria.templater;

import scala.runtime.AbstractFunction1;

/**
 * Adapts a low-level replacer to a Scala function, so each apply returns whatever replace produces
 * for the structured value.
 */
final class ReplacerAdapter extends AbstractFunction1<Object, Object> {

	private IDocumentFactoryBuilder.ILowLevelReplacer replacer;

	ReplacerAdapter(IDocumentFactoryBuilder.ILowLevelReplacer replacer) {
		this.replacer = replacer;
	}

	@Override
	public Object apply(Object structuredValue) {
		return this.replacer.replace(structuredValue);
	}
}
