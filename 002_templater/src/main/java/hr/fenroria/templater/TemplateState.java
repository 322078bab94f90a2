/*
 * Holds the shared state for the templater in a single instance that the static initializer
 * creates when the class loads. That state is two insertion-ordered sets (elements and sources),
 * an ElementOrdering, a reusable empty-argument Some, and a factory for new Node3 lists.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Function0;
import scala.Some;
import scala.collection.mutable.LinkedHashSet;
import scala.runtime.AbstractFunction0;

final class TemplateState {
  public static TemplateState instance;
  final LinkedHashSet<Element> elements;
  final LinkedHashSet<TemplateSheet> sources;
  final TemplateProcessor.ElementOrdering parseOptions;
  final Some<String[]> emptyArgs;
  final Function0<ArrayList<Node3>> listFactory;

  static {
    // The constructor assigns itself to instance, so this bare construction is enough to fill the
    // static field.
    new TemplateState();
  }

  private TemplateState() {
    instance = this;
    elements = new LinkedHashSet();
    sources = new LinkedHashSet();
    parseOptions = new TemplateProcessor.ElementOrdering();
    emptyArgs = new Some(new String[0]);
    // Each apply returns a new ArrayList, so callers never share one list.
    listFactory = new AbstractFunction0<ArrayList<Node3>>() {
      public final ArrayList<Node3> apply() {
        return new ArrayList<Node3>();
      }
    };
  }
}
