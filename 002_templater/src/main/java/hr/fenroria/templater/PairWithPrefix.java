/*
 * Pairs a sheet with the prefix of the AliasLookup entry's reference text, giving the (sheet,
 * label) tuples that CreateReference consumes.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class PairWithPrefix extends AbstractFunction1<TemplateSource, Tuple2<TemplateSource, String>> implements Serializable {
  private final AliasLookup source;

  public final Tuple2<TemplateSource, String> apply(TemplateSource sheet) {
    // text of the reference before its last '!'
    String prefix = ((String)this.source.entry._2()).substring(0, ((String)this.source.entry._2()).lastIndexOf(33));
    return new Tuple2(sheet, prefix);
  }

  public PairWithPrefix(AliasLookup source) {
    this.source = source;
  }
}
