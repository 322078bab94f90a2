/*
 * Tells whether a value is number-like after stripping any nested Some wrappers.
 */
package hr.fenroria.templater;

import scala.Byte$;
import scala.Double$;
import scala.Float$;
import scala.Int$;
import scala.Long$;
import scala.None$;
import scala.Some;
import scala.package$;

final class ScalaValueCheck {

	/**
	 * Some(Some(5)) unwraps to an Integer, so true; Some(null) stays wrapped and gives false.
	 * null, None, Scala's numeric companion objects and the BigInt and BigDecimal objects also
	 * count.
	 */
	public static boolean isSimpleValue(Object value) {
		// unwrap nested Some values as long as they hold non-null content
		while (value instanceof Some && ((Some<?>)value).x() != null) {
			value = ((Some<?>)value).x();
		}
		if (value == null || value==None$.MODULE$
				|| value==Int$.MODULE$ || value==Long$.MODULE$
				|| value==Double$.MODULE$ || value==Float$.MODULE$
				|| value==Byte$.MODULE$ || value==package$.MODULE$.BigInt()
				|| value==package$.MODULE$.BigDecimal()) {
			return true;
		}
		return value instanceof Number;
	}
	public static ScalaValueCheck instance;
	private ScalaValueCheck() {
		instance = this;
	}
	static {
		new ScalaValueCheck();
	}
}
