/*
 * Singleton created at class load holding one empty element list, shared as the chain of every
 * non-repeat ElementWrapper.
 */
package hr.fenroria.templater;

import java.util.LinkedList;

import org.w3c.dom.Element;

final class EmptyElementList {
	final LinkedList<Element> elements;
	public static EmptyElementList instance;
	private EmptyElementList() {
		instance = this;
		elements = new LinkedList<Element>();
	}
	static {
		new EmptyElementList();
	}
}
