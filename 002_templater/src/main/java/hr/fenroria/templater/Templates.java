/*
 * Creates one shared instance when the class loads and keeps in it ordered sets of elements and
 * sheets, an element-order helper, an empty argument array and an empty-list factory. The static
 * findCommonAncestor searches template items for an sdt element that every item's resolved name
 * list shares.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Some;
import scala.collection.mutable.LinkedHashSet;

final class Templates {

    private Templates() {
        // The constructor publishes itself here, so the static initializer need not keep the new
        // object.
        instance = this;
        elements = new LinkedHashSet<Element>();
        fragments = new LinkedHashSet<TemplateSheet>();
        helper = new TemplateScanner.ElementOrder();
        emptyArgs = new Some<String[]>(new String[0]);
        listFactory = new EmptyListFactory();
    }

    static {
        new Templates();
    }

    // Walks the first item's elements from the end and returns the first sdt element contained in every item's elements.
    public static Element findCommonAncestor(ArrayList<TemplateItem> list) {
        ArrayList nodes;
        // The list must hold at least one item; an empty list throws at get(0).
        int i = (nodes = list.get(0).node.resolvedNames).size() - 1;
        ElementUtil elementUtil = ElementUtil.INSTANCE;
        Element element = null;
        while (true) {
            ElementUtil loopUtil = ElementUtil.INSTANCE;
            // The loop stops once a match is stored or the index drops below zero, so walking
            // backward makes the sdt nearest the end of the first list win.
            if (!ElementUtil.isAbsent(element) || i < 0)
                return element;

            Element element1 = (Element) nodes.get(i);
            i--;
            String nodeName = element1.getNodeName();
            String sdt = WordXmlNames.instance.sdt;
            if (nodeName != null && nodeName.equals(sdt)) {
                boolean found = true;
                int j = 1;
                // Tests every other item from index 1; with a single item found stays true, so the
                // first sdt met is returned.
                for (; found && j < list.size(); found = list.get(j).node.resolvedNames.contains(element1), j++);
                if (found) {
                    ElementUtil matchUtil = ElementUtil.INSTANCE;
                    element = ElementUtil.identity(element1);
                }
            }
        }
    }

    public static Templates instance;
    final LinkedHashSet<Element> elements;
    final LinkedHashSet<TemplateSheet> fragments;
    final TemplateScanner.ElementOrder helper;
    final Some<String[]> emptyArgs;
    final Function0<ArrayList<TemplateItem>> listFactory;
}
