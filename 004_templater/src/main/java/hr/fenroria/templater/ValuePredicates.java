/*
 * Recognises values to treat as plain: after unwrapping nested `Box` wrappers, null, `None`, the
 * blank-like singletons, the two `Sentinels` entries and any `Number` all count as plain. The
 * checks run in order and return `true` at the first match, so the outcome does not depend on
 * their order.
 */
package hr.fenroria.templater;

final class ValuePredicates {
  /**
   * Assigned by the private constructor when the static initialiser runs, not by a field
   * initialiser.
   */
  public static ValuePredicates INSTANCE;

  static {
    new ValuePredicates();
  }

  public static boolean isPlainValue(Object value) {
    // unwrap boxed values
    for(;;) {
      if(!(value instanceof Box))
        break;
      Box box = (Box) value;
      Object inner;
      // A `Box` holding null stops the unwrapping, so the box itself goes on to the checks and
      // matches none of them unless it equals one of the sentinels.
      if(!((inner=box.value) instanceof Object))
        break;
      value = inner;
    }
    boolean result;
    do {
      int count;
      if(value == null)
        count = 1;
      else if(None.INSTANCE.equals(value))
        count = 1;
      else {
        count = 0;
      }
      if(count == 0)
        break;
      result = true;
      return result;
    }
    while(false);
    do {
      int count;
      if(Blank.INSTANCE.equals(value))
        count = 1;
      else if(Empty.INSTANCE.equals(value))
        count = 1;
      else if(Absent.INSTANCE.equals(value))
        count = 1;
      else if(Missing.INSTANCE.equals(value))
        count = 1;
      else if(Undefined.INSTANCE.equals(value))
        count = 1;
      else {
        // If a sentinel field is null, this comparison only matches a null value, and the first
        // block has already returned for that.
        SentinelA sentinelA = Sentinels.INSTANCE.first;
        if(sentinelA == null ? value == null : sentinelA.equals(value))
          count = 1;
        else {
          SentinelB sentinelB = Sentinels.INSTANCE.second;
          if(sentinelB == null ? value == null : sentinelB.equals(value))
            count = 1;
          else {
            count = 0;
          }
        }
      }
      if(count == 0)
        break;
      result = true;
      return result;
    }
    while(false);
    do {
      int count;
      // Covers every boxed numeric type, e.g. `Integer`, `Double` or `BigDecimal`; any value that
      // reaches past this block gives `false`.
      if(value instanceof Number)
        count = 1;
      else {
        count = 0;
      }
      if(count == 0)
        break;
      result = true;
      return result;
    }
    while(false);
    result = false;
    return result;
  }

  private ValuePredicates() {
    INSTANCE = this;
  }
}
