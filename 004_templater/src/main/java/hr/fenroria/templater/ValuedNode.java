/*
 * `ElementWrapper` that reports a fixed node name instead of the wrapped element's and carries an
 * arbitrary typed value. `ElementContext` keeps the value when it is a `ChartDataBinder`.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class ValuedNode<T> extends ElementWrapper {
  private final String name;
  final T value;

  @Override
  public final String getNodeName() {
    return this.name;
  }

  public ValuedNode(Element element, String name, String prefix, Transformer2<String, UnitValue> transformation, StreamFactory<UnitValue> stream, T value) {
    super(element, prefix, transformation, stream);
    this.name = name;
    this.value = value;
  }
}
