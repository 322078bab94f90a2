/*
 * Singleton ValueSource whose createMapper pairs a fresh Accumulator with a String-to-Text2 lambda
 * in a P2Closure; emptyText returns one shared empty Text2.
 */
package hr.fenroria.templater;

import java.io.Serializable;

final class TextValueFactory implements ValueSource<Object, Text2>, Serializable {

	public static final TextValueFactory INSTANCE = new TextValueFactory();

	private static final Text2 EMPTY_TEXT = new Text2("");

	public static Text2 emptyText() {
		return EMPTY_TEXT;
	}

	@Override
	public final Pipeline<Object, Text2> createMapper() {
		Accumulator accumulator = new Accumulator();
		// The intersection cast makes the lambda serializable along with the closure.
		Mapper<String, Text2> textMapper = (Mapper<String, Text2> & Serializable) s -> new Text2(s);
		return new P2Closure(accumulator, textMapper);
	}

	private TextValueFactory() {
	}
}
