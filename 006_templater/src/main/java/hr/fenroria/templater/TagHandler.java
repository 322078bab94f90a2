/*
 * Callback that handles one tag, given its Templater, an array of keys and a token.
 */
package hr.fenroria.templater;

interface TagHandler {
	void process(String tag, Templater template, String[] actualKeys, Object token);
}
