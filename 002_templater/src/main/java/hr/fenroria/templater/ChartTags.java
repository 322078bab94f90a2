/*
 * Holds the prefixed XML element names used in chart markup as one shared instance. It also tests
 * whether a value counts as numeric or empty.
 */
package hr.fenroria.templater;

import scala.Byte$;
import scala.Double$;
import scala.Float$;
import scala.Int$;
import scala.Long$;
import scala.None$;
import scala.Some;
import scala.math.BigDecimal$;
import scala.math.BigInt$;
import scala.package$;

final class ChartTags {
  public static ChartTags instance;
  
  static {
    // The constructor assigns instance itself, so this bare construction is what fills the
    // singleton when the class loads.
    new ChartTags();
  }
  
  private ChartTags() {
    instance = this;
    this.formulaTag = "c:f";
    this.strCacheTag = "c:strCache";
    this.strRefTag = "c:strRef";
    this.numCacheTag = "c:numCache";
    this.numRefTag = "c:numRef";
    this.dlblRangeCacheTag = "c15:dlblRangeCache";
    this.datalabelsRangeTag = "c15:datalabelsRange";
    this.c15FormulaTag = "c15:f";
    this.ptCountTag = "c:ptCount";
    this.ptTag = "c:pt";
    this.dPtTag = "c:dPt";
    this.idxTag = "c:idx";
    this.valueTag = "c:v";
    this.uniqueIdTag = "c16:uniqueId";
    this.spPrTag = "c:spPr";
    this.schemeClrTag = "a:schemeClr";
  }
  
  final String formulaTag;
  
  final String strCacheTag;
  
  final String strRefTag;
  
  final String numCacheTag;
  
  final String numRefTag;
  
  final String dlblRangeCacheTag;
  
  final String datalabelsRangeTag;
  
  final String c15FormulaTag;
  
  final String ptCountTag;
  
  final String ptTag;
  
  final String dPtTag;
  
  final String idxTag;
  
  final String valueTag;
  
  final String uniqueIdTag;
  
  final String spPrTag;
  
  final String schemeClrTag;
  
  /**
   * Null, None and any java.lang.Number count as numeric or empty. Some(Some(5)) unwraps to 5 and
   * returns true. Some(null) stops unwrapping, is not a Number, and returns false.
   */
  public static boolean isNumericOrEmpty(Object v) {
    // unwrap nested Some values until a null or non-Some value is reached
    while (v instanceof Some && ((Some) v).x() != null) {
      v = ((Some) v).x();
    }
    if (v == null || None$.MODULE$.equals(v)) {
      return true;
    }
    if (Int$.MODULE$.equals(v) || Long$.MODULE$.equals(v) || Double$.MODULE$.equals(v)
        || Float$.MODULE$.equals(v) || Byte$.MODULE$.equals(v)) {
      return true;
    }
    BigInt$ bigInt = package$.MODULE$.BigInt();
    if (bigInt != null && bigInt.equals(v)) {
      return true;
    }
    BigDecimal$ bigDecimal = package$.MODULE$.BigDecimal();
    if (bigDecimal != null && bigDecimal.equals(v)) {
      return true;
    }
    // Scala BigInt and BigDecimal values also pass here, since they extend java.lang.Number. A
    // string such as "abc" fails every check and returns false.
    return v instanceof Number;
  }
  
}
