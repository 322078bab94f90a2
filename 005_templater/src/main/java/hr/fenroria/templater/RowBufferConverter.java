/*
 * Turns a buffer of (element, renderer) pairs into a Java list of just the renderers, in their
 * buffer order.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Serializable;
import scala.Tuple2;
import scala.collection.mutable.ArrayBuffer;
import scala.collection.mutable.ArrayBuffer$;
import scala.runtime.AbstractFunction1;

final class RowBufferConverter extends AbstractFunction1<ArrayBuffer<Tuple2<Element, ValueRenderer>>, ArrayList<ValueRenderer>> implements Serializable {
  @Override
  public final Object apply(final Object v1) {
    final ArrayBuffer buffer = (ArrayBuffer) v1;
    // SecondOfPair keeps only the renderer of each pair before bufferToList converts the result;
    // an empty buffer gives an empty list.
    return ArrayBufferConverter$.MODULE$.bufferToList(TextUtils$.MODULE$.asArrayBuffer((ArrayBuffer) buffer.map(new SecondOfPair(), ArrayBuffer$.MODULE$.canBuildFrom())));
  }
public RowBufferConverter() {}
}
