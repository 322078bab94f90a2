/*
 * Maps a cell address to column infos. With no ranges it returns the fallback; otherwise it names
 * every range containing the address in the builder's reused text, records those matches, and lets
 * the builder produce the result.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class RangeMatchFilter extends AbstractFunction1<String, ColumnInfo[]> implements Serializable {
  private final RangeTextBuilder.BuildState ctx;
  
  @Override
  public final ColumnInfo[] apply(String m) {
    RangeTextBuilder builder = this.ctx.builder;
    ColumnInfo[] allName = this.ctx.fallback;
    ColumnInfo[] all = this.ctx.ranges;
    if ((all.length) == 0) {
      return allName;
    }
    CellRef.CellPosition position = CellRef.parseAddress(m);
    StringBuilder name = builder.textBuilder;
    // textBuilder is shared builder state, so it is cleared before each call writes "sheet:name-"
    // entries.
    name.setLength(0);
    int i = 0;
    while (i < (all.length)) {
      ColumnInfo ri1 = all[i];
      if ((ri1.ref.containsPosition(position))) {
        name.append(ri1.ref.sheet.name).append(':').append(ri1.name).append('-');
        builder.matched.add(ri1);
      }
      i += 1;
    }
    return builder.build(name, allName);
  }
  
  public RangeMatchFilter(final RangeTextBuilder.BuildState ctx) {
    super();
    this.ctx = ctx;
  }
}
