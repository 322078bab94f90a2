/*
 * Clears one template tag by name with empty text, once for each name a foreach hands in.
 */
package hr.fenroria.templater;

/*
 * Simple helper class that erases keys from given template.
 */
final class KeyBlanker extends AbstractFunction<String, Object> implements Mapper {
   @Override
	public Object apply(String name) {
      // The clear result is returned only to satisfy the function signature.
      return TemplaterOps.clear(this.templater, name, "");
	}

	private final ITemplater templater;

	public KeyBlanker(ITemplater templater) {
		this.templater = templater;
	}
}
